package com.selnerio.app.musicdownloader.model

import androidx.recyclerview.widget.DiffUtil

class SongDiffCallback : DiffUtil.ItemCallback<ISong>() {

    /**
     * Relies on ids being stable across list updates.
     */
    override fun areItemsTheSame(oldItem: ISong, newItem: ISong): Boolean {
        // 判断两个 Song 是否是同一个 item，一般用唯一ID比较
        return oldItem.getSongId() == newItem.getSongId()
    }

    override fun areContentsTheSame(oldItem: ISong, newItem: ISong): Boolean {
        // 判断两个 Song 内容是否相同，如果 Song 是 data class 可以直接比较
        return oldItem == newItem
    }
}
