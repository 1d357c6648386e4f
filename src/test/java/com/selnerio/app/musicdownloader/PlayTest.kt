/*
 * Plays songs end to end through the app. Before each test the local MusicServers start, a real
 * MusicService is bound through MediaHost, and lengths are registered for three downloaded songs.
 * MainActivity is then opened past its splash. The songs are put in the Downloaded playlist and
 * started from the Downloaded screen. The tests then drive the player panel, the queue sheet and
 * search results by clicking views. They check results through the media session connection's live
 * data (now playing, playback state, repeat and shuffle modes) and through views' texts and icons.
 * Playback time moves with the main looper's clock, so a song's end is reached by idling past its
 * length. waitFor covers work finishing on other threads.
 */
package com.selnerio.app.musicdownloader

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.ui.fragment.ServerPagerAdapter
import app.ui.fragment.ThirdServerFragment
import com.selnerio.app.musicdownloader.model.ThirdSong
import app.ui.fragment.DownloadedFragment
import app.ui.fragment.QueueFragment
import app.util.AppPrefs
import app.viewmodel.provider.ViewModelRegistry
import com.selnerio.app.musicdownloader.database.AppDatabase
import com.selnerio.app.musicdownloader.media.MusicService
import com.selnerio.app.musicdownloader.model.Song
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import servers.MusicServers
import java.time.Duration
import com.selnerio.app.musicdownloader.Host.waitFor

@RunWith(RobolectricTestRunner::class)
class PlayTest {
    /**
     * Must name the port that setUp passes to MusicServers.start, or the covers and links point
     * nowhere.
     */
    private val base = "http://127.0.0.1:8089"
    private lateinit var servers: MusicServers
    private lateinit var service: ServiceController<MusicService>
    private lateinit var activity: MainActivity
    private val connection get() = ViewModelRegistry.getMediaSessionConnection()

    // Downloaded oldest first; the Downloaded screen lists them newest first: Gamma, Beta, Alpha.
    private val songs = listOf("Alpha", "Beta", "Gamma").mapIndexed { i, title ->
        Song(9001 + i, title, "Artist $i", "$base/second/cover/200${i + 1}.png", "", "/sdcard/Ocean Drive/$title.mp3", 0)
    }

    /**
     * Order matters: the servers and the bound service exist before the activity starts, so its
     * startup requests and its media browser connection find them.
     */
    @Before
    fun setUp() {
        servers = MusicServers.start(8089)
        service = MediaHost.bindMusicService()
        // Lengths by index: Alpha 4000 ms, Beta 5000 ms, Gamma 6000 ms; the tests' idle times are
        // derived from these.
        songs.forEachIndexed { i, song -> MediaHost.addMedia(song.offlinePath, 4000 + 1000 * i) }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 4000 ms passes the splash, as in Host.startOnHome.
        idle(4000)
    }

    @After
    fun tearDown() {
        // Both are torn down so the next test can bind a new service and start the server on the
        // same port.
        service.destroy()
        servers.stop()
    }

    /**
     * With the default 0 only tasks already due run; the clock doesn't advance.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun <T : View> view(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun icon(id: Int) = shadowOf(view<ImageButton>(id).drawable).createdFromResId
    /**
     * Null until the session has published metadata.
     */
    private fun title() = connection.nowPlaying.value?.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
    private fun state() = connection.playbackState.value?.state

    private fun waitPlaying(title: String) =
        waitFor { title() == title && state() == PlaybackStateCompat.STATE_PLAYING }

