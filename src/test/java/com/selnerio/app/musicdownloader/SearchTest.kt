package com.selnerio.app.musicdownloader

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.data.AppRequestQueue
import app.ui.fragment.BaseSearchFragment
import app.ui.fragment.FifthSearchFragment
import app.ui.fragment.FourthSearchFragment
import app.ui.fragment.HomeFragment
import app.ui.fragment.SearchFragment
import app.ui.fragment.SecondServerFragment
import app.ui.fragment.ServerPagerAdapter
import app.ui.fragment.SixthServerFragment
import app.ui.fragment.ThirdServerFragment
import com.google.android.material.tabs.TabLayout
import com.selnerio.app.musicdownloader.model.ThirdSong
import com.selnerio.app.musicdownloader.view.ErrorView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import servers.MusicServers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private lateinit var servers: MusicServers
    private lateinit var activity: MainActivity
    private val base = "http://127.0.0.1:8089"

    @Before
    fun setUp() {
        // Must match the port in base.
        servers = MusicServers.start(8089)
        // The media service isn't bound here: the device refuses the binding.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.media.browse.MediaBrowserService")
    }

    @After
    fun tearDown() {
        // The failing flags live on MusicServers itself, so they are cleared before the next test
        // starts its servers.
        MusicServers.clearFailing()
        servers.stop()
        // The next test gets a new AppRequestQueue instance, so this one's queue is stopped here
        // or it keeps running.
        AppRequestQueue.getInstance(RuntimeEnvironment.getApplication()).requestQueue.stop()
    }

    /** Starts MainActivity (with the new-server push when push), waits out the splash, taps Search. */
    private fun openSearch(push: Boolean): List<BaseSearchFragment> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // The push adds the sixth server's tab, first in the pager.
        if (push) intent.putExtra("push_type", "push_type_new_server")
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        activity.findViewById<View>(R.id.btn_search).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_fragment) is SearchFragment)
        val pager = activity.findViewById<ViewPager>(R.id.view_pager).adapter as ServerPagerAdapter
        // Every page must be a BaseSearchFragment, or this cast throws.
        return pager.fragments.map { it as BaseSearchFragment }
    }

    /** Types query and presses the keyboard's search action. */
    private fun search(query: String) {
        val edit = activity.findViewById<EditText>(R.id.edt_search)
        edit.setText(query)
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * 200 rounds of 25 ms, about 5 s. Unlike Host.waitFor, the looper clock is not advanced.
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        repeat(200) {
            // Runs only the tasks already due.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    private fun errorView(page: BaseSearchFragment) = page.requireView().findViewById<ErrorView>(R.id.error_view)

    private fun spinner(page: BaseSearchFragment) = page.requireView().findViewById<View>(R.id.loading)

    private fun titles(page: BaseSearchFragment) = page.adapter.data.map { it.getSongTitle() }

    @Test
    fun searchListsEachServersSongsWithTheSixthTabFirstAfterThePush() {
        val pages = openSearch(push = true)
        assertEquals(listOf(SixthServerFragment::class, SecondServerFragment::class, ThirdServerFragment::class,
            FifthSearchFragment::class, FourthSearchFragment::class), pages.map { it::class })
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        // The tabs stay hidden until a search is made.
        assertEquals(View.GONE, tabs.visibility)

        search("a")
        assertEquals(View.VISIBLE, tabs.visibility)
        waitUntil("every server's songs") { pages.all { it.adapter.data.isNotEmpty() } }
        assertTrue(pages.none { spinner(it).visibility == View.VISIBLE || errorView(it).visibility == View.VISIBLE })

        // title, artist, cover and link of each server's first song, as its answer gives them
        val expected = listOf(
            listOf("Mưa Hồng", "Lê Minh Anh", "$base/sixth/cover/6001.png", "$base/sixth/audio/6001.mp3"),
            listOf("Paper Boats", "Lin Yuer", "$base/second/cover/2001.png", "$base/second/audio/2001.mp3"),
            listOf("Jade Staircase", "Zhou Lan", "$base/third/cover/002kTa00000301.png", ""),
            listOf("Nova Lane - Crystal Bay", "Unknown", "", "$base/fifth/audio/5001.mp3"),
            listOf("Open Highway", "Summer Kites", "$base/fourth/cover/4001.png", "$base/fourth/audio/4001.mp3?download=1"))
        // The expected rows are in the pager's order, sixth first.
        pages.forEachIndexed { i, page ->
            val song = page.adapter.data[0]
            assertEquals(expected[i], listOf(song.getSongTitle(), song.getSongArtist(), song.getSongThumbUrl(), song.getSongDownloadUrl()))
            val row = page.requireView().findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(0)!!.itemView
            assertEquals(expected[i][0], row.findViewById<TextView>(R.id.tv_title).text.toString())
            assertEquals(expected[i][1], row.findViewById<TextView>(R.id.tv_artist).text.toString())
            assertEquals(View.VISIBLE, row.findViewById<View>(R.id.btn_download).visibility)
        }
        // The third server's songmid is given apart from its cover URL. Its link stays empty until
        // a tap asks for it.
        assertEquals("003kTs00003001", (pages[2].adapter.data[0] as ThirdSong).songmid)
        // the sixth server's song without a cover
        assertEquals("", pages[0].adapter.data.first { it.getSongTitle() == "Gió Mùa Thu" }.getSongThumbUrl())
    }

    @Test
    fun withoutThePushNoSixthTabABlankQueryDoesNothingAndBackPops() {
        val pages = openSearch(push = false)
        assertEquals(listOf(SecondServerFragment::class, ThirdServerFragment::class, FifthSearchFragment::class,
            FourthSearchFragment::class), pages.map { it::class })

        // A query of only spaces is ignored: the tabs stay hidden and no page starts loading.
        search("   ")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tab_layout).visibility)
        assertTrue(pages.none { spinner(it).visibility == View.VISIBLE })

        val im = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val imm = shadowOf(im)
        im.showSoftInput(activity.findViewById(R.id.edt_search), 0) // the user taps the field
        assertTrue(imm.isSoftInputVisible)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }
            .first { it.contentDescription == toolbar.navigationContentDescription }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(imm.isSoftInputVisible)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.main_fragment) is HomeFragment)
    }

    @Test
    fun emptyErrorRetryAndPagingUntilAnEmptyPage() {
        val pages = openSearch(push = false)
        val second = pages[0]

        // no match: every page shows the empty view
        search("no such song")
        waitUntil("the empty views") { pages.all { errorView(it).visibility == View.VISIBLE } }
        assertTrue(pages.all { errorView(it).text == activity.getString(R.string.msg_empty) && it.adapter.data.isEmpty() })

        // a failing server shows the error view; tapping it searches again
        MusicServers.setFailing("second", true)
        search("a")
        waitUntil("the error view") { errorView(second).visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.msg_error), errorView(second).text)
        assertTrue(second.adapter.data.isEmpty())
        MusicServers.clearFailing()
        errorView(second).performClick()
        waitUntil("the songs after retrying") { second.adapter.data.isNotEmpty() }
        assertEquals(View.GONE, errorView(second).visibility)
        // A first page holds 10 songs.
        assertEquals(10, second.adapter.data.size)

        // "a" matches 11 of the second server's songs: page 2 has one, page 3 none, which ends paging;
        // a failed page 2 is asked again by tapping the footer
        val list = second.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // The footer is the last adapter item, after the songs.
        val footer = { list.layoutManager!!.findViewByPosition(second.adapter.itemCount - 1) }
        MusicServers.setFailing("second", true)
        // Reaching the footer asks for page 2, which fails while the server is failing.
        list.scrollToPosition(second.adapter.itemCount - 1)
        waitUntil("the failed page") { footer()?.findViewById<View>(R.id.load_more_load_fail_view)?.visibility == View.VISIBLE }
        MusicServers.clearFailing()
        footer()!!.performClick()
        waitUntil("page 2") { second.adapter.data.size == 11 }
        list.scrollToPosition(second.adapter.itemCount - 1)
        // With 11 songs the footer made 12 items. After an empty page 3 the footer goes, leaving
        // 11.
        waitUntil("the end of paging") { second.adapter.itemCount == 11 }
        assertEquals("River of Names", titles(second)[10])

        // a new search starts from the first page again
        search("a")
        // The new search ends in either songs or an error.
        waitUntil("the new search") { second.adapter.data.isNotEmpty() || errorView(second).visibility == View.VISIBLE }
        // Page 1 again, so its first song leads the list.
        assertEquals("Paper Boats", titles(second)[0])
    }
}
