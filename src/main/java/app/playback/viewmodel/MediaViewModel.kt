package app.playback.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.playlist.dao.SongsLiveData
import e.a.a.b.b.m_2

class MediaViewModel(application: Application) : AndroidViewModel(application) {

    val connection: SongsLiveData

    init {
        // The query starts with an empty projection; disconnect restarts that query rather than
        // closing anything.
        connection = SongsLiveData(application, m_2.a(this)).apply {
            setProjection(emptyList())
        }
    }

    fun disconnect() {
        connection.restartQuery()
    }
}
