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

    /**
     * True for both http and https URLs since both start with "http"; an empty URL gives false.
     */
    fun downloadAvailable(): Boolean {
        return getSongDownloadUrl().startsWith(HTTP)
    }

    /**
     * Equality is identity; hashCode is the class hash, so all songs of one class share a bucket.
     */
    override fun equals(other: Any?): Boolean {
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return this.javaClass.hashCode()
    }


}
