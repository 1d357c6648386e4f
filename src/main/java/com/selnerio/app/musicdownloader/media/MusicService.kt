/*
 * Runs playback: onCreate sets up a media session whose SessionCallback drives one MediaPlayer,
 * and a MediaQueue whose queueReady calls onQueueLoaded each time the queue loads. Songs are
 * addressed by index in mediaQueue.queue. current is that index, order is the play order over
 * those indices, and step moves through order according to repeatMode. play resets the player and
 * prepares it asynchronously; the player's listeners then start it, advance it on completion and
 * publish each state to the session.
 */
package com.selnerio.app.musicdownloader.media

import android.media.MediaPlayer
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.media.MediaBrowserServiceCompat
import app.media.queue.MediaQueue
import app.util.AppPrefs
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * Plays the queue playlist with a MediaPlayer and publishes it on a media session. It starts from
 * the pending media id each time the queue is (re)loaded.
 */
class MusicService : MediaBrowserServiceCompat(), LifecycleOwner {
    /**
     * Set to RESUMED in onCreate and DESTROYED in onDestroy, so the queue observer is active for
     * the service's whole life and removed at its end.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = lifecycleRegistry

    /**
     * A main-thread scope for loadQueue, cancelled in onDestroy.
     */
    private val scope = MainScope()
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaQueue: MediaQueue
    private val player = MediaPlayer()
    /**
     * True from onPrepared until the next reset in play. start, pause, seekTo and currentPosition
     * are only called while it holds.
     */
    private var prepared = false

    /** The song in the player, and its index in the queue (-1 when it is not there). */
    private var playing: MediaMetadataCompat? = null
    private var current = -1
    /**
     * Indices into mediaQueue.queue in play order, rebuilt by reorder on each queue load and each
     * shuffle change.
     */
    private var order: List<Int> = emptyList()
    private var repeatMode = PlaybackStateCompat.REPEAT_MODE_NONE
    private var shuffleMode = PlaybackStateCompat.SHUFFLE_MODE_NONE

    override fun onCreate() {
        super.onCreate()
        mediaSession = MediaSessionCompat(this, "MusicService").apply {
            setCallback(SessionCallback())
            isActive = true
        }
        sessionToken = mediaSession.sessionToken

        player.setOnPreparedListener {
            prepared = true
            it.start()
            // The player knows the duration the queue may lack.
            mediaSession.setMetadata(MediaMetadataCompat.Builder(playing)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, it.duration.toLong()).build())
            publishState(PlaybackStateCompat.STATE_PLAYING)
        }
        player.setOnCompletionListener {
            // Repeat-one replays the same index. E.g. with order [2,0,1], current 1 and repeat
            // off, step(1) is -1 and the state becomes stopped; with repeat all it wraps to 2.
            val next = if (repeatMode == PlaybackStateCompat.REPEAT_MODE_ONE) current else step(1)
            if (next >= 0) play(next) else publishState(PlaybackStateCompat.STATE_STOPPED)
        }
        player.setOnSeekCompleteListener {
            // The seek keeps whatever the player was doing and publishes the new position.
            publishState(if (it.isPlaying) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED)
        }
        player.setOnErrorListener { _, _, _ ->
            publishState(PlaybackStateCompat.STATE_ERROR)
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }

