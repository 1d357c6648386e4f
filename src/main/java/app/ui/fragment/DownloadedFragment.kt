/*
 * Shows the downloaded songs screen, a layout with a radial background, a padded toolbar and a
 * list of offline songs. Once the view exists it takes the activity's shared view models, gives
 * the list an OfflineSongAdapter, and feeds that adapter every list emitted by the playlist
 * model's playlistSongs through ListObserver. The toolbar's navigation button pops the activity
 * back stack through NavigationClickListener. Nothing is set up when the fragment has no host
 * activity.
 */
package app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.OfflineSongAdapter
import app.playback.viewmodel.MainActivityViewModel
import app.playback.viewmodel.PlaylistViewModel
import app.ui.helpers.createRadialBackground
import app.util.ToolbarStyler
import app.viewmodel.provider.ViewModelRegistry
import com.selnerio.app.musicdownloader.R
import com.selnerio.app.musicdownloader.model.ISong

class DownloadedFragment : Fragment() {

  lateinit var mainActivityViewModel: MainActivityViewModel
  lateinit var downloadedFragmentViewModel: PlaylistViewModel

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_downloaded, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    activity?.let { hostActivity ->

      requireView().findViewById<ConstraintLayout>(R.id.main_container).apply {
        background = createRadialBackground()
      }

      requireView().findViewById<Toolbar>(R.id.toolbar).apply {
        ToolbarStyler.addStatusBarPadding(this)
      }

      mainActivityViewModel = ViewModelRegistry.getActivityViewModel(hostActivity)
      // The playlist model is fetched through getPlaylistViewModel, so it is shared with the host
      // activity rather than owned by this fragment.
      downloadedFragmentViewModel = ViewModelRegistry.getPlaylistViewModel(hostActivity)

      requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
          // setHasFixedSize tells the list that its own size does not change with the adapter
          // content, so item updates do not relayout it.
          layoutManager = LinearLayoutManager(requireContext())
          setHasFixedSize(true)
          // The adapter gets the activity view model, and its errorView is set before the observer
          // is added, because LiveData hands an already held list to a new observer straight away.
          adapter = OfflineSongAdapter(mainActivityViewModel).apply {
          errorView = requireView().findViewById(R.id.error_view)
        // Observing with viewLifecycleOwner stops updates when the view is destroyed. Each new
        // view registers a fresh observer for its own adapter, so an earlier observer never
        // reaches a discarded adapter.
        downloadedFragmentViewModel.playlistSongs.observe(viewLifecycleOwner, ListObserver(this))
      }
      }

      requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(
        NavigationClickListener(hostActivity)
      )
    }
  }

  /**
   * Each emitted list of songs is copied into a mutable list before it reaches the adapter, so the
   * adapter never holds the emitted list itself.
   */
  class ListObserver(private val songAdapter: OfflineSongAdapter) : Observer<List<ISong>> {
    override fun onChanged(list: List<ISong>) {
      songAdapter.updateSongs(list.toMutableList())
    }
  }

  /**
   * Navigation taps pop the host activity's back stack.
   */
  class NavigationClickListener(private val activity: FragmentActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
      activity.supportFragmentManager.popBackStack()
    }
  }
}
