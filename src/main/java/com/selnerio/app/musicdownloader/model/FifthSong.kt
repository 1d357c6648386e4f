/*
 * Adapts a fifth-API song record to ISong. Id and title map straight across, and high_quality_url
 * serves as both the online and the download URL. The artist is fixed to "Unknown", the thumbnail
 * and offline path are empty, and length is scaled by 1000.
 */
package com.selnerio.app.musicdownloader.model

/**
 * Song of fifth play API
 */
class FifthSong @JvmOverloads constructor( val id: Int = 0, val title: String = "",
                                            val high_quality_url: String = "",
                                            val length: Int = 0) : ISong() {

    override fun getSongTitle(): String {
        return title
    }

    override fun getSongArtist(): String {
        return "Unknown"
    }

    override fun getSongThumbUrl(): String {
        return ""
    }

    override fun getSongOnlineUrl(): String {
        return high_quality_url
    }

    override fun getSongOfflineUrl(): String {
        return ""
    }

    /**
     * Because this is the same URL as the online one, downloadAvailable is true whenever that URL
     * starts with "http".
     */
    override fun getSongDownloadUrl(): String {
        return high_quality_url
    }

    override fun getSongId(): Int {
        return id
    }

    override fun getSongDuration(): Int {
        // For example, a length of 215 gives 215000.
        return length * 1000
    }
}
