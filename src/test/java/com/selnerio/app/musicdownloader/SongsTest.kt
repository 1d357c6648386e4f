package com.selnerio.app.musicdownloader

import android.Manifest
import android.content.ContentValues
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.MediaStore.Audio.Media
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.ui.fragment.DownloadedFragment
import app.ui.fragment.HomeFragment
import app.ui.fragment.SearchFragment
import app.ui.fragment.SongsFragment
import com.selnerio.app.musicdownloader.Host.app
import com.selnerio.app.musicdownloader.Host.titles
import com.selnerio.app.musicdownloader.Host.waitFor
import media.MediaStoreProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The device's songs (the host's media store) on the Songs screen and Home; Home's entries. */
@RunWith(RobolectricTestRunner::class)
class SongsTest {
    private val storage = Manifest.permission.WRITE_EXTERNAL_STORAGE

    @Before
    fun mediaStore() {
        Robolectric.buildContentProvider(MediaStoreProvider::class.java).create("media")
    }

    private fun addAudio(title: String, added: Long, path: String = "/music/$title.mp3") {
        app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(Media.TITLE, title); put(Media.ARTIST, "Artist"); put(Media.DATA, path)
            put(Media.DISPLAY_NAME, "$title.mp3"); put(Media.DURATION, 1000); put(Media.ALBUM_ID, 1)
            put(Media.DATE_ADDED, added); put(Media.DATE_MODIFIED, added); put(Media.IS_MUSIC, 1); put(Media.SIZE, 100)
        })
    }

    private fun screen(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.main_fragment)

    private fun open(activity: MainActivity, entry: Int) {
        activity.findViewById<View>(entry).performClick()
        waitFor { screen(activity) !is HomeFragment }
    }

    private fun deviceCount(activity: MainActivity) = activity.findViewById<TextView>(R.id.tv_avatar_songs_info).text.toString()

    @Test
    fun songsListsDeviceMusicNewestFirstAndFollowsTheStore() {
        addAudio("A", 100); addAudio("C", 300); addAudio("B", 200)
        shadowOf(app).grantPermissions(storage)
        val activity = Host.startOnHome()
        waitFor { deviceCount(activity) == "3 songs" }

        open(activity, R.id.songs_container)
        val view = screen(activity)!!.requireView()
        val list = view.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { titles(list) == listOf("C", "B", "A") }
        val file = File(app.filesDir, "D.mp3").apply { writeText("mp3") }
        addAudio("D", 400, file.path)
        waitFor { titles(list) == listOf("D", "C", "B", "A") }

        list.getChildAt(0).findViewById<View>(R.id.btn_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { titles(list) == listOf("C", "B", "A") }
        assertFalse(file.exists())

        Host.navigationButton(view).performClick()
        waitFor { screen(activity) is HomeFragment }
        waitFor { deviceCount(activity) == "3 songs" }
    }

    @Test
    fun noDeviceSongsShowTheEmptyViewAndZero() {
        shadowOf(app).grantPermissions(storage)
        val activity = Host.startOnHome()
        waitFor { deviceCount(activity) == "0 songs" }
        open(activity, R.id.songs_container)
        val errorView = screen(activity)!!.requireView().findViewById<TextView>(R.id.error_view)
        waitFor { errorView.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.msg_empty), errorView.text)
    }

    @Test
    fun withoutStorageThePermissionIsAskedAndTheSongsQueriedOnceGranted() {
        addAudio("A", 100)
        val activity = Host.startOnHome()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(storage), request.requestedPermissions)
        Host.settle()
        assertEquals("", deviceCount(activity))

        shadowOf(app).grantPermissions(storage)
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(storage), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor { deviceCount(activity) == "1 song" }

        // When a rationale is due, it is shown instead of the request.
        shadowOf(app).denyPermissions(storage)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(storage, true)
        open(activity, R.id.songs_container)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.msg_write_external_storage_permission_rationale), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(request, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun homeEntriesOpenTheirScreensAndBackReturns() {
        val activity = Host.startOnHome()
        for ((entry, kind) in listOf(R.id.btn_search to SearchFragment::class, R.id.downloaded_container to DownloadedFragment::class, R.id.songs_container to SongsFragment::class)) {
            open(activity, entry)
            assertEquals(kind, screen(activity)!!::class)
            activity.onBackPressed()
            waitFor { screen(activity) is HomeFragment }
        }
    }
}
