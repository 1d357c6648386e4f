/*
 * Builds a song from one parsed HTML element: the constructor pulls title, artist, link and
 * thumbnail out of it and gives it a random id.
 */
package com.selnerio.app.musicdownloader.model

import org.jsoup.nodes.Element
import kotlin.random.Random

class SixthSong(songElement:Element):ISong() {
    var length=0
    var title=""
    var artist=""
    var thumb=""
    var streamUrl=""
    var id=getRandomId()
    init {
        // Each lookup takes get(0), so a missing class, a tag or img throws during construction.
        title=songElement.getElementsByClass("title_song").get(0).text()

        artist=songElement.getElementsByClass("singer_song").get(0).text()
        val link=songElement.getElementsByTag("a").get(0)
        streamUrl=link.attr("href")

        thumb=link.getElementsByTag("img").get(0).attr("data-src");
        if(thumb.contains("song/None")) thumb=""

    }
    // Nine random digits joined into a single number
    private fun getRandomId():Int{
        // Digits run 1 to 8, so the result has no leading zero and stays within Int range.
        val digits=IntArray(9){ Random.nextInt(1, 9) }
        return digits.joinToString("").toInt()
    }
    override fun getSongArtist(): String {
        return artist
    }

    override fun getSongDownloadUrl(): String {
        return streamUrl
    }

    override fun getSongDuration(): Int {
     // Scales length by 1000, e.g. 215 gives 215000.
     return length*1000
    }

    override fun getSongId(): Int {
        return id
    }

    override fun getSongOfflineUrl(): String {
        return ""
    }

    override fun getSongOnlineUrl(): String {
        return streamUrl
    }

    override fun getSongThumbUrl(): String {
        return thumb
    }

    override fun getSongTitle(): String {
        return title
    }
}
