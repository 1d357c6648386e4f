/*
 * Owns a SongsLiveData built with viewModelScope, which is cancelled when this view model is
 * cleared. restartQuery just forwards to it.
 */
package app.playback.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.playlist.dao.SongsLiveData
import androidx.lifecycle.viewModelScope

class MediaViewModel(application: Application) : AndroidViewModel(application) {

    val songs: SongsLiveData

    init {
        songs = SongsLiveData(application, viewModelScope)
    }

    fun restartQuery() {
        songs.restartQuery()
    }
}
