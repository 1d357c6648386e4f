package app.data

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.model.ISong
import com.selnerio.app.musicdownloader.model.Status
import com.selnerio.app.musicdownloader.model.TestData
import com.selnerio.app.musicdownloader.model.ThirdSong
import org.json.JSONObject

/**
 * The third server: search, and the song-info request that gives a song's link.
 */
class SongsLoader {
    /**
     * Read each time load is called, so set it before every search.
     */
    var query: String = ""

    /**
     * Asks the search address for page p of query w, with the server's referrer; the answer is
     * {"data": [ThirdSong, ...]}.
     */
    fun load(callback: LoadCallback<List<ISong>>, tag: String, page: Int) {
        val app = App.application()
        SongsRequest.send(app.getThirdServerUrl(), "w", query, "p", page,
            mapOf("Referer" to app.getThirdServerReferrerHeader()), tag, callback) {
            // A missing or non-array data key throws inside parse and reaches callback as a
            // ParseError.
            SongsRequest.songsIn(it, "data", Array<ThirdSong>::class.java)
        }
    }

    /**
     * Asks the song-info address for songMid; the song's link is the answer's first server address
     * followed by the songmid and ".mp3".
     */
    fun loadSongUrl(songMid: String, callback: LoadCallback<String>) {
        // TestData carries the body's fixed fields; only the first songmid slot is set, to
        // songMid.
        val gson = Gson()
        val testData = TestData()
        testData.req.param.songmid[0] = songMid
        val request = JsonObjectRequest(Request.Method.POST, App.application().getThirdServerSongInfoUrl(),
            JSONObject(gson.toJson(testData)),
            { response ->
                val status = gson.fromJson(response.toString(), Status::class.java)
                // Any missing level of the answer gives null, which is treated like an empty
                // server list.
                val servers = status.req?.data?.sip
                if (servers.isNullOrEmpty()) {
                    // With no server there is no link, so callers get an error as they would from
                    // a failed request.
                    callback.onError(com.android.volley.ParseError())
                } else {
                    // Plain concatenation, so the server address must end with its own separator:
                    // server S and songMid M give S + M + ".mp3".
                    callback.onSuccess(servers[0] + songMid + ".mp3")
                }
            },
            { error -> callback.onError(error) })
        // This request has no tag, so cancelling searches by tag leaves it running.
        AppRequestQueue.getInstance(App.application()).requestQueue.add(request)
    }
}
