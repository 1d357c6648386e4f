/*
 * Exercises the app database, the Downloaded screen, the content provider and AppPrefs; before
 * each test MediaStoreProvider is registered under the authority "media". Database work runs
 * inside io blocks, whose results come back to the test, and waitFor polls for things that change
 * later, such as the default playlists' ids reaching the preferences once the database is first
 * opened.
 */
package com.selnerio.app.musicdownloader

import android.content.ContentValues
import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.ui.fragment.DownloadedFragment
import app.ui.fragment.HomeFragment
import app.util.AppPrefs
import com.selnerio.app.musicdownloader.Host.app
import com.selnerio.app.musicdownloader.Host.io
import com.selnerio.app.musicdownloader.Host.titles
import com.selnerio.app.musicdownloader.Host.waitFor
import com.selnerio.app.musicdownloader.database.AppDatabase
import com.selnerio.app.musicdownloader.model.Song
import media.MediaStoreProvider
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The database, the Downloaded screen, the content provider and the preferences. */
@RunWith(RobolectricTestRunner::class)
class DownloadedTest {
    private val dao get() = AppDatabase.getInstance(app).playlistDao()
    private val prefs get() = AppPrefs.getInstance()

    @Before
    fun mediaStore() {
        // Content queries to the authority "media" reach this provider during the tests.
        Robolectric.buildContentProvider(MediaStoreProvider::class.java).create("media")
    }

    private fun song(id: Int, path: String = "") = Song(id, "Title $id", "Artist $id", "http://t/$id", "", path, 1000 * id)

    /** Opens the database as the app does and waits for the default playlists' ids. */
    private fun downloadedId(): Long {
        // Any query opens the database, which creates the default playlists; their ids then reach
        // the preferences, where a missing Long reads as 0, so both must exceed 0.
        io { dao.getAllOffline(0).close() }
        waitFor { prefs.get("PREF_QUEUE_ID", Long::class.java) > 0 && prefs.get("PREF_DOWNLOADED_ID", Long::class.java) > 0 }
        return prefs.get("PREF_DOWNLOADED_ID", Long::class.java)
    }

    /**
     * Column 0 of each row, in the cursor's order.
     */
    private fun offlineIds(playlistId: Long) = io { dao.getAllOffline(playlistId).use { c -> List(c.count) { c.moveToPosition(it); c.getInt(0) } } }

    @Test
    fun firstOpenCreatesPlaylistsAndDaoKeepsSongs() {
        val downloaded = downloadedId()
        val queue = prefs.get("PREF_QUEUE_ID", Long::class.java)
        val names = io {
            // Each row becomes "name isQueue isSystem", ordered by id.
            AppDatabase.getInstance(app).query("SELECT name, isQueue, isSystem FROM playlists WHERE id IN (?, ?) ORDER BY id", arrayOf(queue, downloaded))
                .use { c -> List(c.count) { c.moveToPosition(it); "${c.getString(0)} ${c.getInt(1)} ${c.getInt(2)}" } }
        }
        // Queue is a queue but not a system playlist; Downloaded is the reverse.
        assertEquals(listOf("Queue 1 0", "Downloaded 0 1"), names)

        io {
            dao.addPlaylistSongSimple(downloaded, song(1, "/music/1.mp3"))
            // Keeps the adds at least 2 ms apart, so any ordering by time of adding can tell them
            // apart.
            Thread.sleep(2)
            dao.addPlaylistSongSimple(downloaded, song(2))
            dao.addPlaylistSongSimple(downloaded, song(1, "/music/1b.mp3"))  // already there: takes the new file
            dao.addPlaylistSongSimple(queue, song(2))
        }
        val first = io { dao.getAllOffline(downloaded).use { it.moveToFirst(); Song(it, Song.TYPE_DATABASE) } }
        // The re-added song 1 still comes first, with its new path, and appears only once.
        assertEquals(song(1, "/music/1b.mp3"), first)
        assertEquals(listOf(1, 2), offlineIds(downloaded))

        // Removes song 1 from this playlist only.
        io { dao.deletePlaylistDetail(downloaded, 1) }
        assertEquals(listOf(2), offlineIds(downloaded))
        io { dao.deleteSongById(2) }  // its rows in both playlists go with it
        assertEquals(emptyList<Int>(), offlineIds(downloaded))
        assertEquals(emptyList<Int>(), offlineIds(queue))
    }

