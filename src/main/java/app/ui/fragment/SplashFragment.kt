/*
 * Shows a splash screen and, four seconds after it resumes, swaps in the home screen and the
 * now-playing player, then runs store and remote-config checks. onViewCreated creates the Handler
 * and a FlagViewModel and starts loading the first ad. onResume posts HomeLaunchRunnable unless
 * the flag says the launch already happened, and onPause removes every pending callback. The
 * ViewModel outlives configuration changes, so the flag keeps the launch from repeating after
 * rotation, while leaving and returning before the delay restarts the full wait.
 */
package app.ui.fragment

import android.os.Handler
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import app.util.AdManager
import app.playback.viewmodel.FlagViewModel
import app.util.AppPrefs
import app.ui.helpers.createRadialBackground
import app.ui.helpers.RemoteConfigUpdater
import app.ui.helpers.StoreDialogs
import com.selnerio.app.musicdownloader.MainActivity
import com.selnerio.app.musicdownloader.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.sothree.slidinguppanel.SlidingUpPanelLayout

class SplashFragment : Fragment() {
    /**
     * Created in onViewCreated; while it is null, onResume posts nothing.
     */
    private var handler : Handler? = null
    private var splashViewModel: FlagViewModel? = null

    override fun onResume() {
        super.onResume()
        val viewModel = splashViewModel ?: return
        if (!viewModel.flag) {
            // Each resume posts a fresh runnable, and onPause removed the earlier one, so only one
            // launch is pending at a time.
            handler?.postDelayed(HomeLaunchRunnable(viewModel, this), 4000)
        }
    }

    override fun onPause() {
        // Passing null removes every pending callback and message on this handler, so the launch
        // cannot run while the fragment is paused.
        handler?.removeCallbacksAndMessages(null)
        super.onPause()
    }

    class HomeLaunchRunnable(
        private val viewModel: FlagViewModel,
        private val fragment: SplashFragment
    ) : Runnable {
        override fun run() {
            // If the fragment is no longer attached, activity is null and the whole transaction is
            // skipped, yet the flag below is still set.
            fragment
                .activity
                ?.also { activity ->
                    activity
                        .supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.main_fragment, HomeFragment(), "HomeFragment")
                        .add(R.id.player_container, NowPlayingFragment(), "PlayerFragment")
                        .commit()
                    // The panel and store checks run only when the host is MainActivity; the
                    // fragment swap above happens for any host.
                    if (activity is MainActivity) {
                        // Enable sliding player panel

                        activity.findViewById<SlidingUpPanelLayout>(R.id.sliding_layout).apply {
                            // The height comes from a dimension resource converted to pixels, so
                            // it follows screen density.
                            panelHeight =
                                activity.resources.getDimensionPixelSize(R.dimen.sliding_panel_height)
                        }

                        val remoteConfig = FirebaseRemoteConfig.getInstance()
                        // Defaults are set before fetchAndActivate, so the config has values even
                        // if the fetch fails.
                        remoteConfig.setDefaults(R.xml.remote_config_defaults)

                        val appPackage = AppPrefs.getInstance().get("app_package", String::class.java)
                        val isRemoved: Boolean = AppPrefs.getInstance().get("app_removed", Boolean::class.java)

                        val disableMessage = ""

                        // When the stored removal flag is set, only the update dialog is shown and
                        // no remote fetch starts.
                        if (isRemoved) {
                            StoreDialogs.showUpdateDialog(activity, true, appPackage)

                        } else {
                            // Written before the fetch starts, so the flag is already stored when
                            // RemoteConfigUpdater runs on completion.
                            AppPrefs.getInstance().put("PREF_REVIEWING", true)

                            // The listener is bound to the activity, so it is dropped once that
                            // activity stops.
                            remoteConfig.fetchAndActivate().addOnCompleteListener(
                                activity,
                                RemoteConfigUpdater(activity, appPackage, remoteConfig, disableMessage, "com.selnerio.app.musicdownloader")
                            )
                        }
                    }
                }

            // Set even when no activity was attached, so a later resume does not post the launch
            // again.
            viewModel.flag = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set background
        val mainContainer = requireView().findViewById<ConstraintLayout>(R.id.main_container)
        mainContainer.background = createRadialBackground()

        splashViewModel = ViewModelProviders.of(this).get(FlagViewModel::class.java)
        // Created on the main thread, so this Handler posts to the main looper and the runnable's
        // fragment transaction runs on the UI thread.
        handler = Handler()

        AdManager.loadFirstAd()
    }
}
