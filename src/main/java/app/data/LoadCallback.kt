package app.data

import com.android.volley.VolleyError

/**
 * The answer of a server request: the parsed data, or the request's error.
 */
interface LoadCallback<T> {
    /**
     * Volley calls this and onError on the main thread.
     */
    fun onSuccess(data: T)

    fun onError(error: VolleyError)
}
