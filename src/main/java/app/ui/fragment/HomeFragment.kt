/*
 * Builds the home screen. Three tappable areas open the search, downloaded and songs screens. Two
 * labels show song counts, one from a playlist view model obtained through ViewModelRegistry and
 * one from a media view model owned by this fragment. If storage permission is missing once the
 * view exists, the base-class permission flow starts, and a grant reruns the media query so the
 * songs count can refresh. When the host is MainActivity, a banner is loaded into the activity's
 * ad container and further ad calls follow.
 */
package app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import app.navigation.Navigator
import app.playback.viewmodel.PlaylistViewModel
import app.playback.viewmodel.MediaViewModel
import app.ui.helpers.createRadialBackground
import app.util.AdManager
import app.viewmodel.provider.ViewModelRegistry
import com.selnerio.app.musicdownloader.MainActivity
import com.selnerio.app.musicdownloader.R
import kotlinx.android.synthetic.main.fragment_home.*

class HomeFragment : BaseFragment() {
    lateinit var downloadedFragmentViewModel: PlaylistViewModel
    lateinit var songsFragmentViewModel: MediaViewModel

    // songsFragmentViewModel is assigned in onViewCreated before checkStoragePermission is called
    // there, so the lateinit is set by the time this hook runs on that path.
    override fun onStoragePermissionGranted() {
        songsFragmentViewModel.restartQuery()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The background is set before the activity null check, so it is applied even when the
        // method returns early.
        main_container.background = createRadialBackground()

        val activity = this.activity ?: return

        // Kind 0 opens search, 1 opens downloaded, and any other value opens songs.
        btn_search.setOnClickListener(NavigationClickListener(0, activity))

        downloaded_container.setOnClickListener(NavigationClickListener(1, activity))

        songs_container.setOnClickListener(NavigationClickListener(2, activity))

        downloadedFragmentViewModel = ViewModelRegistry.getPlaylistViewModel(activity)
        // Kind 0 sends the playlist count to tv_avatar_info. Observing with viewLifecycleOwner
        // stops updates once the view is destroyed.
        downloadedFragmentViewModel.playlistSongs.observe(viewLifecycleOwner, SongCountObserver(0, this))

        // This view model is scoped to this fragment through ViewModelProviders, unlike the
        // registry-provided playlist model.
        songsFragmentViewModel = ViewModelProviders.of(this).get(MediaViewModel::class.java)
        songsFragmentViewModel.songs.observe(viewLifecycleOwner, SongCountObserver(1, this))

        val hasStoragePermission = hasStoragePermission(activity)

        if (!hasStoragePermission) {
            checkStoragePermission(activity)
        }

        //Show ads
        if (activity is MainActivity) {
            // ad_container is looked up in the activity's view hierarchy, not in this fragment's
            // layout. The banner loads first, then the second ad is loaded and the first is shown.
            val adContainer = activity.findViewById<FrameLayout>(R.id.ad_container)
            AdManager.loadBanner(adContainer, "YOUR_PLACEMENT_ID")
            AdManager.loadSecondAd()
            AdManager.showFirstAd()
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }


    // Any kind other than 0 updates the songs label.
    class SongCountObserver(val kind: Int, private val fragment: HomeFragment) : androidx.lifecycle.Observer<List<*>> {
        override fun onChanged(songs: List<*>) {
            val songCount = songs.size
            if (kind == 0) {
                // getQuantityString both selects the plural form and formats the number in; for
                // example, 3 songs passes 3 twice, once to pick the form and once as the argument.
                fragment.tv_avatar_info.text = fragment.resources.getQuantityString(R.plurals.plurals_songs, songCount, songCount)
            } else {
                fragment.tv_avatar_songs_info.text = fragment.resources.getQuantityString(R.plurals.plurals_songs, songCount, songCount)
            }
        }
    }

    // Kind 0 maps to search, 1 to downloaded, and every other value to songs, so an unknown kind
    // still navigates somewhere.
    class NavigationClickListener(val kind: Int, private val activity: FragmentActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            if (kind == 0) {
                Navigator.showFragment(activity, SearchFragment())
            } else if (kind == 1) {
                Navigator.showFragment(activity, DownloadedFragment())
            } else {
                Navigator.showFragment(activity, SongsFragment())
            }
        }
    }


}
