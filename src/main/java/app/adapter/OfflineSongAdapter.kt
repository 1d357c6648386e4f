/*
 * Lists offline songs in a RecyclerView. Each row is inflated from ItemSongOfflineBinding, then
 * bound to the song at its position and a SongClickListener for that song. Clicks come back
 * through that listener, which uses this adapter's view model and the full songs list kept by
 * SongListAdapter to start playback or delete.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.databinding.ItemSongOfflineBinding
import app.playback.viewmodel.MainActivityViewModel
import com.selnerio.app.musicdownloader.model.ISong
import com.selnerio.app.musicdownloader.model.SongDiffCallback

class OfflineSongAdapter(val mainActivityViewModel: MainActivityViewModel
) : SongListAdapter<ISong, OfflineSongAdapter.SongViewHolder>(SongDiffCallback()) {

    class SongViewHolder(val binding: ItemSongOfflineBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onBindViewHolder(holder: SongViewHolder, position: Int) {
        val song = getItem(position)
        holder.apply {
            bind(createOnClickListener(position), song)
        }
    }

    /**
     * Made fresh on every bind, so a recycled row never keeps the listener of the song it showed
     * before.
     */
    private fun createOnClickListener(position: Int): View.OnClickListener {
        return SongClickListener(this, getItem(position))
    }

    private fun SongViewHolder.bind(listener: View.OnClickListener, item: ISong) {
        binding.apply {
            clickListener = listener
            song = item
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SongViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemSongOfflineBinding.inflate(inflater, parent, false)
        return SongViewHolder(binding)
    }

}