    @Test
    fun providerServesDownloadedSongsAndRefusesWrites() {
        val downloaded = downloadedId()
        io {
            dao.addPlaylistSongSimple(downloaded, song(5))
            dao.addPlaylistSongSimple(prefs.get("PREF_QUEUE_ID", Long::class.java), song(6))
        }
        val authority = app.getString(R.string.provider_authority)
        val uri = Uri.parse("content://$authority/songs")
        val resolver = app.contentResolver
        io {
            resolver.query(uri, null, null, null, null)!!.use {
                assertArrayEquals(arrayOf("id", "title", "artist", "thumb", "onlinePath", "offlinePath", "duration"), it.columnNames)
                // Song 6 is only in the queue, so a count of 1 shows that only Downloaded is
                // served.
                assertEquals(1, it.count)
                it.moveToFirst()
                assertEquals(song(5), Song(it, Song.TYPE_DATABASE))
            }
        }
        assertEquals("vnd.android.cursor.dir/vnd.$authority.songs", resolver.getType(uri))
        assertNull(resolver.insert(uri, ContentValues()))
        assertEquals(-1, resolver.update(uri, ContentValues(), null, null))
        assertEquals(-1, resolver.delete(uri, null, null))
    }

    @Test
    fun prefsKeepEachType() {
        prefs.put("s", "text")
        prefs.put("b", true)
        prefs.put("f", 1.5f)
        prefs.put("i", 7)
        prefs.put("l", 1L shl 40)
        // A whole Song round-trips and compares equal to a freshly built one.
        prefs.put("song", song(3))
        assertEquals("text", prefs.get("s", String::class.java))
        assertTrue(prefs.get("b", Boolean::class.java))
        assertEquals(1.5f, prefs.get("f", Float::class.java))
        assertEquals(7, prefs.get("i", Int::class.java))
        assertEquals(1L shl 40, prefs.get("l", Long::class.java))
        assertEquals(song(3), prefs.get("song", Song::class.java))
        // Missing keys read as the type's empty value: "" for String and 0 for Long.
        assertEquals("", prefs.get("none", String::class.java))
        assertEquals(0L, prefs.get("none", Long::class.java))
    }

    @Test
    fun downloadedScreenListsNewestFirstAndDeletesAfterConfirmation() {
        val activity = Host.startOnHome()
        val downloaded = downloadedId()
        activity.findViewById<View>(R.id.downloaded_container).performClick()
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.main_fragment) is DownloadedFragment }
        val screen = activity.supportFragmentManager.findFragmentById(R.id.main_fragment)!!.requireView()
        val errorView = screen.findViewById<TextView>(R.id.error_view)
        // With no songs, the screen shows the empty text in its error view.
        waitFor { errorView.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.msg_empty), errorView.text)

        // Only song 2 gets a real file, so its deletion can be checked on disk.
        val file = File(app.filesDir, "2.mp3").apply { writeText("mp3") }
        // Song 2 is added at least 2 ms later, so it is listed first as the newest.
        io { dao.addPlaylistSongSimple(downloaded, song(1)); Thread.sleep(2); dao.addPlaylistSongSimple(downloaded, song(2, file.path)) }
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { titles(list) == listOf("Title 2", "Title 1") }
        assertEquals(View.GONE, errorView.visibility)

        fun deleteFirst(button: Int) {
            // Clicks the first row's delete button, then the given button of the confirmation
            // dialog.
            list.getChildAt(0).findViewById<View>(R.id.btn_delete).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        }
        // Negative keeps the row, the playlist link and the file.
        deleteFirst(DialogInterface.BUTTON_NEGATIVE)
        Host.settle()
        assertEquals(listOf("Title 2", "Title 1"), titles(list))
        assertEquals(listOf(1, 2), offlineIds(downloaded))
        assertTrue(file.exists())
        // Positive removes all three.
        deleteFirst(DialogInterface.BUTTON_POSITIVE)
        waitFor { titles(list) == listOf("Title 1") }
        assertFalse(file.exists())
        assertEquals(listOf(1), offlineIds(downloaded))

        Host.navigationButton(screen).performClick()
        waitFor { activity.supportFragmentManager.findFragmentById(R.id.main_fragment) is HomeFragment }
        // Home's count reflects the one song that is left.
        waitFor { activity.findViewById<TextView>(R.id.tv_avatar_info)?.text == "1 song" }
    }
}
