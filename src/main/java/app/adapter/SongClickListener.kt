/*
 * Handles taps on an offline song row. The delete button opens SongListAdapter's confirmation
 * dialog. Any other view saves the song's id as pending and passes the adapter's whole list to
 * addSongsToQueue.
 */
package app.adapter

import android.view.View
import com.selnerio.app.musicdownloader.R
import com.selnerio.app.musicdownloader.model.ISong
import com.selnerio.app.musicdownloader.model.Song
import com.selnerio.app.musicdownloader.model.toSong
import app.util.AppPrefs
import com.selnerio.app.musicdownloader.model.songId

class SongClickListener(private val adapter: OfflineSongAdapter, private val song: ISong) : View.OnClickListener {
    override fun onClick(v: View) {
        if (v.id == R.id.btn_delete) {
            adapter.showDeleteDialog(v.context,song,adapter.mainActivityViewModel)
        } else {
            AppPrefs.getInstance()
                .put("PREF_PENDING_MEDIA_ID", song.songId.toString())
            val songs=ArrayList<Song>()
            adapter.songs.forEach {
                songs.add(it.toSong())
            }
            // Offline songs give empty strings for the songmid and online URL arguments.
            adapter.mainActivityViewModel.addSongsToQueue(songs,"","")
        }
    }
}
