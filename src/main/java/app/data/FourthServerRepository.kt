package app.data

import android.net.Uri
import com.google.gson.Gson
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.model.FourthSong
import com.selnerio.app.musicdownloader.model.ISong

/**
 * The fourth server's search: page of query, answered as a JSON array of FourthSong.
 */
class FourthServerRepository {
    var query: String = ""

    fun load(callback: LoadCallback<List<ISong>>, tag: String, page: Int) {
        val app = App.application()
        val url = Uri.parse(app.getFourthServerUrl()).buildUpon()
            .appendQueryParameter("namesearch", query)
            .appendQueryParameter("page", page.toString())
            .build().toString()
        val request = SongsRequest(url, emptyMap(), tag, callback) {
            Gson().fromJson(it, Array<FourthSong>::class.java).toList()
        }
        AppDatabase.getInstance(app).databaseDao.add(request)
    }
}
