/*
 * Links a song id to a playlist id with a creation timestamp.
 */
package com.selnerio.app.musicdownloader.model

import java.io.Serializable

data class PlaylistDetail(
    val playlistId: Long,
    val songId:Int,
    val createdAt: Long=System.currentTimeMillis()
) : Serializable
