/*
 * Adapts a first-API song parsed by Gson to ISong. The JSON key owner_id fills ownerId, and the
 * album supplies the thumbnail. The stream and download URLs are not part of the parsed data and
 * must be assigned afterwards.
 */
package com.selnerio.app.musicdownloader.model

import com.google.gson.annotations.SerializedName

/**
 * Song of first play API
 */
data class FirstSong @JvmOverloads constructor(val id: Int = 0,
                                               @SerializedName("owner_id") val ownerId: Int = 0,
                                               val title: String = "",
                                               val artist: String = "",
                                               val duration: Int = 0,
                                               val album: Album? = null) : ISong() {

    /**
     * Transient fields are skipped by Gson and Java serialization, so both URLs start empty after
     * parsing or deserializing and must be set again.
     */
    @Transient
    var streamUrl: String = ""
    @Transient
    var downloadUrl: String = ""

    override fun getSongTitle(): String {
        return title
    }

    override fun getSongArtist(): String {
        return artist
    }

    override fun getSongThumbUrl(): String {
        // Album.getThumb never returns null, so only a missing album or a null photo_135 leads to
        // the empty string.
        return if (album != null && album.getThumb().photo_135 != null) album.getThumb().photo_135!! else ""
    }

    override fun getSongOnlineUrl(): String {
        return streamUrl
    }

    override fun getSongOfflineUrl(): String {
        return ""
    }

    override fun getSongDownloadUrl(): String {
        return downloadUrl
    }

    override fun getSongId(): Int {
        return id
    }

    override fun getSongDuration(): Int {
        // For example, a duration of 180 becomes 180000.
        return duration * 1000
    }
}
