/*
 * Shows the playback queue in a bottom sheet, listing the songs held by a QueueViewModel and
 * marking the one now playing. When the view is created it builds that view model over the
 * playlist DAO and the media session connection to MusicService, puts a QueueAdapter into the list
 * and subscribes two observers. One observer replaces the adapter's songs on each queue change,
 * and the other moves the now-playing mark by comparing media IDs. The adapter's currentMediaId is
 * the state that the adapter and the metadata observer share.
 */
package app.ui.fragment

import android.content.ComponentName
import android.os.Bundle
import android.support.v4.media.MediaMetadataCompat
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
import app.adapter.QueueAdapter
import app.media.session.MediaSessionConnection
import app.playback.viewmodel.MainActivityViewModel
import app.playback.viewmodel.QueueViewModel
import app.ui.helpers.createRadialBackground
import app.viewmodel.provider.ViewModelRegistry
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.R
import com.selnerio.app.musicdownloader.database.AppDatabase
import com.selnerio.app.musicdownloader.media.MusicService
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.selnerio.app.musicdownloader.model.ISong

class QueueFragment : BottomSheetDialogFragment() {

    private lateinit var queueFragmentViewModel: QueueViewModel
    private lateinit var mainActivityViewModel: MainActivityViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_queue, container, false)
    }

    /**
     * Nothing is set up when the fragment has no activity; inside run, this refers to that
     * activity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity ?: return).run {
            requireView().findViewById<ConstraintLayout>(R.id.main_container).apply {
                background = createRadialBackground()
            }

            mainActivityViewModel = ViewModelRegistry.getActivityViewModel(this)

            val songDao = AppDatabase.getInstance(App.application().applicationContext).playlistDao()
            val application = App.application()
            val appContext = App.application().applicationContext
            val mediaSessionConnection = MediaSessionConnection.getInstance(
                appContext,
                ComponentName(appContext, MusicService::class.java)
            )
            // A factory is needed because QueueViewModel takes the application, the DAO and the
            // session connection as constructor arguments.
            val factory = QueueViewModel.Factory(application, songDao, mediaSessionConnection)
            // The provider is given the activity, so the QueueViewModel is scoped to the activity
            // and outlives this fragment's view.
            queueFragmentViewModel = ViewModelProviders.of(this, factory).get(QueueViewModel::class.java)

            requireView().findViewById<RecyclerView>(R.id.recycler_view).run {
                layoutManager = LinearLayoutManager(this@QueueFragment.context)
                // Declares that changes to the adapter's content do not change the RecyclerView's
                // own size.
                setHasFixedSize(true)
            }

            val queueAdapter = QueueAdapter(mainActivityViewModel)
            requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
                adapter = queueAdapter
            }

            // Both observers use the fragment as lifecycle owner, so they get updates only while
            // it is started and are removed when it is destroyed.
            queueFragmentViewModel.queue.observe(this@QueueFragment, QueueListObserver(queueAdapter))
            queueFragmentViewModel.nowPlayingMetadata.observe(this@QueueFragment, MetadataObserver(queueAdapter))

            requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener(BackClickListener(this))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private class QueueListObserver(private val adapter: QueueAdapter) : Observer<List<ISong>> {
        override fun onChanged(songs: List<ISong>?) {
            // The list is copied into a mutable list before the adapter receives it.
            adapter.updateSongs(songs!!.toMutableList())
        }
    }

    private class MetadataObserver(
        private val adapter: QueueAdapter
    ) : Observer<MediaMetadataCompat?> {
        override fun onChanged(metadata: MediaMetadataCompat?) {
            metadata?.let {
                // A missing title key gives an empty title, so the update still goes ahead; only a
                // title key whose value is null stops it at title?.let.
                val title = if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_TITLE)) {
                    metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE)
                } else {
                    ""
                }
                title?.let {
                    // Without a media ID key the song ID becomes "0".
                    val songId: String = if (metadata.containsKey(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)) {
                        metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
                    } else {
                        "0"
                    }
                    // Rows are repainted only when the song really changes. For example, if the
                    // current ID sits at index 2 and the new one at index 5, rows 2 and 5 are both
                    // rebound, so the old row loses its mark and the new row gains it.
                    if (adapter.currentMediaId != songId) {
                        val oldIndex = adapter.indexOfMediaId(adapter.currentMediaId)
                        val newIndex = adapter.indexOfMediaId(songId)

                        // Both indexes must be found before this assignment, since afterwards
                        // currentMediaId already holds the new ID.
                        adapter.currentMediaId = songId

                        adapter.notifyItemChanged(oldIndex)
                        adapter.notifyItemChanged(newIndex)

                    }
                }
            }
        }
    }

    private class BackClickListener(
        private val activity: FragmentActivity
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Pops the fragment back stack of the activity passed in.
            activity.supportFragmentManager.popBackStack()
        }
    }
}
