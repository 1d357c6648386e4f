/*
 * Serves the songs of the downloaded playlist to other apps through a read-only content provider.
 * onCreate opens the shared database and keeps its song DAO. query reads the downloaded playlist
 * id from AppPrefs and returns that DAO's cursor of offline songs. getType builds a directory MIME
 * type from the authority string, and the write methods change nothing and return null or -1.
 */
package com.selnerio.app.musicdownloader.database

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import app.playlist.dao.SongDao
import app.util.AppPrefs
import com.selnerio.app.musicdownloader.App
import com.selnerio.app.musicdownloader.R

class AppContentProvider : ContentProvider() {

    private lateinit var appDatabase: AppDatabase
    private var songDao: SongDao? = null

    override fun onCreate(): Boolean {
        // Goes through the AppDatabase singleton, so the provider shares one database with the
        // rest of the app rather than opening its own.
        appDatabase = AppDatabase.getInstance(App.application().applicationContext)
        songDao = appDatabase.playlistDao()
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        // Before the database's first open has stored the downloaded playlist id this reads 0,
        // which matches no playlist, so the cursor is empty.
        val playlistId = AppPrefs.getInstance().get("PREF_DOWNLOADED_ID", Long::class.java)

        // The uri, projection, selection and sort arguments are ignored, so every query returns
        // the same rows; a null result only happens if onCreate has not set songDao.
        return songDao?.getAllOffline(playlistId)
    }

    override fun getType(uri: Uri): String? {
        val cp_auth = App.application().getString(R.string.provider_authority)
        return "vnd.android.cursor.dir/vnd." + cp_auth + ".songs"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return -1
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return -1
    }


}
