package media;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Stands in for the device's MediaStore (authority "media"): the audio table that a device's media
 * scanner keeps, here in an in-memory SQLite database. It answers the audio collection's URI
 * (content://media/external/audio/media) for real: query with the given projection, selection and
 * sort order, insert and delete, each change notifying the URI's observers. Reading needs the
 * storage permission, as on a device: without it a query gives no cursor. The host registers it: the tests and the start command call
 * Robolectric.buildContentProvider(MediaStoreProvider.class).create("media") and insert rows.
 */
public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT,"
                + " _data TEXT, _display_name TEXT, duration INTEGER, album_id INTEGER,"
                + " date_added INTEGER, date_modified INTEGER, is_music INTEGER, _size INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A device refuses the read, which reaches the app's AsyncQueryHandler as no cursor.
            return null;
        }
        // The URI is ignored: an item URI such as .../media/5 still queries every row, unlike a
        // device.
        Cursor cursor = db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert("audio", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete("audio", selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // A device's MediaStore updates rows; this throws.
        throw new UnsupportedOperationException("update");
    }

    @Override
    public String getType(Uri uri) {
        return MediaStore.Audio.Media.CONTENT_TYPE;
    }
}
