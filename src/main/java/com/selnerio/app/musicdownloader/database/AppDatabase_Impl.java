package com.selnerio.app.musicdownloader.database;

import android.content.Context;
import android.database.Cursor;

import app.common.text.util.Strings;
import app.playlist.dao.PlaylistSongDaoImpl;
import app.playlist.dao.SongDao;

import f.t.g_2;
import f.t.j_2;
import f.t.q.d_2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Room-style database with three tables: songs, playlists and playlist_detail, a join table that
 * cascades deletes from both parents.
 */
public final class AppDatabase_Impl extends AppDatabase {
   public volatile SongDao songDao;

   @Override
   public g_2 d() {
      HashMap shadowTables = new HashMap(0);
      HashMap viewTables = new HashMap(0);
      // The table names listed here are the ones the returned tracker covers; a new table must be
      // added both here and in the create callback.
      return new g_2(this, shadowTables, viewTables, "songs", "playlists", "playlist_detail");
   }

   @Override
   public SongDao playlistDao() {
      // Double-checked lazy init: the volatile field lets the unlocked read see a fully built DAO,
      // and the second null check under the lock keeps two threads from each building one.
      if (this.songDao != null) {
         return this.songDao;
      } else {
         synchronized(this) {
            if (this.songDao == null) {
               this.songDao = new PlaylistSongDaoImpl(this);
            }
            return this.songDao;
         }
      }
   }

