package app.data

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
        SongsRequest.send(App.application().getFourthServerUrl(), "namesearch", query, "page", page, emptyMap(), tag, callback) {
            // The answer is a bare array, so it is parsed directly. Any other shape throws here
            // and reaches callback as a ParseError.
            Gson().fromJson(it, Array<FourthSong>::class.java).toList()
        }
    }
}
