package app.data.server

import app.data.LoadCallback

class ServerRepository {
    var query: String = ""

    fun <T> fetch(callback: LoadCallback<T>, tag: String, page: Int) {
        throw NotImplementedError("issue 4")
    }
}