   @Override
   public f.v.a.c a(f.t.a_2 databaseConfig) {
      // Schema version 1. The two hash strings passed at the end are checked against
      // room_master_table, so any schema change needs new hashes and a matching identity_hash
      // insert.
      j_2 openHelperCallback = new j_2(databaseConfig, new j_2.a_2(1) {
         @Override
         public void a(f.v.a.b db) {
            f.v.a.g.a_2 database = (f.v.a.g.a_2)db;
            database.e.execSQL("CREATE TABLE IF NOT EXISTS `songs` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `thumb` TEXT NOT NULL, `onlinePath` TEXT NOT NULL, `offlinePath` TEXT NOT NULL, `duration` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            database = (f.v.a.g.a_2)db;
            database.e.execSQL("CREATE TABLE IF NOT EXISTS `playlists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `isSystem` INTEGER NOT NULL, `isQueue` INTEGER NOT NULL, `albumId` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)");
            database = (f.v.a.g.a_2)db;
            // playlist_detail holds foreign keys to both parents, so it has to be created after
            // songs and playlists.
            database.e.execSQL("CREATE TABLE IF NOT EXISTS `playlist_detail` (`playlistId` INTEGER NOT NULL, `songId` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`playlistId`, `songId`), FOREIGN KEY(`playlistId`) REFERENCES `playlists`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`songId`) REFERENCES `songs`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
            database.e.execSQL("CREATE INDEX IF NOT EXISTS `index_playlist_detail_playlistId` ON `playlist_detail` (`playlistId`)");
            database.e.execSQL("CREATE INDEX IF NOT EXISTS `index_playlist_detail_songId` ON `playlist_detail` (`songId`)");
            database.e.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // Row id 42 is the single fixed key for the stored identity hash; INSERT OR REPLACE
            // keeps exactly one row.
            database.e.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e47fbd30e220421ad2b8f6d83f275b06')");
         }

         @Override
         public void b(f.v.a.b db) {
            f.v.a.g.a_2 database = (f.v.a.g.a_2)db;
            database.e.execSQL("DROP TABLE IF EXISTS `songs`");
            database = (f.v.a.g.a_2)db;
            database.e.execSQL("DROP TABLE IF EXISTS `playlists`");
            database = (f.v.a.g.a_2)db;
            database.e.execSQL("DROP TABLE IF EXISTS `playlist_detail`");
            // After dropping the tables, each registered callback in h is notified; a null list is
            // skipped.
            if (AppDatabase_Impl.this.h != null) {
               int size = AppDatabase_Impl.this.h.size();
               int i = 0;

               while(i < size) {
                  AppDatabase_Impl.this.h.get(i).a();
                  ++i;
               }
            }

         }

         @Override
         public void c(f.v.a.b db) {
         }

         @Override
         public void d(f.v.a.b db) {
            // Drop any leftover FTS content sync triggers
            ArrayList triggerNames = new ArrayList();
            // Every trigger name is collected before any is dropped, so the cursor is closed
            // before the schema is altered.
            Cursor cursor = ((f.v.a.g.a_2)db).a("SELECT name FROM sqlite_master WHERE type = 'trigger'");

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
               // Only triggers with this prefix are removed; any other trigger stays.
               if (triggerName.startsWith("room_fts_content_sync_")) {
                  String sql = Strings.concat("DROP TRIGGER IF EXISTS ", triggerName);
                  ((f.v.a.g.a_2)db).e.execSQL(sql);
               }
            }

         }

         @Override
         public j_2.b e(f.v.a.b db) {
            // Compare each table with the schema the entities expect
            HashMap columns = new HashMap(7);
            // The integer after the NOT NULL flag is the column's position in the primary key: 0
            // means not part of it. songs and playlists key on id alone (1); playlist_detail keys
            // on playlistId (1) then songId (2).
            columns.put("id", new d_2.a_2("id", "INTEGER", true, 1, (String)null, 1));
            columns.put("title", new d_2.a_2("title", "TEXT", true, 0, (String)null, 1));
            columns.put("artist", new d_2.a_2("artist", "TEXT", true, 0, (String)null, 1));
            columns.put("thumb", new d_2.a_2("thumb", "TEXT", true, 0, (String)null, 1));
            columns.put("onlinePath", new d_2.a_2("onlinePath", "TEXT", true, 0, (String)null, 1));
            columns.put("offlinePath", new d_2.a_2("offlinePath", "TEXT", true, 0, (String)null, 1));
            columns.put("duration", new d_2.a_2("duration", "INTEGER", true, 0, (String)null, 1));
            HashSet foreignKeys = new HashSet(0);
            HashSet indices = new HashSet(0);
            d_2 expected = new d_2("songs", columns, foreignKeys, indices);
            d_2 existing = d_2.a(db, "songs");
            // Tables are checked in order and the first mismatch returns at once, with expected
            // and found schemas in the message, so later tables are not checked.
            if (!expected.equals(existing)) {
               return new j_2.b(false, "songs(com.selnerio.app.musicdownloader.model.Song).\n Expected:\n" + expected + "\n Found:\n" + existing);
            } else {
               columns = new HashMap(6);
               columns.put("id", new d_2.a_2("id", "INTEGER", true, 1, (String)null, 1));
               columns.put("name", new d_2.a_2("name", "TEXT", true, 0, (String)null, 1));
               columns.put("isSystem", new d_2.a_2("isSystem", "INTEGER", true, 0, (String)null, 1));
               columns.put("isQueue", new d_2.a_2("isQueue", "INTEGER", true, 0, (String)null, 1));
               columns.put("albumId", new d_2.a_2("albumId", "INTEGER", true, 0, (String)null, 1));
               columns.put("createdAt", new d_2.a_2("createdAt", "INTEGER", true, 0, (String)null, 1));
               foreignKeys = new HashSet(0);
               indices = new HashSet(0);
               expected = new d_2("playlists", columns, foreignKeys, indices);
               existing = d_2.a(db, "playlists");
               if (!expected.equals(existing)) {
                  return new j_2.b(false, "playlists(com.selnerio.app.musicdownloader.model.Playlist).\n Expected:\n" + expected + "\n Found:\n" + existing);
               } else {
                  columns = new HashMap(3);
                  columns.put("playlistId", new d_2.a_2("playlistId", "INTEGER", true, 1, (String)null, 1));
                  columns.put("songId", new d_2.a_2("songId", "INTEGER", true, 2, (String)null, 1));
                  columns.put("createdAt", new d_2.a_2("createdAt", "INTEGER", true, 0, (String)null, 1));
                  foreignKeys = new HashSet(2);
                  // The arguments run on-delete then on-update, matching the CREATE statement's ON
                  // DELETE CASCADE and ON UPDATE NO ACTION.
                  foreignKeys.add(new d_2.b("playlists", "CASCADE", "NO ACTION", Arrays.asList("playlistId"), Arrays.asList("id")));
                  foreignKeys.add(new d_2.b("songs", "CASCADE", "NO ACTION", Arrays.asList("songId"), Arrays.asList("id")));
                  indices = new HashSet(2);
                  indices.add(new d_2.d_3("index_playlist_detail_playlistId", false, Arrays.asList("playlistId")));
                  indices.add(new d_2.d_3("index_playlist_detail_songId", false, Arrays.asList("songId")));
                  expected = new d_2("playlist_detail", columns, foreignKeys, indices);
                  existing = d_2.a(db, "playlist_detail");
                  if (!expected.equals(existing)) {
                     return new j_2.b(false, "playlist_detail(com.selnerio.app.musicdownloader.model.PlaylistDetail).\n Expected:\n" + expected + "\n Found:\n" + existing);
                  } else {
                     return new j_2.b(true, (String)null);
                  }
               }
            }
         }
      }, "e47fbd30e220421ad2b8f6d83f275b06", "4365a6808b93fd21e1edb5e805648f34");
      Context context = databaseConfig.b;
      String name = databaseConfig.c;
      // A null context fails here before any open helper is built; a null name is passed through
      // unchanged.
      if (context == null) {
         throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
      } else {
         f.v.a.c.b configuration = new f.v.a.c.b(context, name, openHelperCallback);
         return databaseConfig.a.a(configuration);
      }
   }
}
