/*
 * Defines the common accessor set that each API song class implements. Extension functions convert
 * any of them into a Song entity, either for streaming or with a local file path. Read-only
 * extension properties expose the same accessors in property form.
 */
package com.selnerio.app.musicdownloader.model

abstract class ISong {
    abstract fun getSongTitle(): String
    abstract fun getSongArtist(): String
    abstract fun getSongThumbUrl(): String
    abstract fun getSongOnlineUrl(): String
    abstract fun getSongOfflineUrl(): String
    abstract fun getSongDownloadUrl(): String
    abstract fun getSongId(): Int
    abstract fun getSongDuration(): Int

    fun downloadAvailable(): Boolean {
        // A plain prefix test on "http", so https URLs also pass and an empty URL fails.
        return getSongDownloadUrl().startsWith(HTTP)
    }

    /**
     * Equality stays reference identity, and the hash depends only on the runtime class. All
     * instances of one class share a hash, which still agrees with identity equality.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return this.javaClass.hashCode()
    }


}

const val HTTP = "http"

/**
 * The given path becomes the offline URL and the online URL is left blank, so the resulting Song
 * points only at the local file.
 */
fun ISong.getOfflineSong(path: String): Song {
    return Song(this.getSongId(), this.getSongTitle(), this.getSongArtist(), this.getSongThumbUrl(),
            "", path, this.getSongDuration())
}

/**
 * Copies the source's online and offline URLs unchanged. For the API classes here the offline URL
 * is always empty.
 */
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
