/*
 * Groups one playlist-song link with playlist and song lists; not Serializable.
 */
package com.selnerio.app.musicdownloader.model

class PlaylistDetailSongs  {
    lateinit var playlistDetail: PlaylistDetail
    var playlists: List<Playlist> = arrayListOf()
    var songs: List<Song> = arrayListOf()
}
