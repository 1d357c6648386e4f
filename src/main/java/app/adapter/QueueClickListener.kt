/*
 * Handles taps on a queue row. The delete button removes that song from the queue. Any other view
 * saves the song's id as pending and hands the adapter's whole list to addSongsToQueue.
 */
package app.adapter

import android.view.View
import com.selnerio.app.musicdownloader.R
import com.selnerio.app.musicdownloader.model.ISong
import com.selnerio.app.musicdownloader.model.SixthSong
import com.selnerio.app.musicdownloader.model.Song
import com.selnerio.app.musicdownloader.model.ThirdSong
import com.selnerio.app.musicdownloader.model.toSong
import app.util.AppPrefs
import com.selnerio.app.musicdownloader.model.songId
import com.selnerio.app.musicdownloader.model.songOnlineUrl

class QueueClickListener(private val adapter: QueueAdapter, private val song: ISong) : View.OnClickListener {
    override fun onClick(v: View) {

        // songmid is set only for ThirdSong and songOnlineUrl only for SixthSong, so every other
        // song type passes empty strings.
        val songmid = if (song is ThirdSong) song.songmid else ""
        var songOnlineUrl = ""
        if (song is SixthSong) {
            songOnlineUrl = song.songOnlineUrl
        }
        if (v.id == R.id.btn_delete) {
            adapter.mainActivityViewModel.removeSongFromQueue(song)
        } else {
            AppPrefs.getInstance()
                .put("PREF_PENDING_MEDIA_ID", song.songId.toString())
            // Every song in the adapter is converted with toSong, not just the tapped one.
            val songs=ArrayList<Song>()
            adapter.songs.forEach {
                songs.add(it.toSong())
            }
            adapter.mainActivityViewModel.addSongsToQueue(songs,songmid, songOnlineUrl)
        }
    }
}