        // Set before observe, so the queueReady observer is active at once.
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        mediaQueue = MediaQueue(this)
        // Each emission reruns onQueueLoaded, so the queue can reload while the service lives; the
        // emitted value is ignored.
        mediaQueue.queueReady.observe(this, Observer { onQueueLoaded() })
        scope.launch { mediaQueue.loadQueue() }
    }

    override fun onDestroy() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        scope.cancel()
        mediaSession.release()
        player.release()
        super.onDestroy()
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        return BrowserRoot(ROOT_ID, null)
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // Lists the whole queue for any parentId, in queue order rather than play order.
        result.sendResult(mediaQueue.map {
            MediaBrowserCompat.MediaItem(it.description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
        }.toMutableList())
    }

    /**
     * Plays the pending song once it is in the queue; otherwise keeps the playing song's place.
     */
    private fun onQueueLoaded() {
        // Reorder first, as the reload may change the queue's size and step reads order.
        reorder()
        val pending = AppPrefs.getInstance().get("PREF_PENDING_MEDIA_ID", String::class.java)
        val index = indexOf(pending)
        // The pending id is cleared only once it is found, so a pending song missing from this
        // load waits for a later load that contains it.
        if (pending.isNotEmpty() && index >= 0) {
            AppPrefs.getInstance().put("PREF_PENDING_MEDIA_ID", "")
            play(index)
        } else {
            // The reload may move the playing song, so its index is looked up again; it is -1 if
            // the song is gone, and the player keeps playing it.
            current = indexOf(playing?.description?.mediaId)
        }
    }

    private fun reorder() {
        val indices = mediaQueue.queue.indices
        // One shuffled order per load or shuffle change, so skips follow a fixed order until then.
        order = if (shuffleMode == PlaybackStateCompat.SHUFFLE_MODE_ALL) indices.shuffled() else indices.toList()
    }

    /**
     * -1 when no song has this id.
     */
    private fun indexOf(mediaId: String?): Int =
        mediaQueue.queue.indexOfFirst { it.description.mediaId == mediaId }

    /**
     * The queue index [by] places away in the play order, wrapping round unless repeat is off;
     * -1 past either end.
     */
    private fun step(by: Int): Int {
        if (order.isEmpty()) return -1
        // A current of -1 gives place -1 here: step(1) lands on the first place, and step(-1) on
        // -2, which only repeat can wrap.
        var position = order.indexOf(current) + by
        if (repeatMode != PlaybackStateCompat.REPEAT_MODE_NONE) position = (position + order.size) % order.size
        // E.g. with size 3 and current at place 0, step(-1) gives -1. With repeat on, that becomes
        // (-1+3)%3 = 2, the last place; with repeat off, getOrNull gives null and step returns -1.
        return order.getOrNull(position) ?: -1
    }

    private fun play(index: Int) {
        // -1 plays nothing; nor does a place an emptied queue (which is not reloaded) lost.
        val song = mediaQueue.queue.getOrNull(index) ?: return
        // Set before preparing, so onPrepared's metadata and a later onPlay refer to this song
        // even if preparation fails.
        current = index
        playing = song
        mediaSession.setMetadata(song)
        // Cleared before reset, since publishState must not read the position of an idle player.
        prepared = false
        player.reset()
        try {
            // An IOException or IllegalArgumentException here publishes an error. prepared stays
            // false, so a later onPlay tries this song again.
            player.setDataSource(song.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
            player.prepareAsync()
            // STATE_PLAYING follows from the prepared listener.
            publishState(PlaybackStateCompat.STATE_BUFFERING)
        } catch (e: IOException) {
            publishState(PlaybackStateCompat.STATE_ERROR)
        } catch (e: IllegalArgumentException) {
            publishState(PlaybackStateCompat.STATE_ERROR)
        }
    }

    private fun publishState(state: Int) {
        val position = if (prepared) player.currentPosition.toLong() else 0L
        // Speed is 1 only while playing, so clients extrapolating the position hold still in other
        // states.
        mediaSession.setPlaybackState(PlaybackStateCompat.Builder()
            .setActions(ACTIONS)
            .setState(state, position, if (state == PlaybackStateCompat.STATE_PLAYING) 1f else 0f)
            .build())
    }

    private inner class SessionCallback : MediaSessionCompat.Callback() {
        override fun onPlay() {
            // When not prepared (nothing loaded, a failed load, or still buffering), play restarts
            // the current index; a current of -1 plays nothing.
            if (prepared) {
                player.start()
                publishState(PlaybackStateCompat.STATE_PLAYING)
            } else {
                play(current)
            }
        }

        override fun onPause() {
            // Ignored before preparation, so a song still buffering starts anyway once it is
            // prepared.
            if (prepared) {
                player.pause()
                publishState(PlaybackStateCompat.STATE_PAUSED)
            }
        }

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            // An unknown id gives -1, which play ignores, so the playing song continues.
            play(indexOf(mediaId))
        }

        override fun onSkipToNext() {
            // Past the end with repeat off, step returns -1 and the current song continues.
            play(step(1))
        }

        // Before the first song, the song starts again.
        override fun onSkipToPrevious() {
            // If current is -1 and repeat is off, step(-1) is -1 and current is -1 too, so nothing
            // plays.
            play(step(-1).takeIf { it >= 0 } ?: current)
        }

        override fun onSeekTo(pos: Long) {
            // The seek-complete listener then publishes the new position.
            if (prepared) player.seekTo(pos.toInt())
        }

        override fun onSetRepeatMode(mode: Int) {
            // step and the completion listener read it on their next call; the current song is not
            // interrupted.
            repeatMode = mode
            mediaSession.setRepeatMode(mode)
        }

        override fun onSetShuffleMode(mode: Int) {
            shuffleMode = mode
            mediaSession.setShuffleMode(mode)
            // current keeps its queue index, so the next skip follows the new order from wherever
            // current falls in it.
            reorder()
        }
    }

    companion object {
        private const val ROOT_ID = "root"
        /**
         * Advertised with every state, whether or not the action applies at that moment.
         */
        private const val ACTIONS = PlaybackStateCompat.ACTION_PLAY or PlaybackStateCompat.ACTION_PAUSE or
            PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID or
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
            PlaybackStateCompat.ACTION_SEEK_TO or PlaybackStateCompat.ACTION_SET_REPEAT_MODE or
            PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE
    }
}
