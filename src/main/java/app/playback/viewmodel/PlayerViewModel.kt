/*
 * Turns the media session connection's playback state, metadata, shuffle mode and repeat mode into
 * LiveData that a player screen can observe. The init block registers forever-observers on the
 * connection, and onCleared removes them and clears the active flag. The playback-state and
 * metadata observers both feed updateNowPlaying, sharing the last seen playbackState so that
 * either source can republish the song and state. A main-looper Handler runs PositionUpdater about
 * every 100 ms; each run estimates the position and posts the next run while active stays true.
 */
package app.playback.viewmodel

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.TextUtils
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.media.session.MediaSessionConnection
import app.media.session.MediaSessionDefaults
import app.media.model.MediaItem
import com.selnerio.app.musicdownloader.R
import com.selnerio.app.musicdownloader.model.ISong

class PlayerViewModel(
	application: Application,
	private val mediaSessionConnection: MediaSessionConnection
) : AndroidViewModel(application) {
	val currentSong = MutableLiveData<ISong>()
	val position = MutableLiveData<Long>().apply { postValue(0L) }
	val playbackStateLive = MutableLiveData<PlaybackStateCompat>()
	val shuffleButtonIcon = MutableLiveData<Int>().apply { postValue(R.drawable.ic_btn_shuffle) }
	val repeatButtonIcon = MutableLiveData<Int>().apply { postValue(R.drawable.ic_btn_repeat_none) }
	/**
	 * Last state seen by playbackStateObserver; metadataObserver and PositionUpdater read it
	 * instead of querying the connection.
	 */
	private var playbackState: PlaybackStateCompat = MediaSessionDefaults.PLAYBACK_STATE_NONE
	/**
	 * Set to false in onCleared, after which PositionUpdater stops rescheduling itself and the
	 * position loop ends.
	 */
	private var active: Boolean = true
	private val handler = Handler(Looper.getMainLooper())

	override fun onCleared() {
		mediaSessionConnection.playbackState.removeObserver(playbackStateObserver)
		mediaSessionConnection.nowPlaying.removeObserver(metadataObserver)
		mediaSessionConnection.shuffleMode.removeObserver(shuffleObserver)
		mediaSessionConnection.repeatMode.removeObserver(repeatObserver)

		active = false
	}

	/**
	 * Internal function that recalculates the current [MediaItem]
	 * and its state.
	 */
	private fun updateNowPlaying(playbackState: PlaybackStateCompat, mediaMetadata: MediaMetadataCompat) {
		// Only update media item once we have duration available
		if (mediaMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) == 0L) {
			// Zero duration returns before anything is posted, so playbackStateLive is not updated
			// either.
			return
		}

		val title = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
		// A null or empty title keeps the previously posted song, but the state below is still
		// published.
		if (!TextUtils.isEmpty(title)) {
			val mediaItem = MediaItem(mediaMetadata)
			currentSong.postValue(mediaItem)
		}

		playbackStateLive.postValue(playbackState)
	}

	private val playbackStateObserver = Observer<PlaybackStateCompat> {
		// A null update falls back to PLAYBACK_STATE_NONE, so playbackState never holds null.
		playbackState = it ?: MediaSessionDefaults.PLAYBACK_STATE_NONE
		val metadata = mediaSessionConnection.nowPlaying.value ?: MediaSessionDefaults.NOTHING_PLAYING
		updateNowPlaying(playbackState, metadata)
	}

	private val metadataObserver = Observer<MediaMetadataCompat> { metadata ->
		updateNowPlaying(playbackState, metadata)
	}

	fun updateShuffleIcon(value: Int) {
		when (value) {
			// Shuffle modes not listed here leave the icon unchanged.
			PlaybackStateCompat.SHUFFLE_MODE_NONE ->
				shuffleButtonIcon.postValue(R.drawable.ic_btn_shuffle)
			PlaybackStateCompat.SHUFFLE_MODE_ALL ->
				shuffleButtonIcon.postValue(R.drawable.ic_btn_shuffle_all)
		}
	}

	fun updateRepeatIcon(value: Int) {
		when (value) {
			// Repeat modes not listed here leave the icon unchanged.
			PlaybackStateCompat.REPEAT_MODE_NONE ->
				repeatButtonIcon.postValue(R.drawable.ic_btn_repeat_none)
			PlaybackStateCompat.REPEAT_MODE_ALL ->
				repeatButtonIcon.postValue(R.drawable.ic_btn_repeat_all)
			PlaybackStateCompat.REPEAT_MODE_ONE ->
				repeatButtonIcon.postValue(R.drawable.ic_btn_repeat_one)
		}
	}

	/**
	 * The mode constant decides which icon updater ModeObserver calls for each change.
	 */
	val shuffleObserver = ModeObserver(PLAYER_SHUFFLE_OBSERVER, viewModel = this)
	val repeatObserver = ModeObserver(PLAYER_REPEAT_OBSERVER, viewModel = this)

	init {
		// observeForever binds these observers to no lifecycle, which is why onCleared must remove
		// each one.
		mediaSessionConnection.playbackState.observeForever(playbackStateObserver)
		mediaSessionConnection.nowPlaying.observeForever(metadataObserver)
		mediaSessionConnection.shuffleMode.observeForever(shuffleObserver)
		mediaSessionConnection.repeatMode.observeForever(repeatObserver)

		// Starts the position loop; every later run is scheduled by schedulePositionUpdate.
		handler.postDelayed(PositionUpdater(this), 100L)
	}

	// Forwards a shuffle or repeat mode change to the matching icon update.
	class ModeObserver(val mode: Int, val viewModel: PlayerViewModel) : Observer<Int> {
		override fun onChanged(value: Int?) {
			when (mode) {
				PLAYER_REPEAT_OBSERVER -> viewModel.updateRepeatIcon(value!!)
				PLAYER_SHUFFLE_OBSERVER -> viewModel.updateShuffleIcon(value!!)
				else -> throw NullPointerException()
			}
		}
	}

	class PositionUpdater(val viewModel: PlayerViewModel) : Runnable {
		override fun run() {
			val playbackState = viewModel.playbackState
			// For example, a reported position of 10000 ms updated 2000 ms ago gives 12000 at
			// speed 1.0 and 14000 at speed 2.0.
			val currentPosition = if (playbackState.state == PlaybackStateCompat.STATE_PLAYING) {
				// While playing, the position is estimated from the last reported position
				// plus the elapsed time multiplied by the playback speed.
				val timeDelta = SystemClock.elapsedRealtime() - playbackState.lastPositionUpdateTime
				(playbackState.position + timeDelta * playbackState.playbackSpeed).toLong()
			} else {
				playbackState.position
			}

			// While paused the value stays the same, so this check avoids notifying observers on
			// every tick.
			if (viewModel.position.value != currentPosition) {
				viewModel.position.postValue(currentPosition)
			}

			if (viewModel.active) {
				viewModel.schedulePositionUpdate()
			}
		}
	}

	/**
	 * Posts the next [PositionUpdater] after [POSITION_UPDATE_INTERVAL_MILLIS].
	 */
	private fun schedulePositionUpdate(): Boolean {
		return handler.postDelayed(PositionUpdater(this), POSITION_UPDATE_INTERVAL_MILLIS)
	}

	companion object {
		private const val POSITION_UPDATE_INTERVAL_MILLIS = 100L
		private const val PLAYER_REPEAT_OBSERVER = 0
		private const val PLAYER_SHUFFLE_OBSERVER = 1
	}

	class Factory(
		private val application: Application,
		private val mediaSessionConnection: MediaSessionConnection
	) : ViewModelProvider.AndroidViewModelFactory(application) {
		override fun <T : ViewModel?> create(modelClass: Class<T>): T {
			return PlayerViewModel(application, mediaSessionConnection) as T
		}
	}
}
