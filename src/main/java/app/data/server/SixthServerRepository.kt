package app.data.server

import app.data.LoadCallback
import app.data.SongsRequest
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.model.ISong
import com.selnerio.app.musicdownloader.model.SixthSong
import org.jsoup.Jsoup

/**
 * The sixth server's search: page of query, answered as an HTML page whose li.item_song elements
 * are the songs.
 */
class SixthServerRepository {
    var query: String = ""

    fun fetch(callback: LoadCallback<List<ISong>>, tag: String, page: Int) {
        // HTML, not JSON: a page with no li.item_song elements gives an empty list, not an error.
        SongsRequest.send(App.application().getSixthServerUrl(), "s", query, "page", page, emptyMap(), tag, callback) { html ->
            Jsoup.parse(html).select("li.item_song").map { SixthSong(it) }
        }
    }
}
