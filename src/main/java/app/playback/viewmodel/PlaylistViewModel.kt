/*
 * Reads a playlist id from AppPrefs and loads that playlist's entries through SongDao. Each
 * emission is passed through switchMap to a list holding the first song of every entry, in
 * reversed order. Every emission reuses the one songs LiveData, which switchMap returns each time.
 */
package app.playback.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.switchMap
import app.playlist.dao.SongDao
import app.util.AppPrefs
import com.selnerio.app.musicdownloader.model.PlaylistDetailSongs
import com.selnerio.app.musicdownloader.model.Song

class PlaylistViewModel(
	application: Application,
	private val playlistDao: SongDao
) : AndroidViewModel(application) {
	private val songs = MutableLiveData<List<Song>>()
	val playlistSongs = playlistDao.getPlaylistSongs(
		AppPrefs.getInstance()
			.get("PREF_DOWNLOADED_ID", Long::class.java)
			.let {
				// A stored id of zero or less falls back to 2.
				if (it > 0) it else 2L
			}
	)
		.switchMap {
			extractFirstSongs(it)
		}

	/**
	 * Takes the first song of each entry and publishes them in reverse order.
	 * */
	private fun extractFirstSongs(list: List<PlaylistDetailSongs>): LiveData<List<Song>> {
		val songList = mutableListOf<Song>()
		list.forEach {
			songList += it.songs[0]
		}
		// Reversing zero or one item changes nothing, so that case only copies; with three
		// entries, [a, b, c] becomes [c, b, a].
		val sorted = if (songList.size > 1) {
			songList.reversed()
		} else {
			songList.toList()
		}
		// setValue needs the main thread, which is where switchMap delivers the source's
		// emissions.
		songs.value = sorted
		return songs
	}

	class Factory(
		private val application: Application,
		private val playlistDao: SongDao
	) : ViewModelProvider.AndroidViewModelFactory(application) {
		override fun <T : ViewModel?> create(modelClass: Class<T>): T {
			return PlaylistViewModel(application, playlistDao) as T
		}
	}
}
