/*
 * Adapts a fourth-API song record to ISong. Name, image, artist_name and audio fill the title,
 * thumbnail, artist and online URL. audiodownload is the download URL, the offline path is empty,
 * and duration is set separately from the constructor.
 */
package com.selnerio.app.musicdownloader.model

/**
 * Song of fourth play API
 */
class FourthSong @JvmOverloads constructor( val id: Int = 0, val name: String = "",
                                            val image: String = "",
                                            val artist_name: String = "",
                                            val audio: String = "",
                                            val audiodownload: String = "") : ISong() {

    /**
     * Not a constructor value and defaults to 0, so getSongDuration returns 0 until a caller sets
     * it.
     */
    var duration: Int = 0

    override fun getSongTitle(): String {
        return name
    }

    override fun getSongArtist(): String {
        return artist_name
    }

    override fun getSongThumbUrl(): String {
        return image
    }

    override fun getSongOnlineUrl(): String {
        return audio
    }

    override fun getSongOfflineUrl(): String {
        return ""
    }

    override fun getSongDownloadUrl(): String {
        // This value alone decides downloadAvailable, because audio is never consulted for
        // downloads.
        return audiodownload
    }

    override fun getSongId(): Int {
        return id
    }

    override fun getSongDuration(): Int {
        return duration * 1000
    }
}
