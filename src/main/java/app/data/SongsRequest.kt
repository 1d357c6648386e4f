package app.data

import android.net.Uri
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.model.ISong
import java.nio.charset.Charset

/**
 * A search server's GET request, tagged with tag. The answer's text is turned into songs by parse
 * on Volley's thread (an answer parse can't read is a ParseError); the songs or the error come back
 * to callback on the main thread.
 */
class SongsRequest(
    url: String,
    private val headers: Map<String, String>,
    tag: String,
    private val callback: LoadCallback<List<ISong>>,
    private val parse: (String) -> List<ISong>
) : Request<List<ISong>>(Method.GET, url, Response.ErrorListener { callback.onError(it) }) {

    // The tag lets a screen drop its pending searches with the queue's cancelAll(tag).
    init {
        setTag(tag)
    }

    override fun getHeaders(): Map<String, String> = headers

    override fun parseNetworkResponse(response: NetworkResponse): Response<List<ISong>> =
        try {
            // Decodes with the charset the response declares, or UTF-8 when it declares none.
            val text = String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers, "UTF-8")))
            // The cache headers let Volley cache the answer as the server allows.
            Response.success(parse(text), HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: Exception) {
            // Any failure in decoding or parse becomes a ParseError for the error listener instead
            // of escaping parseNetworkResponse.
            Response.error(ParseError(e))
        }

    override fun deliverResponse(response: List<ISong>) {
        callback.onSuccess(response)
    }

    companion object {
        /**
         * Sends page of query, as the parameters the server names them, to the app's request
         * queue.
         */
        fun send(
            serverUrl: String, queryName: String, query: String, pageName: String, page: Int,
            headers: Map<String, String>, tag: String, callback: LoadCallback<List<ISong>>,
            parse: (String) -> List<ISong>
        ) {
            // Parameters are appended and percent-encoded: q = "a b" with page 2 adds
            // q=a%20b&page=2 to any query serverUrl already has.
            val url = Uri.parse(serverUrl).buildUpon()
                .appendQueryParameter(queryName, query)
                .appendQueryParameter(pageName, page.toString())
                .build().toString()
            AppRequestQueue.getInstance(App.application()).requestQueue.add(SongsRequest(url, headers, tag, callback, parse))
        }

        /**
         * The songs of a JSON answer {"<key>": [song, ...]}.
         */
        fun <T : ISong> songsIn(json: String, key: String, type: Class<Array<T>>): List<ISong> {
            val gson = Gson()
            // The first parse finds the key's array, the second maps it onto type. With a missing
            // key the array is null, toList throws, and the request ends as a ParseError.
            return gson.fromJson(gson.fromJson(json, JsonObject::class.java).getAsJsonArray(key), type).toList()
        }
    }
}
