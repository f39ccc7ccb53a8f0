/*
 * Creates and upgrades the local SQLite database "toh_music4soundcloud". The schema has four
 * tables: playlists, the tracks in each playlist, recently played tracks and search history. When
 * the version changes, onUpgrade drops all four tables and rebuilds them through onCreate, so
 * every stored row is lost.
 */
package com.obralix.musicforsoundcloud.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlaylistDatabaseHelper extends SQLiteOpenHelper {
    //stores the context
    private final Context context;

    public PlaylistDatabaseHelper(Context context) {
        // Version 1 is the schema version; raising it makes SQLiteOpenHelper call onUpgrade on
        // devices that have an older database.
        super(context, "toh_music4soundcloud", null, 1);
        //register the context
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS toh_playlist(playlist_name TEXT PRIMARY KEY);");
        // The composite key lets one title appear in several playlists but only once in each;
        // adding the same title to the same playlist again violates the key.
        db.execSQL("CREATE TABLE IF NOT EXISTS toh_pl_track(track_title TEXT, track_artist TEXT, track_duration TEXT, track_path TEXT,is_local INTEGER, track_art_local BLOB, track_art_remote TEXT, playlist_name TEXT,PRIMARY KEY (track_title, playlist_name),FOREIGN KEY(playlist_name) REFERENCES toh_playlist(playlist_name));");
        // Recent tracks and search history are keyed by title alone, so each title can hold only
        // one row in each table.
        db.execSQL("CREATE TABLE IF NOT EXISTS toh_recent(track_title TEXT PRIMARY KEY,track_artist TEXT, track_duration TEXT, track_path TEXT,is_local INTEGER, track_art_local BLOB, track_art_remote TEXT,order_inserted INTEGER);");
        db.execSQL("CREATE TABLE IF NOT EXISTS toh_search_history(track_title TEXT PRIMARY KEY, order_inserted INTEGER);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The track table is dropped first because its playlist_name column references
        // toh_playlist.
        db.execSQL("DROP TABLE IF EXISTS toh_pl_track");
        db.execSQL("DROP TABLE IF EXISTS toh_playlist");
        db.execSQL("DROP TABLE IF EXISTS toh_recent");
        db.execSQL("DROP TABLE IF EXISTS toh_search_history");
        onCreate(db);
    }
}
