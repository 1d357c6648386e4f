/*
 * Holds one track and implements ISong over it, with both online accessors returning onlinePath.
 * Instances come from plain arguments or from a Cursor, whose column layout depends on the TYPE_
 * constants. Equality compares all seven fields, so changing the mutable onlinePath changes
 * equality.
 */
package com.selnerio.app.musicdownloader.model

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import java.io.Serializable

data class Song(
    val id: Int,
    val title: String = "",
    val artist: String = "",
    val thumb: String = "",
    var onlinePath: String = "",
    val offlinePath: String = "",
    val duration: Int = 0  // 时长（毫秒）
) : ISong(), Serializable {

    companion object{
        const val TYPE_STORAGE = 0
        const val TYPE_DATABASE = 1
    }

    constructor(cursor: Cursor, type: Int = Song.TYPE_STORAGE): this(
        cursor.getInt(0),
        cursor.getString(1),
        cursor.getString(2),
        if (type == TYPE_STORAGE) ContentUris.withAppendedId(
            Uri.parse("content://media/external/audio/albumart"),
            cursor.getInt(6).toLong()
        ).toString()
        else cursor.getString(3),
        if (type == TYPE_STORAGE) "" else cursor.getString(4),
        if (type == TYPE_STORAGE) cursor.getString(3) else cursor.getString(5),
        if (type == TYPE_STORAGE) cursor.getInt(5) else cursor.getInt(6)
    )
    override fun getSongArtist(): String {
        return artist
    }

    override fun getSongDownloadUrl(): String {
        return onlinePath
    }

    override fun getSongDuration(): Int {
        return duration
    }

    override fun getSongId(): Int {
        return id
    }

    override fun getSongOfflineUrl(): String {
        return offlinePath
    }

    override fun getSongOnlineUrl(): String {
        return onlinePath
    }

    override fun getSongThumbUrl(): String {
        return thumb
    }

    override fun getSongTitle(): String {
        return title
    }

    override fun equals(other: Any?): Boolean {
        if (other is Song) {
            return this.id == other.id &&
                    this.title == other.title &&
                    this.artist == other.artist &&
                    this.thumb == other.thumb &&
                    this.onlinePath == other.onlinePath &&
                    this.offlinePath == other.offlinePath &&
                    this.duration == other.duration
        }
        // Non-Song values fall through to the inherited equals.
        return super.equals(other)
    }

}
