/*
 * Runs the app on Robolectric against MusicServers: each test starts them on port 8089, reports
 * mounted external storage, opens a server page on the search screen, fills its adapter and clicks
 * download buttons. Results are read from the notification posted under each song's id, the files
 * under Ocean Drive and their audio tags, the media scanner's saved paths, the Downloaded list and
 * the rating dialog. waitFor covers work that ends outside the main looper.
 */
package com.selnerio.app.musicdownloader

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.adapter.OfflineSongAdapter
import app.ui.fragment.BaseSearchFragment
import app.ui.fragment.FourthSearchFragment
import app.ui.fragment.RatingDialogFragment
import app.ui.fragment.SearchFragment
import app.ui.fragment.ThirdServerFragment
import com.selnerio.app.musicdownloader.model.FourthSong
import com.selnerio.app.musicdownloader.model.ISong
import com.selnerio.app.musicdownloader.model.ThirdSong
import com.selnerio.app.musicdownloader.model.songTitle
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import servers.MusicServers
import java.io.File
import java.time.Duration

/** Downloading search results and the rating dialog, with the stand-in servers and Robolectric as device. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read from servers on each use, so it is valid only after setUp has started them.
     */
    private val base get() = servers.baseUrl()
    private lateinit var servers: MusicServers

    @Before
    fun setUp() {
        // A fresh set of servers for each test on a fixed port; tearDown stops it so the next test
        // can bind the same port.
        servers = MusicServers.start(8089)
        // bindService for this action then returns false instead of connecting.
        shadowOf(app).declareActionUnbindable("android.media.browse.MediaBrowserService")
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Block count, free blocks and available blocks are all 10000, so the storage reports free
        // space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000)
    }

    @After
    fun tearDown() = servers.stop()

    /**
     * The artist is always "Lone Pine"; the cover and both audio links point at the servers by id,
     * the download link adding ?download=1, so id 4001 gives
     * $base/fourth/audio/4001.mp3?download=1.
     */
    private fun song(id: Int, name: String) = FourthSong(id, name, "$base/fourth/cover/$id.png", "Lone Pine",
        "$base/fourth/audio/$id.mp3", "$base/fourth/audio/$id.mp3?download=1")

    /**
     * Expected download path: "Summer Rain" gives Ocean Drive/Summer Rain - Lone Pine.mp3 under
     * external storage.
     */
    private fun file(name: String) = File(Environment.getExternalStorageDirectory(), "Ocean Drive/$name - Lone Pine.mp3")

    /**
     * Advances the main looper's clock by ms and runs what falls due; 0 runs only what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(what: String, done: () -> Boolean) {
        // Checks before each pause, so a condition that is already true returns at once; at most
        // 200 rounds, about 10 s of real sleep and 20 s of looper time, before failing with the
        // label.
        repeat(200) { if (done()) return; Thread.sleep(50); idle(100) }
        fail("timed out: $what")
    }

    /** The device has an app for this link only. */
    private fun installViewer(uri: String) {
        // With activity checking on, startActivity throws ActivityNotFoundException for any intent
        // that nothing resolves, so only the registered link can open.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "viewer"; name = "viewer.Main" } })
    }

    /** The app after the splash, on the search screen: the fourth server's page. */
    private fun searchPage(): Pair<MainActivity, BaseSearchFragment> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 4000 ms of looper time carries the activity through the splash before the search button
        // is tapped.
        idle(4000)
        activity.findViewById<View>(R.id.btn_search).performClick()
        idle()
        val search = activity.supportFragmentManager.findFragmentById(R.id.main_fragment) as SearchFragment
        // single() throws if the search screen holds no FourthSearchFragment page, or more than
        // one.
        return activity to search.childFragmentManager.fragments.filterIsInstance<FourthSearchFragment>().single()
    }

    /** Shows the songs as the page's only results (no more pages) and taps their download buttons. */
    private fun tapDownload(page: BaseSearchFragment, vararg songs: ISong) {
        page.adapter.setNewData(songs.toList())
        page.adapter.loadMoreEnd(true)
        val list = page.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The list binds view holders only after a measure and layout pass; without it
        // findViewHolderForAdapterPosition returns null and the !! throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        // Idles after each click, so the work that one tap posts runs before the next tap.
        songs.indices.forEach { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.btn_download).performClick(); idle() }
    }

    /** The text of the song's notification. */
    private fun notificationText(songId: Int): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(songId)?.extras?.getCharSequence("android.text")?.toString()

    @Test
    fun downloadsTwoSearchResultsIntoDownloadedThenAsksForRating() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (activity, page) = searchPage()

        tapDownload(page, song(4001, "Summer Rain"))
        waitFor("first download") { notificationText(4001) == app.getString(R.string.msg_download_success) }
        assertNull(activity.supportFragmentManager.findFragmentByTag("RatingFragment"))

        // After the first success, the next download asks for a rating (suggest_rating defaults to
        // true). A third-server song gets its link from the song-info answer.
        val third = (page.parentFragment as SearchFragment).childFragmentManager.fragments.filterIsInstance<ThirdServerFragment>().single()
        // Built with an empty streamUrl; interval 5 gives a duration of 5000 ms.
        tapDownload(third, ThirdSong(3001, "003kTs00003001", "Summer Wind", "Lone Pine", "002kTa00000301", 5))
        // The dialog can come before the second download ends, so each is awaited on its own.
        waitFor("rating dialog") { activity.supportFragmentManager.findFragmentByTag("RatingFragment") != null }
        val rating = activity.supportFragmentManager.findFragmentByTag("RatingFragment") as RatingDialogFragment
        waitFor("second download") { notificationText(3001) == app.getString(R.string.msg_download_success) }

        for (name in listOf("Summer Rain", "Summer Wind")) {
            val f = file(name)
            // Polls until the tag holds artwork, since the file can be readable before its cover
            // is written.
            waitFor("cover of $name") { AudioFileIO.read(f).tag?.firstArtwork != null }
            val tag = AudioFileIO.read(f).tag
            assertEquals(name, tag.getFirst(FieldKey.TITLE))
            assertEquals("Lone Pine", tag.getFirst(FieldKey.ARTIST))
            // The album is built as "title - artist".
            assertEquals("$name - Lone Pine", tag.getFirst(FieldKey.ALBUM))
            assertTrue(f.absolutePath in ShadowMediaScannerConnection.getSavedPaths())
        }

        // Both in Downloaded, newest first.
        activity.onBackPressed()
        idle()
        activity.findViewById<View>(R.id.downloaded_container).performClick()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        waitFor("Downloaded list") { (list.adapter as OfflineSongAdapter).songs.size == 2 }
        assertEquals(listOf("Summer Wind", "Summer Rain"), (list.adapter as OfflineSongAdapter).songs.map { it.songTitle })

        // The rating dialog's OK opens the store app's listing and closes the dialog.
        installViewer("market://details?id=com.selnerio.app.musicdownloader")
        rating.requireView().findViewById<View>(R.id.btn_ok).performClick()
        idle()
        assertEquals("market://details?id=com.selnerio.app.musicdownloader", shadowOf(app).nextStartedActivity.dataString)
        assertFalse(rating.isAdded)
    }

    @Test
    fun twoDownloadsAtOnceEachEndInTheirOwnNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (_, page) = searchPage()
        tapDownload(page, song(4001, "Summer Rain"), song(4002, "Summer Sky"))
        for ((id, title) in listOf(4001 to "Summer Rain", 4002 to "Summer Sky")) {
            waitFor("download of $title") { notificationText(id) == app.getString(R.string.msg_download_success) }
            // Each notification keeps its own song's title, so the two downloads don't overwrite
            // each other.
            assertEquals(title, shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id).extras.getCharSequence("android.title").toString())
        }
    }

    @Test
    fun noStorageGivesOnlyAToastAndAFailingLinkNoRow() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (activity, page) = searchPage()

        // Unmounted before the tap, so this download must stop at the toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        tapDownload(page, song(4003, "Summer Sky"))
        idle(1000)
        assertEquals(app.getString(R.string.msg_sdcard_not_found), ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // This download is expected to end with the error text, and no row for it may reach
        // Downloaded.
        tapDownload(page, song(4999, "Nowhere"))
        waitFor("error notification") { notificationText(4999) == app.getString(R.string.msg_download_error) }
        activity.onBackPressed()
        idle()
        activity.findViewById<View>(R.id.downloaded_container).performClick()
        // A fixed pause instead of waitFor, because the expected empty list would satisfy a wait
        // at once.
        idle(1000)
        assertTrue((activity.findViewById<RecyclerView>(R.id.recycler_view).adapter as OfflineSongAdapter).songs.isEmpty())
    }

    /** The device's answer to the app's pending permission request: it gives the asked names. */
    private fun answerPermission(activity: MainActivity, grant: Boolean): List<String> {
        // The pending permission request shows up as an activity started for a result, whose
        // intent lists the asked names.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // Granted before the result is delivered, so a permission check made in the app's callback
        // sees it.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // One result per asked name, all granted or all denied; one name gives a one-element
        // array.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }))
        idle()
        return names.toList()
    }

    @Test
    fun downloadWaitsForThePermission() {
        val (activity, page) = searchPage()
        // Home asked for the permission at start; the user refused.
        answerPermission(activity, false)

        tapDownload(page, song(4004, "Summer Night"))
        // One second after the tap, with the permission refused, no file exists.
        idle(1000)
        assertFalse(file("Summer Night").exists())
        // The tap asked again for exactly this permission; granting it lets the waiting download
        // run.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), answerPermission(activity, true))
        waitFor("download after the grant") { notificationText(4004) == app.getString(R.string.msg_download_success) }
        assertTrue(file("Summer Night").exists())
    }

    @Test
    fun ratingDialogWithoutStoreAppOpensTheWebListingAndCancelCloses() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only the web listing resolves, so the OK button has to open it in place of the market
        // link.
        installViewer("https://play.google.com/store/apps/details?id=com.selnerio.app.musicdownloader")

        val ok = RatingDialogFragment().apply { show(activity.supportFragmentManager, "RatingFragment") }
        idle()
        ok.requireView().findViewById<View>(R.id.btn_ok).performClick()
        idle()
        assertEquals("https://play.google.com/store/apps/details?id=com.selnerio.app.musicdownloader", shadowOf(app).nextStartedActivity.dataString)
        assertFalse(ok.isAdded)

        // The tag can be reused because the first dialog has already been removed.
        val cancel = RatingDialogFragment().apply { show(activity.supportFragmentManager, "RatingFragment") }
        idle()
        cancel.requireView().findViewById<View>(R.id.btn_cancel).performClick()
        idle()
        // The earlier check already took the last started activity, so null here means cancel
        // started nothing.
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(cancel.isAdded)
    }
}
