package app.data

import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.model.FifthSong
import com.selnerio.app.musicdownloader.model.ISong

/**
 * The fifth server's search: page of query, sent with the server's key header and answered as
 * {"results": [FifthSong, ...]}.
 */
class FifthServerRepository {
    /**
     * Read each time load is called, so set it before every search. An empty query is still sent.
     */
    var query: String = ""

    fun load(callback: LoadCallback<List<ISong>>, tag: String, page: Int) {
        val app = App.application()
        // The key header goes on every search; the answer's results array becomes FifthSong items,
        // handed back as ISong.
        SongsRequest.send(app.getFifthServerUrl(), "q", query, "page", page,
            mapOf("X-Api-Key" to app.getFifthServerHeader()), tag, callback) {
            SongsRequest.songsIn(it, "results", Array<FifthSong>::class.java)
        }
    }
}
