/*
 * Maps one search result onto ISong: title, artist and id pass through, the cover link is the
 * application's image base followed by albummid and ".png", and interval, taken as seconds,
 * becomes milliseconds (5 gives 5000).
 */
package com.selnerio.app.musicdownloader.model

import com.selnerio.app.musicdownloader.App

/**
 * Song of the third server's search; its link comes from the server's song-info answer for
 * songmid.
 */
class ThirdSong(
    val songid: Int = 0,
    val songmid: String = "",
    val title: String = "",
    val artist: String = "",
    val albummid: String = "",
    val interval: Int = 0
) : ISong() {
    /**
     * Empty until a caller sets it; it serves as both the online and the download link.
     */
    var streamUrl: String = ""

    override fun getSongTitle(): String = title

    override fun getSongArtist(): String = artist

    override fun getSongThumbUrl(): String = App.application().getThirdServerImageUrl() + albummid + ".png"

    override fun getSongOnlineUrl(): String = streamUrl

    override fun getSongOfflineUrl(): String = ""

    override fun getSongDownloadUrl(): String = streamUrl

    override fun getSongId(): Int = songid

    override fun getSongDuration(): Int = interval * 1000
}
