package com.selnerio.app.musicdownloader

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.ui.fragment.ServerPagerAdapter
import app.ui.fragment.SixthServerFragment
import app.util.AppPrefs
import com.facebook.ads.AdView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Remote config at the splash's end, push extras, and the ad slots. */
@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    /**
     * This is a getter rather than a field, so each read gets the application made for the running
     * test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = AppPrefs.getInstance()
    /**
     * The four keys that the config fetch writes at the splash's end; the tests expect all of them
     * or none.
     */
    private val configPrefs = listOf("PREF_ADDRESS_PORT", "PREF_INTERSTITIAL_OPEN_APP_ENABLE", "PREF_INTERSTITIAL_IN_APP_TIME_SECS", "PREF_SUGGEST_RATING")

    /**
     * With this, bindService for the media browser service action returns false in every test.
     */
    @Before
    fun setUp() = shadowOf(app).declareActionUnbindable("android.media.browse.MediaBrowserService")

    /**
     * The remoteconfig properties are JVM-wide system properties, so each one a test sets must be
     * cleared here or the next test inherits it.
     */
    @After
    fun tearDown() = listOf("version_code_release", "app_package_release", "address_port", "fail").forEach { System.clearProperty("remoteconfig.$it") }

    /**
     * Runs the main looper's tasks that fall due within ms of virtual time; 0 runs only what is
     * due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A start of the app through the splash's end. */
    private fun start(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle(4000) }

    /** Sets the panel's state and lets it slide there: the device's frames run its scroll. */
    private fun slide(panel: SlidingUpPanelLayout, state: PanelState) {
        panel.panelState = state
        // Twenty rounds of 50 ms give the slide one second of virtual time. computeScroll is
        // called by hand in place of the drawn frames that would advance it.
        repeat(20) { idle(50); panel.computeScroll() }
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The !! throws if the dialog has no platform message view.
     */
    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    /** Presses the dialog's button and gives the link it opened. */
    private fun press(dialog: AlertDialog): String {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // nextStartedActivity is consumed when read, so this gives the link this press opened and
        // no earlier one.
        return shadowOf(app).nextStartedActivity.dataString!!
    }

    @Test
    fun splashEndStoresTheDefaultConfigWithoutADialog() {
        // With no remoteconfig properties, the defaults are stored: all four keys, 60 seconds,
        // rating on, open-app interstitial off.
        start()
        assertTrue(configPrefs.all { prefs.prefs.contains(it) })
        assertEquals(60L, prefs.get("PREF_INTERSTITIAL_IN_APP_TIME_SECS", Long::class.java))
        assertTrue(prefs.get("PREF_SUGGEST_RATING", Boolean::class.java))
        assertFalse(prefs.get("PREF_INTERSTITIAL_OPEN_APP_ENABLE", Boolean::class.java))
        // There is no newer version and no other package, so no dialog is shown.
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun releaseChecksAndAFailingFetch() {
        // A newer release version: the update dialog, whose button opens the store listing.
        System.setProperty("remoteconfig.version_code_release", "2")
        // The address is set together with the newer version, to show it is stored even when a
        // dialog follows.
        System.setProperty("remoteconfig.address_port", "127.0.0.1:9000")
        start()
        assertEquals("127.0.0.1:9000", prefs.get("PREF_ADDRESS_PORT", String::class.java))
        val update = dialog()
        assertEquals(app.getString(R.string.msg_app_update), message(update))
        // With no release package set, the store link uses the app's own package.
        assertEquals("market://details?id=com.selnerio.app.musicdownloader", press(update))

        // Another release package: the removed-app dialog, for that package.
        System.setProperty("remoteconfig.app_package_release", "com.other.app")
        // The version property is still 2 here, yet the package differs, so the removed-app dialog
        // shows instead.
        start()
        val removed = dialog()
        // assertNotSame proves this start built a new dialog and is not reading the one left from
        // before.
        assertNotSame(update, removed)
        assertEquals(app.getString(R.string.msg_app_removed), message(removed))
        assertEquals("market://details?id=com.other.app", press(removed))

        // A failing fetch stores nothing; with no release package known, the update dialog.
        System.setProperty("remoteconfig.fail", "true")
        // The prefs are cleared first, so none of the keys can be left over from the earlier
        // starts.
        prefs.prefs.edit().clear().commit()
        start()
        assertFalse(configPrefs.any { prefs.prefs.contains(it) })
        assertNotSame(removed, dialog())
        // The version and package properties are still set; only the fail property is new.
        assertEquals(app.getString(R.string.msg_app_update), message(dialog()))
    }

    @Test
    fun pushExtras() {
        // push_type_new_server turns on the sixth server: its tab comes first.
        val controller = start(Intent(app, MainActivity::class.java).putExtra("push_type", "push_type_new_server"))
        val activity = controller.get()
        activity.findViewById<View>(R.id.btn_search).performClick()
        idle()
        val pages = activity.findViewById<ViewPager>(R.id.view_pager).adapter as ServerPagerAdapter
        assertEquals(5, pages.count)
        assertTrue(pages.getItem(0) is SixthServerFragment)

        // app_removed on a new intent: the removed-app dialog for the pushed package.
        controller.newIntent(Intent().putExtra("app_package", "com.other.app").putExtra("app_removed", "true"))
        val onIntent = dialog()
        assertEquals(app.getString(R.string.msg_app_removed), message(onIntent))

        // At the next start, its dialog comes at the splash's end instead of the config fetch.
        prefs.prefs.edit().remove("PREF_SUGGEST_RATING").commit()
        // The rating key was removed before this start. It is still absent afterwards, which shows
        // that the config fetch did not run.
        start()
        val atStart = dialog()
        assertNotSame(onIntent, atStart)
        assertEquals("market://details?id=com.other.app", press(atStart))
        assertFalse(prefs.prefs.contains("PREF_SUGGEST_RATING"))
    }

    @Test
    fun bannersOnHomeAndOnTheExpandedPanel() {
        val activity = start().get()
        // Home's slot has its banner; with no ad served it stays invisible.
        val home = activity.findViewById<FrameLayout>(R.id.ad_container)
        // The banner is attached even when no ad is loaded; the slot's visibility is the only sign
        // that none arrived.
        assertTrue(home.getChildAt(0) is AdView)
        assertEquals(View.INVISIBLE, home.visibility)

        val panel = activity.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
        // The !! fails if the player fragment's tag changes.
        val player = activity.supportFragmentManager.findFragmentByTag("PlayerFragment")!!.requireView()
        val slot = player.findViewById<FrameLayout>(R.id.ad_container)
        // While the panel is collapsed the player's slot is empty; expanding adds the banner and
        // collapsing removes it again.
        assertEquals(0, slot.childCount)
        slide(panel, PanelState.EXPANDED)
        assertEquals(PanelState.EXPANDED, panel.panelState)
        assertTrue(slot.getChildAt(0) is AdView)
        assertEquals(View.INVISIBLE, slot.visibility)

        slide(panel, PanelState.COLLAPSED)
        assertEquals(PanelState.COLLAPSED, panel.panelState)
        assertEquals(0, slot.childCount)
    }
}
