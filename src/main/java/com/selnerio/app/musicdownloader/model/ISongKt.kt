@file:JvmName("ISongKt")

package com.selnerio.app.musicdownloader.model

const val HTTP = "http"

/**
 * The online URL is left empty so the song plays from the local path.
 */
fun ISong.getOfflineSong(path: String): Song {
    return Song(this.getSongId(), this.getSongTitle(), this.getSongArtist(), this.getSongThumbUrl(),
            "", path, this.getSongDuration())
}

fun ISong.toSong() : Song {
    return Song(this.getSongId(), this.getSongTitle(), this.getSongArtist(), this.getSongThumbUrl(),
                this.getSongOnlineUrl(), this.getSongOfflineUrl(), this.getSongDuration())
}
