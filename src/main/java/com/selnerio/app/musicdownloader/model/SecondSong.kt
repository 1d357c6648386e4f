/*
 * Adapts flat, snake-case fields to the ISong interface: both download and online URL come from
 * listen_file, the offline URL is always empty, and the thumbnail is album_logo.
 */
package com.selnerio.app.musicdownloader.model

class SecondSong(
    val song_id:Int=0,
    val song_name:String="",
    val album_logo:String="",
    val artist_name:String="",
    val listen_file:String=""
): ISong() {
    /**
     * Not a constructor parameter, so it stays 0 until assigned after construction.
     */
    var duration:Int=0

    override fun getSongArtist(): String {
        return artist_name;
    }

    override fun getSongDownloadUrl(): String {
        return listen_file;
    }

    override fun getSongDuration(): Int {
        return duration;
    }

    override fun getSongId(): Int {
        return song_id
    }

    override fun getSongOfflineUrl(): String {
        return ""
    }

    override fun getSongOnlineUrl(): String {
        return listen_file
    }

    override fun getSongThumbUrl(): String {
        return album_logo
    }

    override fun getSongTitle(): String {
        return song_name
    }
}
