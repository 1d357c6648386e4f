/*
 * Starts MainActivity under Robolectric with the music service bound and checks that the splash
 * screen gives way to home with the now-playing panel in place. It then recreates the activity and
 * checks that the same screens come back without duplicates. After each start the main looper is
 * advanced by four seconds, so posted work such as the switch to home runs before the checks.
 */
package com.selnerio.app.musicdownloader

import android.os.Looper
import app.ui.fragment.HomeFragment
import app.ui.fragment.NowPlayingFragment
import app.ui.fragment.SplashFragment
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun splashThenHomeWithPlayerPanel() {
        val service = MediaHost.bindMusicService()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val fragments = activity.supportFragmentManager
        assertTrue(fragments.findFragmentById(R.id.main_fragment) is SplashFragment)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

        assertTrue(fragments.findFragmentById(R.id.main_fragment) is HomeFragment)
        // The player is found by tag, so the id check below confirms that it sits in
        // player_container.
        val player = fragments.findFragmentByTag("PlayerFragment")
        assertTrue(player is NowPlayingFragment)
        assertEquals(R.id.player_container, player!!.id)
        val panel = activity.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.sliding_panel_height), panel.panelHeight)

        // Turned, the activity keeps its screens: no second splash, no second player.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val turned = controller.get()
        assertTrue(turned.supportFragmentManager.findFragmentById(R.id.main_fragment) is HomeFragment)
        // Counting by type rather than looking up by tag catches a second NowPlayingFragment added
        // beside the restored one.
        assertEquals(1, turned.supportFragmentManager.fragments.count { it is NowPlayingFragment })
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.sliding_panel_height), turned.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).panelHeight)
        service.destroy()
    }
}
