/*
 * Searches the second server. fetch only forwards the query and page, named keyword and page, with
 * the referrer header and tag, to SongsRequest.send.
 */
package app.data.server

import app.data.LoadCallback
import app.data.SongsRequest
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.model.ISong
import com.selnerio.app.musicdownloader.model.SecondSong

/**
 * The second server's search: page of query, answered as {"data": [SecondSong, ...]}.
 */
class ServerRepository {
    /**
     * This is read at each fetch, so set it before calling fetch.
     */
    var query: String = ""

    fun fetch(callback: LoadCallback<List<ISong>>, tag: String, page: Int) {
        val app = App.application()
        SongsRequest.send(app.getSecondServerUrl(), "keyword", query, "page", page,
            mapOf("Referer" to app.getSecondServerReferrerHeader()), tag, callback) {
            // Runs on Volley's thread inside SongsRequest. A missing data key or malformed JSON
            // throws there and reaches the callback as a ParseError.
            SongsRequest.songsIn(it, "data", Array<SecondSong>::class.java)
        }
    }
}
