package com.selnerio.app.musicdownloader

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.MediaStore.Audio.Media
import media.MediaStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import servers.MusicServers
import java.io.File
import java.time.Duration

/**
 * The start command (mvn test -Pstart): Robolectric, as the device, starts the app with the
 * stand-in servers running and writes a screenshot of the screen to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val servers = MusicServers.start(8089)
        try {
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.media.browse.MediaBrowserService")
            deviceSongs("Ocean Waves", "Night Drive", "Summer Rain")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
            // Home's counts are read on other threads and posted back.
            repeat(25) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
            screenshot(activity, File("target/screenshot.png"))
        } finally {
            servers.stop()
        }
    }

    /** The device's media store (the stand-in) with these audio rows, readable by the app. */
    private fun deviceSongs(vararg titles: String) {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildContentProvider(MediaStoreProvider::class.java).create("media")
        titles.forEachIndexed { i, title ->
            app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(Media.TITLE, title); put(Media.ARTIST, "Artist"); put(Media.DATA, "/music/$title.mp3")
                put(Media.DURATION, 180000); put(Media.ALBUM_ID, 1); put(Media.DATE_ADDED, i); put(Media.IS_MUSIC, 1); put(Media.SIZE, 1)
            })
        }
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
