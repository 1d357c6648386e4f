package app.data.server

import android.net.Uri
import app.data.AppDatabase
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
        val app = App.application()
        val url = Uri.parse(app.getSixthServerUrl()).buildUpon()
            .appendQueryParameter("s", query)
            .appendQueryParameter("page", page.toString())
            .build().toString()
        val request = SongsRequest(url, emptyMap(), tag, callback) { html ->
            Jsoup.parse(html, url).select("li.item_song").map { SixthSong(it) }
        }
        AppDatabase.getInstance(app).databaseDao.add(request)
    }
}
