/*
 * Supplies CursorLiveData with a MediaStore query for external audio, newest first by DATE_ADDED,
 * reading nine columns. The base class runs the query, turns each row into a Song and posts the
 * list. The base class launches its reading coroutines in viewModelScope.
 */
package app.playlist.dao

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import com.selnerio.app.musicdownloader.model.Song
import kotlinx.coroutines.CoroutineScope

class SongsLiveData(context: Context, val viewModelScope: CoroutineScope) : CursorLiveData<List<Song>>(context) {
    override val contentUri: Uri
        get() = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    override val sortOrder: String
        get() = MediaStore.Audio.Media.DATE_ADDED + " DESC"
    override val projection: Array<String>
        get() = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED)
    /**
     * Keeps only rows flagged as music with a positive size; e.g. a zero-byte file or a ringtone
     * with IS_MUSIC 0 is skipped.
     */
    override val selection: String
        get() = MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.SIZE + " > 0"
}
