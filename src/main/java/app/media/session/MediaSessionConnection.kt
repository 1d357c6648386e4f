/*
 * Keeps one process-wide connection to the music service and mirrors its session into LiveData.
 * The constructor starts connecting; ConnectionCallback builds the controller and posts the
 * session's current values; ControllerCallback posts each later change. Until the connection
 * completes, the LiveData hold their construction defaults and transportControls throws. Values
 * are posted, so observers get them on the main thread, and of several quick posts only the last
 * may arrive.
 */
package app.media.session

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.MutableLiveData

/**
 * Connects to the music service's media session and publishes its state: playback state, now
 * playing metadata, shuffle and repeat modes.
 */
class MediaSessionConnection(context: Context, serviceComponent: ComponentName) {
    /**
     * Each LiveData starts with a value, so observers have something before the session connects.
     */
    val playbackState = MutableLiveData<PlaybackStateCompat>().apply { value = MediaSessionDefaults.PLAYBACK_STATE_NONE }
    val nowPlaying = MutableLiveData<MediaMetadataCompat>().apply { value = MediaSessionDefaults.NOTHING_PLAYING }
    val shuffleMode = MutableLiveData<Int>().apply { value = PlaybackStateCompat.SHUFFLE_MODE_NONE }
    val repeatMode = MutableLiveData<Int>().apply { value = PlaybackStateCompat.REPEAT_MODE_NONE }

    private var mediaController: MediaControllerCompat? = null

    /**
     * Throws before the connection is made, when there is no session to control.
     */
    val transportControls: MediaControllerCompat.TransportControls
        get() = mediaController!!.transportControls

    /**
     * Keeping the application context means the singleton holds no activity.
     */
    private val context = context.applicationContext
    private val controllerCallback = ControllerCallback()
    /**
     * Initialisers and init run top to bottom, so the context and callbacks exist before init
     * connects the browser.
     */
    private val mediaBrowser = MediaBrowserCompat(this.context, serviceComponent, ConnectionCallback(), null)

    init {
        mediaBrowser.connect()
    }

    private inner class ConnectionCallback : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // Created only once connected, because the browser's sessionToken is only available
            // then.
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(controllerCallback)
                // A null state or metadata leaves the default in place instead of posting null.
                playbackState?.let { this@MediaSessionConnection.playbackState.postValue(it) }
                metadata?.let { nowPlaying.postValue(it) }
                // The label picks this object's LiveData; inside apply, the bare shuffleMode and
                // repeatMode are the controller's current modes.
                this@MediaSessionConnection.shuffleMode.postValue(shuffleMode)
                this@MediaSessionConnection.repeatMode.postValue(repeatMode)
            }
        }
    }

    private inner class ControllerCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            // Null is replaced by the defaults, so this class never posts null to these two.
            playbackState.postValue(state ?: MediaSessionDefaults.PLAYBACK_STATE_NONE)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            nowPlaying.postValue(metadata ?: MediaSessionDefaults.NOTHING_PLAYING)
        }

        override fun onShuffleModeChanged(mode: Int) {
            shuffleMode.postValue(mode)
        }

        override fun onRepeatModeChanged(mode: Int) {
            repeatMode.postValue(mode)
        }
    }

    companion object {
        @Volatile
        private var instance: MediaSessionConnection? = null

        fun getInstance(context: Context, serviceComponent: ComponentName): MediaSessionConnection =
            instance ?: synchronized(this) {
                instance ?: MediaSessionConnection(context, serviceComponent).also { instance = it }
            }
    }
}
