/*
 * Lists the play queue in a RecyclerView and marks the row whose song id equals currentMediaId.
 * Each row is bound with a QueueClickListener for its song, and that listener uses this adapter's
 * view model and full songs list. indexOfMediaId lets callers find which position holds a given
 * id.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ItemQueueBinding
import app.playback.viewmodel.MainActivityViewModel
import com.selnerio.app.musicdownloader.model.ISong
import com.selnerio.app.musicdownloader.model.SongDiffCallback
import com.selnerio.app.musicdownloader.model.songId

/**
 * 1.显示歌曲列表
 * 2.显示正在播放的歌曲
 * 3.播放歌曲
 */
class QueueAdapter(
    val mainActivityViewModel: MainActivityViewModel
) : SongListAdapter<ISong, QueueAdapter.QueueViewHolder>(SongDiffCallback()) {

    class QueueViewHolder(val binding: ItemQueueBinding) : RecyclerView.ViewHolder(binding.root)
    /**
     * The playing media id, read at creation and moved by QueueFragment when another song plays;
     * an empty string matches no song.
     */
    var currentMediaId: String = mainActivityViewModel.getPlayingMediaId() ?: ""

    /**
     * Scans songs, the copy kept by updateSongs, and compares each songId as a string. The first
     * match wins, and -1 means no match, as happens for the empty id.
     */
    fun indexOfMediaId(mediaId: String): Int {
        songs.forEachIndexed { index, song ->
            if (song.songId.toString() == mediaId) {
                return index
            }
        }
        return -1
    }

    override fun onBindViewHolder(holder: QueueViewHolder, position: Int) {
        val song = getItem(position)
        holder.apply {
            bind(createOnClickListener(position), song)
        }
    }

    private fun createOnClickListener(position: Int): View.OnClickListener {
        return QueueClickListener(this, getItem(position))
    }

    private fun QueueViewHolder.bind(listener: View.OnClickListener, item: ISong) {
        binding.apply {
            clickListener = listener
            song = item
            // The flag is computed only at bind time, so after currentMediaId changes, rows
            // already on screen show the old state until they are rebound.
            val isPlaying = currentMediaId == item.songId.toString()
            isCurrent = isPlaying
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QueueViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemQueueBinding.inflate(inflater, parent, false)
        return QueueViewHolder(binding)
    }


}
