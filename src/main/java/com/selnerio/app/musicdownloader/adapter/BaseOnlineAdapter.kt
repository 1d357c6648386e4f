/*
 * Binds ISong items to data-bound item_song rows for BaseQuickAdapter. getItemView inflates an
 * ItemSongBinding and stores it as a tag on the row's root. SongViewHolder.binding reads that tag
 * back, so a holder reaches its binding without another lookup. setNewData also shows or hides an
 * optional empty-state view.
 */
package com.selnerio.app.musicdownloader.adapter

import app.databinding.ItemSongBinding
import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.selnerio.app.musicdownloader.R
import com.selnerio.app.musicdownloader.model.ISong
import com.selnerio.app.musicdownloader.view.ErrorView

class BaseOnlineAdapter : BaseQuickAdapter<ISong, BaseOnlineAdapter.SongViewHolder>(R.layout.item_song) {

    @JvmField
    var emptyView: ErrorView? = null

    override fun getItemView(layoutResId: Int, parent: ViewGroup): View {
        val binding = ItemSongBinding.inflate(mLayoutInflater, parent, false)
        if (binding != null) {
            return binding.root.apply {
                setTag(R.id.BaseQuickAdapter_databinding_support, binding)
            }
        }
        return super.getItemView(layoutResId, parent)
    }

    override fun convert(holder: SongViewHolder, item: ISong?) {
        holder.binding.song = item
        holder.addOnClickListener(R.id.btn_download, R.id.item_container)
        // Both clickable children carry the song under TAG_SONG, so a child-click handler can read
        // the item from the clicked view.
        holder.setTag(R.id.btn_download, R.id.TAG_SONG, item)
        holder.setTag(R.id.item_container, R.id.TAG_SONG, item)
    }

    override fun setNewData(data: List<ISong?>?) {
        super.setNewData(data)
        // A null list and an empty list both show the empty view. The view is assigned from
        // outside and may be absent, in which case nothing is shown.
        if (data.isNullOrEmpty()) {
            emptyView?.show()
        } else {
            emptyView?.hide()
        }
    }

    inner class SongViewHolder(view: View) : BaseViewHolder(view) {
        val binding: ItemSongBinding
            get() = itemView.getTag(R.id.BaseQuickAdapter_databinding_support) as ItemSongBinding
    }
}
