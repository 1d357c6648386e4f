/*
 * Stores and reads songs, playlists and the playlist_detail rows that link them, through Room
 * adapters and statements built once in the constructor and shared by every call. Each write runs
 * inside a transaction on the shared database and ends it in a finally block, and
 * addPlaylistSongSimple nests the song insert-or-update and the link insert inside one outer
 * transaction. Reads either return a raw Cursor of a playlist's songs ordered by link time, or a
 * LiveData that reruns its query when playlists, songs or playlist_detail change. That LiveData
 * query loads the link rows first, fetches the referenced playlists and songs by id in batches of
 * at most 999 keys, then pairs them back to each link row.
 */
package app.playlist.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;

import com.selnerio.app.musicdownloader.model.Playlist;
import com.selnerio.app.musicdownloader.model.PlaylistDetail;
import com.selnerio.app.musicdownloader.model.PlaylistDetailSongs;
import com.selnerio.app.musicdownloader.model.Song;

import androidx.collection.LongSparseArray;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Data access for songs, playlists and the playlist_detail join table. Each statement is built
 * once in the constructor and reused, so its SQL text must match the column order bound in the
 * matching bind(stmt, value) method.
 */
public final class PlaylistSongDaoImpl implements SongDao {

    /**
     * The one database every adapter, statement and transaction in this class runs against; nested
     * begin and end calls here all refer to it.
     */
    public final RoomDatabase __db;
    /**
     * Song inserts skip a row whose key already exists instead of failing, and insertAndReturnId
     * then reports -1, which addPlaylistSongSimple reads as the signal to update instead.
     */
    public final EntityInsertionAdapter<Song> __insertionAdapterOfSong;
    /**
     * Playlist inserts abort on a conflict, so inserting a playlist whose id is already stored
     * throws rather than being skipped.
     */
    public final EntityInsertionAdapter<Playlist> __insertionAdapterOfPlaylist;
    /**
     * Link rows that conflict with an existing row are skipped, so insertPlaylistDetail returns -1
     * for them instead of throwing.
     */
    public final EntityInsertionAdapter<PlaylistDetail> __insertionAdapterOfPlaylistDetail;
    /**
     * Updates a stored song matched by its id; it is driven through handle() in updateSong.
     */
    public final EntityDeletionOrUpdateAdapter<Song> __updateAdapterOfSong;
    /**
     * Each shared delete statement is acquired per call, bound, run, then released by
     * executeDelete so the next call can reuse it.
     */
    public final SharedSQLiteStatement __preparedStmtOfDeleteDetailsByPlaylistId;
    public final SharedSQLiteStatement __preparedStmtOfDeletePlaylistDetail;
    public final SharedSQLiteStatement __preparedStmtOfDeleteSongById;
    public final SharedSQLiteStatement __preparedStmtOfDeleteSongByTitle;

