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

val ISong.songId: Int get() = getSongId()
val ISong.songTitle: String get() = getSongTitle()
val ISong.songArtist: String get() = getSongArtist()
val ISong.songThumbUrl: String get() = getSongThumbUrl()
val ISong.songDuration: Int get() = getSongDuration()
val ISong.songDownloadUrl: String get() = getSongDownloadUrl()
val ISong.songOnlineUrl: String get() = getSongOnlineUrl()
