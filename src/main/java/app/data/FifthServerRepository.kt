package app.data

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.model.FifthSong
import com.selnerio.app.musicdownloader.model.ISong

/**
 * The fifth server's search: page of query, sent with the server's key header and answered as
 * {"results": [FifthSong, ...]}.
 */
class FifthServerRepository {
    var query: String = ""

    fun load(callback: LoadCallback<List<ISong>>, tag: String, page: Int) {
        val app = App.application()
        val url = Uri.parse(app.getFifthServerUrl()).buildUpon()
            .appendQueryParameter("q", query)
            .appendQueryParameter("page", page.toString())
            .build().toString()
        val request = SongsRequest(url, mapOf("X-Api-Key" to app.getFifthServerHeader()), tag, callback) {
            val gson = Gson()
            gson.fromJson(gson.fromJson(it, JsonObject::class.java).getAsJsonArray("results"), Array<FifthSong>::class.java).toList()
        }
        AppDatabase.getInstance(app).databaseDao.add(request)
    }
}