    public PlaylistSongDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSong = new EntityInsertionAdapter<Song>(__db) {
            @Override
            public String createQuery() {
                // The id is bound like any other column, so the caller's song id is stored as
                // given and decides whether the row conflicts.
                return "INSERT OR IGNORE INTO `songs` (`id`,`title`,`artist`,`thumb`,`onlinePath`,`offlinePath`,`duration`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Song value) {
                // Bind positions are 1-based and follow the column list in createQuery; reordering
                // either side without the other writes values into the wrong columns.
                stmt.bindLong(1, value.getId());
                // Nullable strings are bound as SQL NULL through bindNull rather than handed to
                // bindString, and the same pattern repeats for artist, thumb and both paths.
                if (value.getTitle() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTitle());
                }
                if (value.getArtist() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getArtist());
                }
                if (value.getThumb() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getThumb());
                }
                if (value.getOnlinePath() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getOnlinePath());
                }
                if (value.getOfflinePath() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getOfflinePath());
                }
                stmt.bindLong(7, value.getDuration());
            }
        };
        this.__insertionAdapterOfPlaylist = new EntityInsertionAdapter<Playlist>(__db) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so the database supplies the key: a Playlist
                // with id 0 gets a fresh id that insertPlaylist returns, while one with id 7 is
                // stored as 7 and aborts if 7 exists.
                return "INSERT OR ABORT INTO `playlists` (`id`,`name`,`isSystem`,`isQueue`,`albumId`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Playlist value) {
                stmt.bindLong(1, value.getId());
                if (value.getName() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getName());
                }
                final long _tmp;
                // Booleans are stored as 1 or 0; the playlist fetch below reads any nonzero value
                // back as true.
                _tmp = value.isSystem() ? 1 : 0;
                stmt.bindLong(3, _tmp);
                final long _tmp_1;
                _tmp_1 = value.isQueue() ? 1 : 0;
                stmt.bindLong(4, _tmp_1);
                stmt.bindLong(5, value.getAlbumId());
                stmt.bindLong(6, value.getCreatedAt());
            }
        };
        this.__insertionAdapterOfPlaylistDetail = new EntityInsertionAdapter<PlaylistDetail>(__db) {
            @Override
            public String createQuery() {
                // Only the two ids and the link time are stored; createdAt is the value both read
                // queries sort by.
                return "INSERT OR IGNORE INTO `playlist_detail` (`playlistId`,`songId`,`createdAt`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PlaylistDetail value) {
                stmt.bindLong(1, value.getPlaylistId());
                stmt.bindLong(2, value.getSongId());
                stmt.bindLong(3, value.getCreatedAt());
            }
        };
        this.__updateAdapterOfSong = new EntityDeletionOrUpdateAdapter<Song>(__db) {
            @Override
            public String createQuery() {
                // The SET list writes id too, but positions 1 and 8 both bind the same song id, so
                // the key never changes; a song with no stored row updates nothing and raises no
                // error.
                return "UPDATE OR ABORT `songs` SET `id` = ?,`title` = ?,`artist` = ?,`thumb` = ?,`onlinePath` = ?,`offlinePath` = ?,`duration` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Song value) {
                stmt.bindLong(1, value.getId());
                if (value.getTitle() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTitle());
                }
                if (value.getArtist() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getArtist());
                }
                if (value.getThumb() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getThumb());
                }
                if (value.getOnlinePath() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getOnlinePath());
                }
                if (value.getOfflinePath() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getOfflinePath());
                }
                stmt.bindLong(7, value.getDuration());
                // Position 8 feeds the WHERE clause that picks the row to update.
                stmt.bindLong(8, value.getId());
            }
        };
        // These three statements are created but not kept.
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE playlists SET name = ? WHERE id = ?";
                return _query;
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE playlists SET albumId = ? WHERE id = ?";
                return _query;
            }
        };
        new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM playlists WHERE id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteDetailsByPlaylistId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM playlist_detail WHERE playlistId = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeletePlaylistDetail = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM playlist_detail WHERE playlistId = ? AND songId = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteSongById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM songs WHERE id = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteSongByTitle = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM songs WHERE title = ?";
                return _query;
            }
        };
    }

    @Override
    public long insertPlaylist(final Playlist playlist) {
        // The begin and end calls wrap the insert in a transaction. setTransactionSuccessful()
        // marks it successful, and the finally block ends it either way, so a thrown insert leaves
        // nothing committed.
        __db.assertNotMainThread();
        __db.beginTransaction();
        try {
            // For a playlist sent with id 0 this is the id the database assigned, which callers
            // need to add songs to it.
            final long _result = __insertionAdapterOfPlaylist.insertAndReturnId(playlist);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long insertSong(final Song song) {
        // Room's check rejects this call on the main thread; the same check guards every write
        // except addPlaylistSongSimple, whose inner calls perform it.
        __db.assertNotMainThread();
        __db.beginTransaction();
        try {
            // Returns the new row id, or -1 when a song with this id was already stored and the
            // insert was skipped.
            final long _result = __insertionAdapterOfSong.insertAndReturnId(song);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateSong(final Song song) {
        __db.assertNotMainThread();
        __db.beginTransaction();
        try {
            // The count of updated rows from handle() is discarded, so callers cannot tell whether
            // a row matched.
            __updateAdapterOfSong.handle(song);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long insertPlaylistDetail(final PlaylistDetail playlistDetail) {
        __db.assertNotMainThread();
        __db.beginTransaction();
        try {
            // Returns -1 when the link conflicts with one already stored.
            final long _result = __insertionAdapterOfPlaylistDetail.insertAndReturnId(playlistDetail);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void deleteDetailsByPlaylistId(final long playlistId) {
        __db.assertNotMainThread();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDetailsByPlaylistId.acquire();
        _stmt.bindLong(1, playlistId);
        executeDelete(__preparedStmtOfDeleteDetailsByPlaylistId, _stmt);
    }

    @Override
    public void deletePlaylistDetail(final long playlistId, final int songId) {
        __db.assertNotMainThread();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePlaylistDetail.acquire();
        _stmt.bindLong(1, playlistId);
        // The int song id is widened to long for binding.
        _stmt.bindLong(2, songId);
        executeDelete(__preparedStmtOfDeletePlaylistDetail, _stmt);
    }

    @Override
    public void deleteSongById(final int songId) {
        __db.assertNotMainThread();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSongById.acquire();
        // Only the song row is deleted; its playlist_detail links remain, and getPlaylistSongs
        // then gives those links an empty songs list.
        _stmt.bindLong(1, songId);
        executeDelete(__preparedStmtOfDeleteSongById, _stmt);
    }

    /**
     * Runs an already bound delete inside its own transaction; release sits in the finally block
     * after endTransaction so the shared statement goes back for reuse even when the delete
     * throws.
     */
    private void executeDelete(final SharedSQLiteStatement statement, final SupportSQLiteStatement _stmt) {
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            statement.release(_stmt);
        }
    }

    @Override
    public void addPlaylistSongSimple(final long playlistId, final Song song) {
        // The song row and its playlist_detail row are stored together, or neither is. A song
        // already stored, as one that was queued before its download, takes the new values.
        __db.beginTransaction();
        try {
            // A -1 from the ignored insert means the id exists, so all seven columns are
            // overwritten with the new values; the inner transactions of both calls join this
            // outer one.
            if (insertSong(song) == -1) {
                updateSong(song);
            }
            // The link time is the current clock in milliseconds, so a song added later sorts
            // after earlier ones in both reads.
            insertPlaylistDetail(new PlaylistDetail(playlistId, song.getId(), System.currentTimeMillis()));
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    /**
     * Returns only songs that have a link row for this playlist, oldest link first; the Cursor is
     * handed back open and the caller has to close it.
     */
    @Override
    public Cursor getAllOffline(final long playlistId) {
        final String _sql = "SELECT songs.* FROM songs INNER JOIN playlist_detail ON songs.id = playlist_detail.songId WHERE playlist_detail.playlistId = ? ORDER BY playlist_detail.createdAt ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        _statement.bindLong(1, playlistId);
        return __db.query(_statement);
    }

    @Override
    public LiveData<List<PlaylistDetailSongs>> getPlaylistSongs(final long playlistId) {
        // Only link rows are selected here; the matching playlists and songs are attached after
        // the cursor has been read once.
        final String _sql = "SELECT * FROM playlist_detail WHERE playlistId = ? ORDER BY createdAt ASC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, playlistId);
        // A change to any of these three tables makes the LiveData rerun the callable and emit a
        // fresh list.
        final String[] _tableNames = new String[]{"playlists","songs","playlist_detail"};
        final Callable<List<PlaylistDetailSongs>> _callable = new Callable<List<PlaylistDetailSongs>>() {
            @Override
            public List<PlaylistDetailSongs> call() throws Exception {
                __db.beginTransaction();
                try {
                    final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
                    try {
                        final int _cursorIndexOfPlaylistId = CursorUtil.getColumnIndexOrThrow(_cursor, "playlistId");
                        final int _cursorIndexOfSongId = CursorUtil.getColumnIndexOrThrow(_cursor, "songId");
                        final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                        // Both maps start with empty lists keyed by id; the fetch helpers fill
                        // those same list objects in place, starting from room for 10 keys.
                        final LongSparseArray<ArrayList<Playlist>> _collectionPlaylists = new LongSparseArray<ArrayList<Playlist>>(10);
                        final LongSparseArray<ArrayList<Song>> _collectionSongs = new LongSparseArray<ArrayList<Song>>(10);
                        // The first pass only collects distinct keys: three links to playlist 5
                        // create one key 5 and one shared list, not three.
                        while (_cursor.moveToNext()) {
                            final long _tmpKey = _cursor.getLong(_cursorIndexOfPlaylistId);
                            ArrayList<Playlist> _tmpPlaylistsCollection = _collectionPlaylists.get(_tmpKey);
                            if (_tmpPlaylistsCollection == null) {
                                _tmpPlaylistsCollection = new ArrayList<Playlist>();
                                _collectionPlaylists.put(_tmpKey, _tmpPlaylistsCollection);
                            }
                            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfSongId);
                            ArrayList<Song> _tmpSongsCollection = _collectionSongs.get(_tmpKey_1);
                            if (_tmpSongsCollection == null) {
                                _tmpSongsCollection = new ArrayList<Song>();
                                _collectionSongs.put(_tmpKey_1, _tmpSongsCollection);
                            }
                        }
                        // Rewinds to before the first row so the second pass sees every row again.
                        _cursor.moveToPosition(-1);
                        // Both fetches run inside the transaction opened above, so the link rows
                        // and the related rows are read together.
                        __fetchRelationshipplaylistAscomSelnerioAppMusicdownloaderModelPlaylist(_collectionPlaylists);
                        __fetchRelationshipsongAscomSelnerioAppMusicdownloaderModelSong(_collectionSongs);
                        final List<PlaylistDetailSongs> _result = new ArrayList<PlaylistDetailSongs>(_cursor.getCount());
                        while(_cursor.moveToNext()) {
                            final PlaylistDetailSongs _item;
                            final PlaylistDetail _tmpPlaylistDetail;
                            // A detail object is built unless all three columns are NULL; if they
                            // are, playlistDetail stays null while the playlist and song lists are
                            // still looked up.
                            if (! (_cursor.isNull(_cursorIndexOfPlaylistId) && _cursor.isNull(_cursorIndexOfSongId) && _cursor.isNull(_cursorIndexOfCreatedAt))) {
                                final long _tmpPlaylistId;
                                _tmpPlaylistId = _cursor.getLong(_cursorIndexOfPlaylistId);
                                final int _tmpSongId;
                                _tmpSongId = _cursor.getInt(_cursorIndexOfSongId);
                                final long _tmpCreatedAt;
                                _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                                _tmpPlaylistDetail = new PlaylistDetail(_tmpPlaylistId,_tmpSongId,_tmpCreatedAt);
                            }  else  {
                                _tmpPlaylistDetail = null;
                            }
                            // Rows sharing a playlist id get the very same ArrayList instance, so
                            // changing one item's list changes it for all of them.
                            ArrayList<Playlist> _tmpPlaylistsCollection_1 = _collectionPlaylists.get(_cursor.getLong(_cursorIndexOfPlaylistId));
                            if (_tmpPlaylistsCollection_1 == null) {
                                _tmpPlaylistsCollection_1 = new ArrayList<Playlist>();
                            }
                            // A link whose song row is missing finds an empty list after the
                            // fetch, as no row filled it, and the fallback below covers a key
                            // absent from the map.
                            ArrayList<Song> _tmpSongsCollection_1 = _collectionSongs.get(_cursor.getLong(_cursorIndexOfSongId));
                            if (_tmpSongsCollection_1 == null) {
                                _tmpSongsCollection_1 = new ArrayList<Song>();
                            }
                            _item = new PlaylistDetailSongs();
                            _item.playlistDetail = _tmpPlaylistDetail;
                            _item.setPlaylists(_tmpPlaylistsCollection_1);
                            _item.setSongs(_tmpSongsCollection_1);
                            _result.add(_item);
                        }
                        // Marked successful only after every row is mapped; an exception skips
                        // this and endTransaction rolls back, though nothing was written.
                        __db.setTransactionSuccessful();
                        return _result;
                    } finally {
                        _cursor.close();
                    }
                } finally {
                    __db.endTransaction();
                }
            }

            @Override
            public void finalize() {
                _statement.release();
            }
        };
        // The tracker checks that every observed table is known to it. The boolean argument asks
        // for the query to run inside a transaction, which matches the begin and end calls in
        // call().
        return __db.getInvalidationTracker().createLiveData(_tableNames, true, _callable);
    }

    /**
     * Fills each list in the map with the songs whose id equals its key; keys with no matching row
     * keep an empty list, and an empty map issues no query.
     */
    public final void __fetchRelationshipsongAscomSelnerioAppMusicdownloaderModelSong(
            final LongSparseArray<ArrayList<Song>> _map) {
        if (_map.size() == 0) {
            return;
        }
        // Large key sets are queried in batches of 999.
        if (_map.size() > 999) {
            // For example 2500 keys run as batches of 999, 999 and 502; each batch recurses into
            // the direct path below, and since the inner maps hold the same list objects, results
            // land in the caller's lists.
            LongSparseArray<ArrayList<Song>> _tmpInnerMap = new LongSparseArray<ArrayList<Song>>(999);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == 999) {
                    __fetchRelationshipsongAscomSelnerioAppMusicdownloaderModelSong(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray<ArrayList<Song>>(999);
                    _tmpIndex = 0;
                }
            }
            if(_tmpIndex > 0) {
                __fetchRelationshipsongAscomSelnerioAppMusicdownloaderModelSong(_tmpInnerMap);
            }
            return;
        }
        final StringBuilder _stringBuilder = new StringBuilder();
        // One placeholder per key is appended below, so the query matches exactly the collected
        // ids.
        _stringBuilder.append("SELECT `id`,`title`,`artist`,`thumb`,`onlinePath`,`offlinePath`,`duration` FROM `songs` WHERE `id` IN (");
        final int _inputSize = _map.size();
        // Writes comma-separated question marks, for example three keys give ?,?,? inside the
        // parentheses.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        // Keys are bound in map index order, matching the placeholder count computed above.
        for (int i = 0; i < _map.size(); i++) {
            final long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex ++;
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
            // Without an id column no row can be matched to a key, so the lists stay empty; the
            // finally block still closes the cursor.
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndex(_cursor, "title");
            final int _cursorIndexOfArtist = CursorUtil.getColumnIndex(_cursor, "artist");
            final int _cursorIndexOfThumb = CursorUtil.getColumnIndex(_cursor, "thumb");
            final int _cursorIndexOfOnlinePath = CursorUtil.getColumnIndex(_cursor, "onlinePath");
            final int _cursorIndexOfOfflinePath = CursorUtil.getColumnIndex(_cursor, "offlinePath");
            final int _cursorIndexOfDuration = CursorUtil.getColumnIndex(_cursor, "duration");
            while(_cursor.moveToNext()) {
                final long _tmpKey;
                _tmpKey = _cursor.getLong(_itemKeyIndex);
                // Rows whose id is not a key in this batch are skipped.
                final ArrayList<Song> _tmpRelation = _map.get(_tmpKey);
                if (_tmpRelation != null) {
                    final Song _item_1;
                    final int _tmpId;
                    // A column missing from the cursor falls back to 0 for numbers and null for
                    // strings instead of throwing.
                    if (_cursorIndexOfId == -1) {
                        _tmpId = 0;
                    } else {
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                    }
                    final String _tmpTitle;
                    if (_cursorIndexOfTitle == -1) {
                        _tmpTitle = null;
                    } else {
                        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                    }
                    final String _tmpArtist;
                    if (_cursorIndexOfArtist == -1) {
                        _tmpArtist = null;
                    } else {
                        _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
                    }
                    final String _tmpThumb;
                    if (_cursorIndexOfThumb == -1) {
                        _tmpThumb = null;
                    } else {
                        _tmpThumb = _cursor.getString(_cursorIndexOfThumb);
                    }
                    final String _tmpOnlinePath;
                    if (_cursorIndexOfOnlinePath == -1) {
                        _tmpOnlinePath = null;
                    } else {
                        _tmpOnlinePath = _cursor.getString(_cursorIndexOfOnlinePath);
                    }
                    final String _tmpOfflinePath;
                    if (_cursorIndexOfOfflinePath == -1) {
                        _tmpOfflinePath = null;
                    } else {
                        _tmpOfflinePath = _cursor.getString(_cursorIndexOfOfflinePath);
                    }
                    final int _tmpDuration;
                    if (_cursorIndexOfDuration == -1) {
                        _tmpDuration = 0;
                    } else {
                        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
                    }
                    // The song is added to the list shared by every link row that carries this id.
                    _item_1 = new Song(_tmpId,_tmpTitle,_tmpArtist,_tmpThumb,_tmpOnlinePath,_tmpOfflinePath,_tmpDuration);
                    _tmpRelation.add(_item_1);
                }
            }
        } finally {
            _cursor.close();
        }
    }

    /**
     * Same batching and key matching as the song fetch, applied to playlists keyed by their id.
     */
    public final void __fetchRelationshipplaylistAscomSelnerioAppMusicdownloaderModelPlaylist(
            final LongSparseArray<ArrayList<Playlist>> _map) {
        if (_map.size() == 0) {
            return;
        }
        // Large key sets are queried in batches of 999.
        if (_map.size() > 999) {
            LongSparseArray<ArrayList<Playlist>> _tmpInnerMap = new LongSparseArray<ArrayList<Playlist>>(999);
            int _tmpIndex = 0;
            int _mapIndex = 0;
            final int _limit = _map.size();
            while (_mapIndex < _limit) {
                _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
                _mapIndex++;
                _tmpIndex++;
                if (_tmpIndex == 999) {
                    __fetchRelationshipplaylistAscomSelnerioAppMusicdownloaderModelPlaylist(_tmpInnerMap);
                    _tmpInnerMap = new LongSparseArray<ArrayList<Playlist>>(999);
                    _tmpIndex = 0;
                }
            }
            if(_tmpIndex > 0) {
                __fetchRelationshipplaylistAscomSelnerioAppMusicdownloaderModelPlaylist(_tmpInnerMap);
            }
            return;
        }
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("SELECT `id`,`name`,`isSystem`,`isQueue`,`albumId`,`createdAt` FROM `playlists` WHERE `id` IN (");
        final int _inputSize = _map.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final int _argCount = 0 + _inputSize;
        final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
        int _argIndex = 1;
        for (int i = 0; i < _map.size(); i++) {
            final long _item = _map.keyAt(i);
            _stmt.bindLong(_argIndex, _item);
            _argIndex ++;
        }
        final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
        try {
            final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
            if (_itemKeyIndex == -1) {
                return;
            }
            final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndex(_cursor, "name");
            final int _cursorIndexOfIsSystem = CursorUtil.getColumnIndex(_cursor, "isSystem");
            final int _cursorIndexOfIsQueue = CursorUtil.getColumnIndex(_cursor, "isQueue");
            final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndex(_cursor, "albumId");
            final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndex(_cursor, "createdAt");
            while(_cursor.moveToNext()) {
                final long _tmpKey;
                // The id column doubles as the key that selects the list to fill.
                _tmpKey = _cursor.getLong(_itemKeyIndex);
                final ArrayList<Playlist> _tmpRelation = _map.get(_tmpKey);
                if (_tmpRelation != null) {
                    final Playlist _item_1;
                    final String _tmpName;
                    if (_cursorIndexOfName == -1) {
                        _tmpName = null;
                    } else {
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                    }
                    final boolean _tmpIsSystem;
                    if (_cursorIndexOfIsSystem == -1) {
                        _tmpIsSystem = false;
                    } else {
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfIsSystem);
                        // Any nonzero stored value reads as true, matching the 1 or 0 written on
                        // insert.
                        _tmpIsSystem = _tmp != 0;
                    }
                    final boolean _tmpIsQueue;
                    if (_cursorIndexOfIsQueue == -1) {
                        _tmpIsQueue = false;
                    } else {
                        final int _tmp_1;
                        _tmp_1 = _cursor.getInt(_cursorIndexOfIsQueue);
                        _tmpIsQueue = _tmp_1 != 0;
                    }
                    final int _tmpAlbumId;
                    if (_cursorIndexOfAlbumId == -1) {
                        _tmpAlbumId = 0;
                    } else {
                        _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
                    }
                    final long _tmpCreatedAt;
                    if (_cursorIndexOfCreatedAt == -1) {
                        _tmpCreatedAt = 0L;
                    } else {
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                    }
                    // The playlist constructor takes no id, so the stored id is applied afterwards
                    // through setId.
                    _item_1 = new Playlist(_tmpName,_tmpIsSystem,_tmpIsQueue,_tmpAlbumId,_tmpCreatedAt);
                    // When the id column is absent the id is left as the constructor set it.
                    if (_cursorIndexOfId != -1) {
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item_1.setId(_tmpId);
                    }
                    _tmpRelation.add(_item_1);
                }
            }
        } finally {
            // The cursor is closed in every path, including the early return when the id column is
            // missing.
            _cursor.close();
        }
    }
}
