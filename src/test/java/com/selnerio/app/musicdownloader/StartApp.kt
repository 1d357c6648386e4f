package com.selnerio.app.musicdownloader

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.MediaStore.Audio.Media
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.viewmodel.provider.ViewModelRegistry
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import media.MediaStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import servers.MusicServers
import java.io.File
import java.time.Duration

/**
 * The start command (mvn test -Pstart): Robolectric, as the device, starts the app with the
 * stand-in servers running and writes a screenshot of the screen to target/screenshot.png; with
 * -Dplay=true, of the expanded player playing a song found on the second server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        // The servers are stopped in finally, so a failed run does not leave them running.
        val servers = MusicServers.start(8089)
        val service = MediaHost.bindMusicService()
        try {
            deviceSongs("Ocean Waves", "Night Drive", "Summer Rain")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Five seconds of looper time covers the splash before Home.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            // Home's counts are read on other threads and posted back.
            repeat(25) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
            if (System.getProperty("play") == "true") play(activity, servers.baseUrl())
            screenshot(activity, File("target/screenshot.png"))
        } finally {
            service.destroy()
            servers.stop()
        }
    }

    /** -Dplay=true: searches "orbit", plays the song found (6 s long) and expands the player. */
    private fun play(activity: MainActivity, base: String) {
        // 6000 ms, the "6 s" song that the search for "orbit" finds.
        MediaHost.addMedia("$base/second/audio/2004.mp3", 6000)
        activity.findViewById<View>(R.id.btn_search).performClick()
        idle(0)
        activity.findViewById<EditText>(R.id.edt_search).apply { setText("orbit") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        until { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val connection = ViewModelRegistry.getMediaSessionConnection()
        until { connection.playbackState.value?.state == PlaybackStateCompat.STATE_PLAYING }
        val panel = activity.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
        panel.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        // 60 frames × 16 ms is about one second, for the panel to open before the cover is
        // checked.
        frames(activity, 60)
        until { activity.findViewById<View>(R.id.img_background_cover).visibility == View.VISIBLE }
        frames(activity, 100)
    }

    /** The frames the device draws, which move the panel and fade the cover in. */
    private fun frames(activity: MainActivity, count: Int) {
        val root = activity.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        // Each frame advances the clock 16 ms, about 60 a second, and draws, so animations step as
        // on a device.
        repeat(count) { idle(16); root.draw(canvas) }
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun until(done: () -> Boolean) {
        // Up to 200 tries of 25 ms real time plus 10 ms looper time, about 7 s in all, before
        // failing.
        repeat(200) { if (done()) return; Thread.sleep(25); idle(10) }
        throw AssertionError("timed out")
    }

    /** The device's media store (the stand-in) with these audio rows, readable by the app. */
    private fun deviceSongs(vararg titles: String) {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildContentProvider(MediaStoreProvider::class.java).create("media")
        titles.forEachIndexed { i, title ->
            app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(Media.TITLE, title); put(Media.ARTIST, "Artist"); put(Media.DATA, "/music/$title.mp3")
                // DATE_ADDED is the index, so the last title counts as the newest.
                put(Media.DURATION, 180000); put(Media.ALBUM_ID, 1); put(Media.DATE_ADDED, i); put(Media.IS_MUSIC, 1); put(Media.SIZE, 1)
            })
        }
        // Without this grant Home would ask for the permission instead of counting the songs.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun screenshot(activity: MainActivity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
