package app.data

import app.data.LoadCallback

class SongsLoader {
    var query: String = ""

    fun <T> load(callback: LoadCallback<T>, tag: String, page: Int) {
        throw NotImplementedError("issue 4")
    }
}
