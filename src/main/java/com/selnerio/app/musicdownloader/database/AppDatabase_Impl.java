/*
 * Defines and opens a three-table SQLite schema through Room: songs, playlists and the
 * `playlist_detail` join table linking them. `createOpenHelper` wires a delegate that creates,
 * drops, validates and opens the tables, and passes it to the configured helper factory. Room
 * calls that delegate when the database file is opened. `playlistDao` lazily builds one shared
 * `SongDao` for this database. `clearAllTables` empties all three tables in one transaction, and
 * `createInvalidationTracker` names the same tables so that observers can follow changes to them.
 */
package com.selnerio.app.musicdownloader.database;

import android.content.Context;
import android.database.Cursor;

import app.playlist.dao.PlaylistSongDaoImpl;
import app.playlist.dao.SongDao;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public final class AppDatabase_Impl extends AppDatabase {
   /**
    * Stays null until the first `playlistDao` call. It is volatile so a thread on the unlocked
    * fast path sees a DAO that is fully constructed.
    */
   public volatile SongDao songDao;

   @Override
   public InvalidationTracker createInvalidationTracker() {
      // Both maps are empty, so no shadow tables or views are mapped. Only writes to the three
      // named tables notify observers.
      HashMap shadowTables = new HashMap(0);
      HashMap viewTables = new HashMap(0);
      return new InvalidationTracker(this, shadowTables, viewTables, "songs", "playlists", "playlist_detail");
   }

   @Override
   public void clearAllTables() {
      // Refuses to run on the main thread, because deleting every row blocks.
      super.assertNotMainThread();
      SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
      try {
         super.beginTransaction();
         // Defers foreign key checks until commit, so the deletion order below cannot fail partway
         // through the transaction on a `playlist_detail` row that still points at a removed song
         // or playlist.
         db.execSQL("PRAGMA defer_foreign_keys = TRUE");
         db.execSQL("DELETE FROM `songs`");
         db.execSQL("DELETE FROM `playlists`");
         db.execSQL("DELETE FROM `playlist_detail`");
         super.setTransactionSuccessful();
      } finally {
         // Runs even after an exception. If `setTransactionSuccessful` was not reached, the
         // deletes are rolled back.
         super.endTransaction();
      }
   }

   @Override
   public SongDao playlistDao() {
      // Fast path without locking once the DAO exists.
      if (this.songDao != null) {
         return this.songDao;
      } else {
         synchronized(this) {
            // Checked again under the lock so that two threads racing past the first check create
            // only one DAO.
            if (this.songDao == null) {
               this.songDao = new PlaylistSongDaoImpl(this);
            }
            return this.songDao;
         }
      }
   }

   @Override
   public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfig) {
      // The `1` passed to the delegate is the schema version. The first string after the delegate
      // equals the value that `createAllTables` writes into `room_master_table`.
      RoomOpenHelper openHelperCallback = new RoomOpenHelper(databaseConfig, new RoomOpenHelper.Delegate(1) {
         @Override
         public void createAllTables(SupportSQLiteDatabase db) {
            // The song `id` has no AUTOINCREMENT, so inserts must supply it. Playlist ids below
            // are assigned by SQLite.
            db.execSQL("CREATE TABLE IF NOT EXISTS `songs` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `thumb` TEXT NOT NULL, `onlinePath` TEXT NOT NULL, `offlinePath` TEXT NOT NULL, `duration` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            db.execSQL("CREATE TABLE IF NOT EXISTS `playlists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `isSystem` INTEGER NOT NULL, `isQueue` INTEGER NOT NULL, `albumId` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)");
            // The composite primary key stops a song appearing twice in one playlist. Deleting a
            // playlist or a song cascades to its rows here, but only while foreign keys are
            // enabled on the connection.
            db.execSQL("CREATE TABLE IF NOT EXISTS `playlist_detail` (`playlistId` INTEGER NOT NULL, `songId` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`playlistId`, `songId`), FOREIGN KEY(`playlistId`) REFERENCES `playlists`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`songId`) REFERENCES `songs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
            // One index per foreign key column. `onValidateSchema` expects both indexes with these
            // exact names.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_playlist_detail_playlistId` ON `playlist_detail` (`playlistId`)");
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_playlist_detail_songId` ON `playlist_detail` (`songId`)");
            db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // INSERT OR REPLACE with a fixed id keeps exactly one row in the master table.
            db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e47fbd30e220421ad2b8f6d83f275b06')");
         }

         @Override
         public void dropAllTables(SupportSQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS `songs`");
            db.execSQL("DROP TABLE IF EXISTS `playlists`");
            db.execSQL("DROP TABLE IF EXISTS `playlist_detail`");
            // After dropping the tables, each registered callback in mCallbacks is notified; a null list is
            // skipped.
            if (AppDatabase_Impl.this.mCallbacks != null) {
               int size = AppDatabase_Impl.this.mCallbacks.size();
               int i = 0;

               while(i < size) {
                  AppDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
                  ++i;
               }
            }

         }

         // Nothing needs to run after a migration for this schema.
         @Override
         public void onPostMigrate(SupportSQLiteDatabase db) {
         }

         @Override
         protected void onCreate(SupportSQLiteDatabase db) {
            // The registered callbacks run once the tables exist; PrepopulateCallback fills in the
            // default playlists here.
            if (AppDatabase_Impl.this.mCallbacks != null) {
               for (RoomDatabase.Callback callback : AppDatabase_Impl.this.mCallbacks) {
                  callback.onCreate(db);
               }
            }
         }

         @Override
         public void onOpen(SupportSQLiteDatabase db) {
            // Keeps the database, turns on the cascades and starts the invalidation tracker, so
            // LiveData queries follow changes.
            mDatabase = db;
            db.execSQL("PRAGMA foreign_keys = ON");
            internalInitInvalidationTracker(db);
            if (AppDatabase_Impl.this.mCallbacks != null) {
               for (RoomDatabase.Callback callback : AppDatabase_Impl.this.mCallbacks) {
                  callback.onOpen(db);
               }
            }
         }

         @Override
         public void onPreMigrate(SupportSQLiteDatabase db) {
            // Drop any leftover FTS content sync triggers
            ArrayList triggerNames = new ArrayList();
            // Trigger names are collected first and dropped afterwards, so the cursor is closed
            // before the schema is changed.
            Cursor cursor = db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'");

            try {
               while(cursor.moveToNext()) {
                  triggerNames.add(cursor.getString(0));
               }
            } finally {
               cursor.close();
            }

            Iterator iterator = triggerNames.iterator();

            while(iterator.hasNext()) {
               String triggerName = (String)iterator.next();
               // Only triggers with this prefix are dropped. Other triggers are left as they are.
               if (triggerName.startsWith("room_fts_content_sync_")) {
                  db.execSQL("DROP TRIGGER IF EXISTS " + triggerName);
               }
            }

         }

         @Override
         public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
            // Compare each table with the schema the entities expect
            HashMap columns = new HashMap(7);
            // Expected `songs` columns: every column is NOT NULL with no default. A primary key
            // position of 1 marks `id` as the only key column, and 0 marks a column outside the
            // key.
            columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
            columns.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, 1));
            columns.put("artist", new TableInfo.Column("artist", "TEXT", true, 0, null, 1));
            columns.put("thumb", new TableInfo.Column("thumb", "TEXT", true, 0, null, 1));
            columns.put("onlinePath", new TableInfo.Column("onlinePath", "TEXT", true, 0, null, 1));
            columns.put("offlinePath", new TableInfo.Column("offlinePath", "TEXT", true, 0, null, 1));
            columns.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
            HashSet foreignKeys = new HashSet(0);
            HashSet indices = new HashSet(0);
            TableInfo expected = new TableInfo("songs", columns, foreignKeys, indices);
            // Reads the table's actual columns, foreign keys and indexes from the database and
            // compares all of them with the expected description.
            TableInfo existing = TableInfo.read(db, "songs");
            if (!expected.equals(existing)) {
               // Stops at the first mismatching table and does not check the later ones. The
               // message shows both descriptions so the difference can be seen.
               return new RoomOpenHelper.ValidationResult(false, "songs(com.selnerio.app.musicdownloader.model.Song).\n Expected:\n" + expected + "\n Found:\n" + existing);
            } else {
               columns = new HashMap(6);
               columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
               columns.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
               columns.put("isSystem", new TableInfo.Column("isSystem", "INTEGER", true, 0, null, 1));
               columns.put("isQueue", new TableInfo.Column("isQueue", "INTEGER", true, 0, null, 1));
               columns.put("albumId", new TableInfo.Column("albumId", "INTEGER", true, 0, null, 1));
               columns.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
               foreignKeys = new HashSet(0);
               indices = new HashSet(0);
               expected = new TableInfo("playlists", columns, foreignKeys, indices);
               existing = TableInfo.read(db, "playlists");
               if (!expected.equals(existing)) {
                  return new RoomOpenHelper.ValidationResult(false, "playlists(com.selnerio.app.musicdownloader.model.Playlist).\n Expected:\n" + expected + "\n Found:\n" + existing);
               } else {
                  columns = new HashMap(3);
                  columns.put("playlistId", new TableInfo.Column("playlistId", "INTEGER", true, 1, null, 1));
                  // Positions 1 and 2 follow the order of `PRIMARY KEY(playlistId, songId)` in
                  // `createAllTables`.
                  columns.put("songId", new TableInfo.Column("songId", "INTEGER", true, 2, null, 1));
                  columns.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1));
                  foreignKeys = new HashSet(2);
                  // Arguments are the referenced table, the ON DELETE action, the ON UPDATE
                  // action, the local columns and the referenced columns. They mirror the CASCADE
                  // and NO ACTION clauses in the CREATE statement.
                  foreignKeys.add(new TableInfo.ForeignKey("playlists", "CASCADE", "NO ACTION", Arrays.asList("playlistId"), Arrays.asList("id")));
                  foreignKeys.add(new TableInfo.ForeignKey("songs", "CASCADE", "NO ACTION", Arrays.asList("songId"), Arrays.asList("id")));
                  indices = new HashSet(2);
                  indices.add(new TableInfo.Index("index_playlist_detail_playlistId", false, Arrays.asList("playlistId")));
                  indices.add(new TableInfo.Index("index_playlist_detail_songId", false, Arrays.asList("songId")));
                  expected = new TableInfo("playlist_detail", columns, foreignKeys, indices);
                  existing = TableInfo.read(db, "playlist_detail");
                  if (!expected.equals(existing)) {
                     return new RoomOpenHelper.ValidationResult(false, "playlist_detail(com.selnerio.app.musicdownloader.model.PlaylistDetail).\n Expected:\n" + expected + "\n Found:\n" + existing);
                  } else {
                     // All three tables match, so the schema is accepted with no message.
                     return new RoomOpenHelper.ValidationResult(true, null);
                  }
               }
            }
         }
      }, "e47fbd30e220421ad2b8f6d83f275b06", "4365a6808b93fd21e1edb5e805648f34");
      Context context = databaseConfig.context;
      String name = databaseConfig.name;
      // Fails before any helper is built when the configuration has no context.
      if (context == null) {
         throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
      } else {
         SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(context).name(name).callback(openHelperCallback).build();
         // The factory builds the actual helper. Because `openHelperCallback` is its callback, the
         // delegate above runs when the database is first opened rather than here.
         return databaseConfig.sqliteOpenHelperFactory.create(configuration);
      }
   }
}
