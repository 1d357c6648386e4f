package app.data.server

import android.net.Uri
import app.data.AppDatabase
import app.data.LoadCallback
import app.data.SongsRequest
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.model.ISong
import com.selnerio.app.musicdownloader.model.SecondSong

/**
 * The second server's search: page of query, answered as {"data": [SecondSong, ...]}.
 */
class ServerRepository {
    var query: String = ""

    fun fetch(callback: LoadCallback<List<ISong>>, tag: String, page: Int) {
        val app = App.application()
        val url = Uri.parse(app.getSecondServerUrl()).buildUpon()
            .appendQueryParameter("keyword", query)
            .appendQueryParameter("page", page.toString())
            .build().toString()
        val request = SongsRequest(url, mapOf("Referer" to app.getSecondServerReferrerHeader()), tag, callback) {
            val gson = Gson()
            gson.fromJson(gson.fromJson(it, JsonObject::class.java).getAsJsonArray("data"), Array<SecondSong>::class.java).toList()
        }
        AppDatabase.getInstance(app).databaseDao.add(request)
    }
}
