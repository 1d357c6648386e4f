package app.playlist.dao

import android.content.AsyncQueryHandler
import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.database.Cursor
import android.net.Uri
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.selnerio.app.musicdownloader.model.Song
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class CursorLiveData<T>(
    protected val context: Context
) : MutableLiveData<T>() {
    private var queryHandler: AsyncQueryHandler? = null
    private var observer: ContentObserver? = null
    private var cursor: Cursor? = null
    // Reads run one at a time in the order the queries complete, so the newest list is posted
    // last and a cursor is closed only after its own read.
    private val reader = Dispatchers.Default.limitedParallelism(1)

    abstract val sortOrder: String
    abstract val projection: Array<String>
    abstract val selection: String
    abstract val contentUri: Uri

    /**
     * Does nothing while inactive, because the handler is null then.
     */
    fun restartQuery() {
        queryHandler?.startQuery(
            1, null, contentUri, projection, selection, null,
            sortOrder
        )
    }

    /**
     * Handler and observer are rebuilt on every activation and dropped in onInactive(), so none outlive an
     * active period.
     */
    override fun onActive() {
        Log.d("CursorLiveData", "onActive: startQuery + registerContentObserver")

        queryHandler = CursorQueryHandler<T>(context.contentResolver, this)

        // Passing the handler ties onChange delivery to the looper the handler was created on.
        observer = object : ContentObserver(queryHandler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                super.onChange(selfChange, uri)
                Log.d("CursorLiveData", "Observer onChange $selfChange")
                // Any change under the content URI, including descendants, reruns the whole query
                // rather than patching the list.
                queryHandler?.startQuery(
                    1, null, contentUri, projection, selection, null,
                    sortOrder
                )
            }
        }
        observer?.apply {
            context.contentResolver.registerContentObserver(
                contentUri, true, this
            )
        }

        restartQuery()
    }

    /**
     * Cancelling token 1 drops a pending query so its result can't store a cursor after this
     * cleanup has closed the last one.
     */
    override fun onInactive() {
        Log.d("CursorLiveData", "onInactive: cancelOperation + unregisterContentObserver + closeCursor")
        queryHandler?.cancelOperation(1)
        queryHandler = null
        observer?.apply {
            context.contentResolver.unregisterContentObserver(this)
        }
        observer = null
        cursor?.close()
        cursor = null
    }

    class CursorQueryHandler<T>(
        contentResolver: ContentResolver,
        private val data: CursorLiveData<T>
    ) : AsyncQueryHandler(contentResolver) {

        override fun onQueryComplete(token: Int, cookie: Any?, cursor: Cursor?) {
            super.onQueryComplete(token, cookie, cursor)
            Log.d("CursorLiveData", "onQueryComplete $token - cursor: ${cursor.let { it?.count }}")

            if (cursor != null) {
                // The old cursor is closed on the reader once its read is done, so at most one
                // cursor stays open per instance.
                val oldCursor = data.cursor
                data.cursor = cursor
                Log.d("CursorLiveData", "Change new value count: ${data.cursor?.count}")
                // Songs are read from the new cursor in the background and then posted
                val songsLiveData = data as SongsLiveData
                // The cursor is captured here so the background loop keeps reading the one from
                // this query even if a later result replaces the field.
                val newCursor = data.cursor
                songsLiveData.viewModelScope.launch(data.reader) {
                    oldCursor?.close()
                    val arrayList = ArrayList<Song>()
                    try {
                        if (newCursor != null && newCursor.moveToFirst()) {
                            do {
                                arrayList.add(Song(newCursor))
                            } while (newCursor.moveToNext())
                        }
                    } catch (ex: Exception) {
                        Crashlytics.logException(ex)
                    }
                    songsLiveData.postValue(arrayList)
                }
            }
        }
    }

}
