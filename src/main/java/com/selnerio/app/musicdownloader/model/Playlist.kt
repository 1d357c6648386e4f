/*
 * Room entity for the playlists table, used for both user playlists and the system Queue and
 * Downloaded lists. createdAt defaults to the construction time, and the id is generated on
 * insert.
 */
package com.selnerio.app.musicdownloader.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "playlists")
data class Playlist @JvmOverloads constructor(val name: String,
                                              val isSystem: Boolean = false,
                                              val isQueue: Boolean = false,
                                              val albumId: Int = 0,
                                              val createdAt: Long = System.currentTimeMillis()) : Serializable {

    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
}
