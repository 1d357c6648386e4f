package app.playlist.dao

import androidx.room.Dao
import com.selnerio.app.musicdownloader.model.Song

@Dao
interface SongDao {
    /**
     * The playlist id is passed in by the caller; the DAO does not pick a default.
     */
    fun addPlaylistSongSimple(playlistId: Long, song: Song)
}