    /** Puts the songs in the Downloaded playlist, opens Downloaded from Home and taps the row of title. */
    private fun playDownloaded(title: String) {
        val prefs = AppPrefs.getInstance()
        // The Downloaded playlist's id is written by the app on another thread; a value above 0
        // means it exists.
        waitFor { prefs.get("PREF_DOWNLOADED_ID", Long::class.java) > 0 }
        val dao = AppDatabase.getInstance(activity).playlistDao()
        // Room needs this off the main thread. The short pause between inserts keeps them apart in
        // time, in the oldest-first order that the list reverses.
        Host.io { songs.forEach { dao.addPlaylistSongSimple(prefs.get("PREF_DOWNLOADED_ID", Long::class.java), it); Thread.sleep(2) } }
        view<View>(R.id.downloaded_container).performClick()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_fragment) is DownloadedFragment)
        val list = view<RecyclerView>(R.id.recycler_view)
        // The list is filled from the database asynchronously; all three rows must be bound before
        // one can be tapped.
        waitFor { list.childCount == 3 }
        row(list, title).performClick()
        waitPlaying(title)
    }

    /**
     * Searches only the bound children; a title that isn't shown throws from first.
     */
    private fun row(list: RecyclerView, title: String) = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.tv_title).text == title }

    @Test
    fun tappedDownloadedSongPlaysAndTheListFollows() {
        playDownloaded("Beta")
        // The session plays the tapped song from its offline path, not from a link.
        assertEquals("/sdcard/Ocean Drive/Beta.mp3", connection.nowPlaying.value!!.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
        // After Beta's 5 s the next row of the list, Alpha, plays; after the last one it stops.
        idle(5100)
        waitPlaying("Alpha")
        idle(4100)
        waitFor { state() == PlaybackStateCompat.STATE_STOPPED }
        assertEquals("Alpha", title())
    }

    @Test
    fun playerShowsTheSongAndItsButtonsDriveTheSession() {
        playDownloaded("Gamma")
        for (id in listOf(R.id.tv_title_small, R.id.tv_title_full)) assertEquals("Gamma", text(id))
        for (id in listOf(R.id.tv_artist_small, R.id.tv_artist_full)) assertEquals("Artist 2", text(id))
        // Gamma's registered 6000 ms shows as 0:06.
        assertEquals("0:06", text(R.id.tv_duration))
        waitFor { view<View>(R.id.img_background_cover).visibility == View.VISIBLE }
        assertTrue(view<android.widget.ImageView>(R.id.img_background).drawable != null)
        idle(2500)
        // After 2500 ms the position shows whole seconds only: 0:02.
        assertEquals("0:02", text(R.id.tv_current_duration))

        // The accessibility action sets the seek bar to 4500 as a user drag would. After 200 ms
        // more the position is 4700, shown as 0:04.
        view<SeekBar>(R.id.skb_duration).performAccessibilityAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.id,
            Bundle().apply { putFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE, 4500f) })
        idle(200)
        assertEquals("0:04", text(R.id.tv_current_duration))

        // Both play buttons follow the session state: pausing from the full player switches the
        // icons of the full and small players alike.
        view<View>(R.id.btn_play_full).performClick()
        waitFor { state() == PlaybackStateCompat.STATE_PAUSED }
        assertEquals(R.drawable.ic_btn_play_full, icon(R.id.btn_play_full))
        assertEquals(R.drawable.ic_btn_play_small, icon(R.id.btn_play_small))
        view<View>(R.id.btn_play_small).performClick()
        waitPlaying("Gamma")
        assertEquals(R.drawable.ic_btn_pause_small, icon(R.id.btn_play_small))

        // Gamma is the first row: next goes to Beta, previous back to Gamma and, with repeat off,
        // no further.
        view<View>(R.id.btn_next_small).performClick()
        waitPlaying("Beta")
        view<View>(R.id.btn_prev_full).performClick()
        waitPlaying("Gamma")
        // Previous starts Gamma again from 0:00, not where it left off.
        assertEquals("0:00", text(R.id.tv_current_duration))

        // Each click moves to the next mode in this order, starting from none, so three clicks
        // come back to none.
        val repeats = listOf(PlaybackStateCompat.REPEAT_MODE_ALL to R.drawable.ic_btn_repeat_all,
            PlaybackStateCompat.REPEAT_MODE_ONE to R.drawable.ic_btn_repeat_one,
            PlaybackStateCompat.REPEAT_MODE_NONE to R.drawable.ic_btn_repeat_none)
        for ((mode, drawable) in repeats) {
            view<View>(R.id.btn_repeat).performClick()
            waitFor { connection.repeatMode.value == mode }
            idle()
            assertEquals(drawable, icon(R.id.btn_repeat))
            // With repeat all the list wraps: previous from the first row, Gamma, goes to the
            // last, Alpha, and next from Alpha returns to Gamma.
            if (mode == PlaybackStateCompat.REPEAT_MODE_ALL) {
                view<View>(R.id.btn_prev_small).performClick()
                waitPlaying("Alpha")
                view<View>(R.id.btn_next_full).performClick()
                waitPlaying("Gamma")
            }
            if (mode == PlaybackStateCompat.REPEAT_MODE_ONE) {
                // With repeat one, passing Gamma's 6000 ms end starts Gamma again instead of
                // moving on.
                idle(6100)
                waitPlaying("Gamma")
            }
        }
        // Shuffle toggles: the first click turns it on, the second off.
        for ((mode, drawable) in listOf(PlaybackStateCompat.SHUFFLE_MODE_ALL to R.drawable.ic_btn_shuffle_all,
                PlaybackStateCompat.SHUFFLE_MODE_NONE to R.drawable.ic_btn_shuffle)) {
            view<View>(R.id.btn_shuffle).performClick()
            waitFor { connection.shuffleMode.value == mode }
            idle()
            assertEquals(drawable, icon(R.id.btn_shuffle))
        }
    }

    /** The frames the device draws while the panel settles. */
    private fun frames() = activity.window.decorView.let { root ->
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        // 40 frames of 16 ms give the panel about 640 ms to finish its slide, drawing each frame
        // as the device would.
        repeat(40) { idle(16); root.draw(canvas) }
    }

    @Test
    fun panelSlidesBetweenPlayersAndCollapsesOnCloseAndBack() {
        playDownloaded("Alpha")
        val panel = view<SlidingUpPanelLayout>(R.id.sliding_layout)
        val small = view<View>(R.id.player_small_container)
        val full = view<View>(R.id.player_full_container)
        // Both ways of collapsing are checked, each starting from an expanded panel.
        for (collapse in listOf({ view<View>(R.id.btn_close).performClick() }, { activity.onBackPressed() })) {
            panel.panelState = PanelState.EXPANDED
            frames()
            assertEquals(PanelState.EXPANDED, panel.panelState)
            assertEquals(View.GONE, small.visibility)
            // Expanded, the small player is gone and the full one opaque; collapsed, the reverse.
            assertEquals(1f, full.alpha)
            collapse()
            frames()
            assertEquals(PanelState.COLLAPSED, panel.panelState)
            assertEquals(View.VISIBLE, small.visibility)
            assertEquals(1f, small.alpha)
            assertEquals(0f, full.alpha)
        }
        // Back with the panel collapsed leaves Downloaded.
        activity.onBackPressed()
        idle()
        // Only once the panel is collapsed does back leave the screen instead of closing the
        // panel.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_fragment) !is DownloadedFragment)
    }

    @Test
    fun queueSheetMarksThePlayingRowPlaysATappedRowAndRemovesARow() {
        playDownloaded("Beta")
        view<View>(R.id.btn_queue).performClick()
        idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag("QueueFragment") as QueueFragment
        val list = sheet.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        waitFor { list.childCount == 3 }
        // The playing row's title is drawn in this color; markedTitles lists the rows that have
        // it.
        val marked = ContextCompat.getColor(activity, R.color.colorCurrent)
        fun markedTitles() = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_title) }
            .filter { it.currentTextColor == marked }.map { it.text.toString() }
        assertEquals(listOf("Beta"), markedTitles())

        row(list, "Alpha").performClick()
        waitPlaying("Alpha")
        waitFor { markedTitles() == listOf("Alpha") }

        row(list, "Gamma").findViewById<View>(R.id.btn_delete).performClick()
        // Removing a row that isn't playing keeps the song playing and its mark; the queue is then
        // Beta, Alpha.
        waitFor { list.childCount == 2 && markedTitles() == listOf("Alpha") }
        assertEquals("Alpha", title())
        // Alpha is now the last song of the queue, Beta the first.
        view<View>(R.id.btn_prev_small).performClick()
        waitPlaying("Beta")
    }

    @Test
    fun tappedThirdServerResultPlaysFromTheLinkAskedForItsSongmid() {
        view<View>(R.id.btn_search).performClick()
        idle()
        // The search action sends the query to every server page at once.
        view<EditText>(R.id.edt_search).apply { setText("zhou") }.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val pager = view<ViewPager>(R.id.view_pager)
        // The third server's page is chosen by type, and the pager is moved to it so its list lays
        // out rows.
        val page = (pager.adapter as ServerPagerAdapter).fragments.first { it is ThirdServerFragment } as ThirdServerFragment
        pager.currentItem = (pager.adapter as ServerPagerAdapter).fragments.indexOf(page)
        val list = page.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until all three results have bound views, so positions 0 and 1 can be tapped.
        waitFor { page.adapter.data.size == 3 && list.findViewHolderForAdapterPosition(2) != null }
        // Each tap asks the link of the tapped song only; the songs stored by the first tap get it too.
        for (i in listOf(0, 1)) {
            val song = page.adapter.data[i] as ThirdSong
            // The length is registered under the link before the tap, because the player is given
            // that link only once the tap has asked for it.
            MediaHost.addMedia("$base/third/audio/${song.songmid}.mp3", 5000)
            list.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.item_container).performClick()
            waitPlaying(song.title)
            assertEquals("$base/third/audio/${song.songmid}.mp3", connection.nowPlaying.value!!.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))
        }
        // The third song was never tapped, so it has no link to play.
        view<View>(R.id.btn_next_small).performClick()
        // Next from the second result goes to the third, which has no link, so the session reports
        // an error while keeping its title.
        waitFor { state() == PlaybackStateCompat.STATE_ERROR }
        assertEquals("Rooftop Stars", title())
    }
}
