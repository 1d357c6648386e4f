/*
 * Hosts the app's main screen: a fragment container that first shows a splash fragment, and a
 * sliding-up panel whose NowPlayingFragment (tag "PlayerFragment") cross-fades between a small and
 * a full player as the panel moves. handleIntent copies push extras from the launch intent and
 * from later intents into AppPrefs. A fully expanded panel loads a banner into the player's ad
 * container and a collapsed one clears it. Back collapses an expanded panel before leaving.
 */
package com.selnerio.app.musicdownloader

import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.ui.fragment.NowPlayingFragment
import app.ui.fragment.SplashFragment
import app.ui.helpers.StoreDialogs
import app.util.AdManager
import app.util.AppPrefs
import app.viewmodel.provider.ViewModelRegistry
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import kotlin.math.abs

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Stores any push extras from the launching intent; later intents arrive through
        // onNewIntent instead.
        handleIntent(intent)
        ViewModelRegistry.getActivityViewModel(this)

        val color = ContextCompat.getColor(this, android.R.color.transparent)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Let the content draw behind a transparent status bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Keeps only the light-status-bar bit that is already set, so moving to a
                    // full-screen stable layout does not drop dark status-bar icons.
                    val lightStatusBar = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or lightStatusBar
                } else {
                    window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
                window.statusBarColor = Color.TRANSPARENT
            } else {
                // Before Lollipop the status bar colour cannot be set, so the bar is made
                // translucent instead.
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }

            val container = findViewById<ViewGroup>(android.R.id.content)
            // Reuses a view tagged TAG_STATUS_BAR if the content frame already has one, so a
            // second bar is never stacked. Otherwise it adds a transparent view with the system
            // status-bar height as the last child of the content frame.
            var statusBarView = container.findViewWithTag<View>("TAG_STATUS_BAR")
            if (statusBarView != null) {
                if (statusBarView.visibility == View.GONE) {
                    statusBarView.visibility = View.VISIBLE
                }
                statusBarView.setBackgroundColor(color)
            } else {
                val statusBarHeight = Resources.getSystem().getDimensionPixelSize(Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"))
                statusBarView = View(this)
                statusBarView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight)
                statusBarView.setBackgroundColor(color)
                statusBarView.tag = "TAG_STATUS_BAR"
                container.addView(statusBarView)
            }
        }

        val fragmentManager = supportFragmentManager
        // A recreated activity gets its screens back from the saved state, so only a first start
        // shows the splash.
        if (savedInstanceState == null) fragmentManager.beginTransaction().apply {
            this.add(R.id.main_fragment, SplashFragment())
        }.commit()

        var playerFragment: NowPlayingFragment? = null
        findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).let { panelLayout ->
            // A restored player keeps the panel height that the splash gave it.
            if (fragmentManager.findFragmentByTag("PlayerFragment") != null) panelLayout.panelHeight = resources.getDimensionPixelSize(R.dimen.sliding_panel_height)
            panelLayout.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
                override fun onPanelSlide(panel: View, slideOffset: Float) {
                    // Looked up again on each callback because the player fragment may not exist
                    // yet when this listener is registered.
                    playerFragment = supportFragmentManager.findFragmentByTag("PlayerFragment") as NowPlayingFragment?

                    if (playerFragment != null) {
                        // The small player fades out as the full one fades in. Offset 0 gives
                        // small 1 and full 0; offset 0.25 gives small 0.75 and full 0.25; offset 1
                        // gives small 0 and full 1.
                        val alpha = abs(slideOffset - 1F)
                        playerFragment?.requireView()?.findViewById<ConstraintLayout>(R.id.player_small_container)?.alpha = alpha

                        playerFragment?.requireView()?.findViewById<ConstraintLayout>(R.id.player_full_container)?.alpha = slideOffset

                        // At exactly full expansion the small player is also taken out of the
                        // layout so it takes no touches. Any other offset makes it visible again.
                        if (slideOffset == 1F) {
                            playerFragment?.requireView()?.findViewById<ConstraintLayout>(R.id.player_small_container)?.visibility =
                                View.GONE
                        } else {
                            playerFragment?.requireView()?.findViewById<ConstraintLayout>(R.id.player_small_container)?.visibility =
                                View.VISIBLE
                        }
                    }
                }

                override fun onPanelStateChanged(panel: View, previousState: SlidingUpPanelLayout.PanelState?, newState: SlidingUpPanelLayout.PanelState?) {
                    playerFragment = supportFragmentManager.findFragmentByTag("PlayerFragment") as NowPlayingFragment?

                    when (newState) {
                        // The banner loads only when the panel is fully expanded and is cleared
                        // once it is collapsed. Other states, such as dragging, leave it as it is.
                        SlidingUpPanelLayout.PanelState.EXPANDED -> {
                            playerFragment?.requireView()?.let {
                                AdManager.loadBanner(it.findViewById<FrameLayout>(R.id.ad_container), "YOUR_PLACEMENT_ID")
                            }
                        }
                        SlidingUpPanelLayout.PanelState.COLLAPSED -> {
                            playerFragment?.requireView()?.let {
                                AdManager.clearBanners(it.findViewById<FrameLayout>(R.id.ad_container))
                            }
                        }
                        else -> {}
                    }
                }
            })
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Extras are stored first so the app_removed check below sees the values this intent just
        // delivered.
        handleIntent(intent)
        val appPackage = AppPrefs.getInstance().get("app_package", String::class.java)
        val appRemoved = AppPrefs.getInstance().get("app_removed", Boolean::class.java)
        // The stored flag persists between intents, so the dialog shows on every new intent while
        // app_removed stays true, not only on the intent that carried it.
        if (appRemoved) {
            StoreDialogs.showRemovedAppDialog(this, appPackage)
        }
    }

    /**
     * Copies three known extras into AppPrefs and ignores all other keys. A null intent, or one
     * without extras, changes nothing.
     */
    fun handleIntent(intent: Intent?) {
        if (intent != null && intent.extras != null) {
            val bundle = intent.extras
            var pushType = ""
            for (key in bundle!!.keySet()) {
                val value = bundle[key]
                if (key == null) {
                    continue
                }
                when (key) {
                    "push_type" -> {
                        // Held until the loop ends, so key order does not matter. A null value
                        // becomes "null" and matches nothing.
                        pushType = "$value"
                    }
                    "app_package" -> {
                        AppPrefs.getInstance().put("app_package", value)
                    }
                    "app_removed" -> {
                        // Converted through its string form, so a Boolean true or the text "TRUE"
                        // becomes true, while "1", "yes" or a null value ("null") become false.
                        AppPrefs.getInstance().put("app_removed", "$value".toBoolean())
                    }
                }
            }
            // Only this push type turns enable_nct_server on; nothing here turns it off.
            if ("push_type_new_server" == pushType) {
                AppPrefs.getInstance().put("enable_nct_server", true)
            }
        }
    }

    override fun onBackPressed() {
        val slidingPanelLayout = findViewById<SlidingUpPanelLayout>(R.id.sliding_layout)
        // Back first collapses a fully expanded player. In any other panel state it falls through
        // to normal back handling.
        if (slidingPanelLayout.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanelLayout.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
        } else {
            super.onBackPressed()
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        AdManager.destroyAds()
        findViewById<FrameLayout>(R.id.ad_container)?.let { AdManager.clearBanners(it) }
    }
}
