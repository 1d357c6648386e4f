/*
 * Room DAO for playlists, songs and the detail rows linking them. Inserts return a Long, deletes
 * work by playlist id or song id, getPlaylistSongs returns LiveData and getAllOffline returns a
 * raw Cursor.
 */
package app.playlist.dao

import android.database.Cursor
import androidx.lifecycle.LiveData
import androidx.room.Dao
import com.selnerio.app.musicdownloader.model.Playlist
import com.selnerio.app.musicdownloader.model.PlaylistDetail
import com.selnerio.app.musicdownloader.model.PlaylistDetailSongs
import com.selnerio.app.musicdownloader.model.Song

@Dao
interface SongDao {
    fun insertPlaylist(playlist: Playlist): Long

    fun getPlaylistSongs(playlistId: Long): LiveData<List<PlaylistDetailSongs>>

    fun insertSong(song: Song): Long

    fun updateSong(song: Song)

    fun insertPlaylistDetail(playlistDetail: PlaylistDetail): Long

    fun deleteDetailsByPlaylistId(playlistId: Long)

    fun deletePlaylistDetail(playlistId: Long, songId: Int)

    fun deleteSongById(songId: Int)

    /**
     * DownloadManager calls this after each completed download, with the offline copy of the song.
     */
    fun addPlaylistSongSimple(playlistId: Long, song: Song)

    /**
     * The playlist's songs with the columns of `songs`, oldest first.
     */
    fun getAllOffline(playlistId: Long): Cursor
}
