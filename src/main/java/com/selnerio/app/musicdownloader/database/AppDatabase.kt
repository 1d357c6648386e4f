/*
 * Declares the Room database for playlists, playlist details and songs, and hands out one shared
 * instance. getInstance builds it lazily. The builder registers a callback that fires when the
 * database file is first created. It then inserts the Queue and Downloaded playlists on an IO
 * coroutine and stores their generated ids in AppPrefs under PREF_QUEUE_ID and PREF_DOWNLOADED_ID.
 * Other code reads those keys, so the ids are missing until that coroutine finishes.
 */
package com.selnerio.app.musicdownloader.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import app.playlist.dao.SongDao
import app.util.AppPrefs
import com.selnerio.app.musicdownloader.model.Playlist
import com.selnerio.app.musicdownloader.model.PlaylistDetail
import com.selnerio.app.musicdownloader.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@Database(entities = [Playlist::class, PlaylistDetail::class, Song::class], version = 1)
abstract class AppDatabase : RoomDatabase() {

    companion object {

        /**
         * Volatile makes a thread that sees a non-null value outside the lock also see the
         * finished instance.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            if (INSTANCE == null) {
                synchronized(this) {
                    // The second check inside the lock stops two threads that both saw null from
                    // building two databases.
                    if (INSTANCE == null) {
                        INSTANCE = createDatabase(context)
                    }
                }
            }
            // Both paths leave INSTANCE assigned, so the assertion cannot fail here.
            return INSTANCE!!
        }

        private fun createDatabase(context: Context): AppDatabase {
            val databaseBuilder = Room.databaseBuilder(context, AppDatabase::class.java,
                    "app_db")
            databaseBuilder.addCallback(PrepopulateCallback())
            return databaseBuilder.build()
        }

        /**
         * Inserts the Queue playlist before Downloaded. Each preference is written only after its
         * row exists, so a stored id always names a real playlist.
         */
        fun insertDefaultPlaylists(database: AppDatabase) {
            val playlistDao = database.playlistDao()
            val queue = Playlist("Queue", isSystem = false, isQueue = true)
            val queueId = playlistDao.insertPlaylist(queue)
            AppPrefs.getInstance().put("PREF_QUEUE_ID", queueId)

            val downloaded = Playlist("Downloaded", isSystem = true)
            val downloadedId = playlistDao.insertPlaylist(downloaded)
            AppPrefs.getInstance().put("PREF_DOWNLOADED_ID", downloadedId)
        }


        // Fills in the default playlists once the database file is first created
        private class PrepopulateCallback : RoomDatabase.Callback() {
            /**
             * The database is taken from INSTANCE, which is set only after build returns. If the
             * first open happens before that, INSTANCE is null and no defaults are inserted.
             */
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                INSTANCE?.let { database ->
                    GlobalScope.launch(Dispatchers.IO) {
                        // Runs on Dispatchers.IO so the inserts stay off the thread that opened
                        // the database.
                        insertDefaultPlaylists(database)
                    }
                }
            }
        }
    }

    /**
     * Both the content provider and insertDefaultPlaylists reach songs and playlists through this
     * one DAO.
     */
    abstract fun playlistDao(): SongDao

}
