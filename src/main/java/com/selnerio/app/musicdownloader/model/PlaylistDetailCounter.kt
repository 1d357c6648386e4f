/*
 * Pairs one playlist with its song links; assign playlist before reading it.
 */
package com.selnerio.app.musicdownloader.model

import java.io.Serializable

class PlaylistDetailCounter:Serializable {
    lateinit var playlist: Playlist
    var playlistDetail: List<PlaylistDetail> = arrayListOf()
}
