/*
 * Shows the songs found on the device in a vertical list. When the view is created it styles the
 * background and toolbar, takes an activity-scoped view model for the adapter and a
 * fragment-scoped one for the song list, and passes every change of that list to the adapter
 * through SongsObserver. The toolbar's back arrow pops the back stack. When storage permission is
 * missing the fragment calls checkStoragePermission, and a later grant reruns the song query so
 * the observer receives the result.
 */
package app.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.OfflineSongAdapter
import com.selnerio.app.musicdownloader.model.ISong
import app.playback.viewmodel.MainActivityViewModel
import app.playback.viewmodel.MediaViewModel
import app.util.ToolbarStyler
import app.ui.helpers.createRadialBackground
import app.viewmodel.provider.ViewModelRegistry
import com.selnerio.app.musicdownloader.R
import com.selnerio.app.musicdownloader.view.ErrorView

class SongsFragment : BaseFragment() {

    /**
     * Fragment-scoped source of the song list, assigned in onViewCreated, so
     * onStoragePermissionGranted needs the view to have been created first.
     */
    private lateinit var songsFragmentViewModel: MediaViewModel
    /**
     * Handed to the adapter, so the adapter works with state shared by the whole activity rather
     * than only this screen.
     */
    private lateinit var mainActivityViewModel: MainActivityViewModel

    /**
     * Running the query again lists the songs once storage can be read.
     */
    override fun onStoragePermissionGranted() {
        songsFragmentViewModel.restartQuery()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_songs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without an attached activity nothing below runs, and neither view model is assigned.
        val activity = activity ?: return
        // Set background
        val mainContainer = requireView().findViewById<ConstraintLayout>(R.id.main_container)
        mainContainer.background = createRadialBackground()

        // Setup toolbar
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        ToolbarStyler.addStatusBarPadding(toolbar)

        mainActivityViewModel = ViewModelRegistry.getActivityViewModel(activity)
        // This view model is scoped to the fragment, so its song list lives only as long as this
        // screen.
        songsFragmentViewModel = ViewModelProviders.of(this).get(MediaViewModel::class.java)

        val layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).run {
            this.layoutManager = layoutManager
            // The list's own size does not depend on its items, which lets RecyclerView skip a
            // full layout pass when items change.
            setHasFixedSize(true)
        }

        val adapter = OfflineSongAdapter(mainActivityViewModel)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        adapter.errorView = requireView().findViewById<ErrorView>(R.id.error_view)

        // Tied to the view's lifecycle, so updates stop when the view is destroyed while the
        // fragment sits on the back stack, and a new observer is added when the view is recreated.
        songsFragmentViewModel.songs.observe(
            viewLifecycleOwner,
            SongsObserver(adapter)
        )

        // Back button
        requireView()
            .findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener(BackClickListener(activity))

        // Check storage permission
        if (!hasStoragePermission(activity)) {
            // The observer is already registered at this point, so songs loaded after a later
            // grant still reach the adapter.
            checkStoragePermission(activity)
        }
    }

    class SongsObserver(private val adapter: OfflineSongAdapter) : Observer<List<ISong>> {
        override fun onChanged(it: List<ISong>) {
            // The adapter gets a new mutable copy, not the list held by the LiveData.
            adapter.updateSongs(it.toMutableList())
        }
    }

    class BackClickListener(val activity: FragmentActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            // Leaves this screen by popping the activity's top back stack entry rather than
            // finishing the activity.
            activity.supportFragmentManager.popBackStack()
        }
    }
}
