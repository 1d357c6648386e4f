package app.playback.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.playlist.dao.SongsLiveData
import androidx.lifecycle.viewModelScope

class MediaViewModel(application: Application) : AndroidViewModel(application) {

    val connection: SongsLiveData

    init {
        // disconnect restarts the query rather than closing anything.
        connection = SongsLiveData(application, viewModelScope)
    }

    fun disconnect() {
        connection.restartQuery()
    }
}
