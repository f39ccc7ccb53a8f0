/*
 * Process-wide singleton around one writable SQLite database, with tables for playlists, playlist
 * tracks, recently played tracks and search history. On insert, LocalTrack getters are mapped to
 * named columns; the readers map column positions 0 to 6 back to setters, so the tables' column
 * order must match that mapping. Recent tracks and search history are move-to-front lists capped
 * at 50. Each change reads the whole list, empties the table and reinserts with order_inserted set
 * to the list index. Playlists and their tracks are linked only by playlist name, and single track
 * rows are addressed by title plus playlist name.
 */
package com.obralix.musicforsoundcloud.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Handler;

import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.Profile;
import com.obralix.musicforsoundcloud.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class MusicDatabase {

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static MusicDatabase instance;
    private SQLiteDatabase database;

    /**
     * Opens the writable database once; every method uses this handle.
     */
    protected MusicDatabase(Context context) {
        PlaylistDatabaseHelper helper = new PlaylistDatabaseHelper(context);
        database = helper.getWritableDatabase();
    }

    /**
     * Only the first call's context is used to build the instance; later arguments are ignored.
     */
    public static MusicDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MusicDatabase(context);
        }
        return instance;
    }

    /**
     * Writes tracks in list order with order_inserted equal to the index, which getRecentTracks
     * sorts by. Callers empty the table first, so indexes restart at 0. Artwork bytes and the file
     * path are put only when non-null; otherwise those columns are left out of the row.
     */
    private void insertRecentTracks(List<LocalTrack> tracks) {
        for (int i = 0; i < tracks.size(); i++) {
            LocalTrack t = tracks.get(i);
            ContentValues values = new ContentValues();
            values.put("track_title", t.getTitle());
            values.put("track_artist", t.getAuthor());
            values.put("track_duration", t.getStreamUrl());
            values.put("track_path", t.getPermalinkUrl());
            // The flag is stored as 1 or 0, and the readers treat any nonzero value as downloaded.
            values.put("is_local", t.isDownloaded() ? 1 : 0);
            if (t.getArtwork() != null) {
                values.put("track_art_local", BitmapUtils.toBytes(t.getArtwork()));
            }
            if (t.getFilePath() != null) {
                values.put("track_art_remote", t.getFilePath());
            }
            values.put("order_inserted", i);
            database.insert("toh_recent", null, values);
        }
    }

    /**
     * Same index-as-order scheme as insertRecentTracks, with one term per row.
     */
    private void insertSearchHistory(List<String> tracks) {
        for (int i = 0; i < tracks.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("track_title", tracks.get(i));
            values.put("order_inserted", i);
            database.insert("toh_search_history", null, values);
        }
    }

    /**
     * Removes every track row of one playlist. deletePlaylist calls it before removing the
     * playlist row.
     */
    private void deletePlaylistTracks(String playlistName) {
        String[] whereArgs = {playlistName};
        database.delete("toh_pl_track", "playlist_name = ?", whereArgs);
    }

    /**
     * Moves the term to the front of a list capped at 50. For example, with 50 entries a new term
     * goes to index 0 and the last entry is dropped, keeping 50. A term already at index 7 moves
     * to 0 and the size stays the same. Below 50 entries, a new term grows the list by one.
     */
    private void addSearchHistory(String search) {
        List<String> currentList = getSearchHistory();
        // The table is emptied up front because every branch below rewrites the full list from
        // order_inserted 0.
        database.delete("toh_search_history", null, null);
        int cnt = currentList.size();
        int idx = -1;
        for (int i = 0; i < cnt; i++) {
            if (currentList.get(i).equals(search)) {
                idx = i;
                break;
            }
        }
        if (cnt < 50) {
            if (idx != -1) {
                List<String> newList = new ArrayList<>();
                newList.add(search);
                for (int i = 0; i < cnt; i++) {
                    if (i != idx) {
                        String t = currentList.get(i);
                        newList.add(t);
                    }
                }
                insertSearchHistory(newList);
            } else {
                List<String> newList = new ArrayList<>();
                newList.add(search);
                for (int i = 0; i < cnt; i++) {
                    String t = currentList.get(i);
                    newList.add(t);
                }
                insertSearchHistory(newList);
            }
        } else {
            if (idx != -1) {
                List<String> newList = new ArrayList<>();
                newList.add(search);
                for (int i = 0; i < cnt; i++) {
                    if (i != idx) {
                        String t = currentList.get(i);
                        newList.add(t);
                    }
                }
                insertSearchHistory(newList);
            } else {
                // Reached only with 50 or more entries and a new term: prepend it, then drop the
                // oldest.
                currentList.add(0, search);
                currentList.remove(currentList.size() - 1);
                insertSearchHistory(currentList);
            }
        }
    }

    /**
     * Returns a Profile holding only the name from column 0, or null when no row matches. If
     * several rows match, the last one read wins.
     */
    public Profile getPlaylist(String name) {
        Cursor cursor = database.rawQuery("SELECT * FROM toh_playlist WHERE playlist_name = ?", new String[]{name});
        Profile ret = null;
        if (cursor != null) {
            // On an empty result the cursor reports isAfterLast, so the loop body never runs.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Profile profile = new Profile();
                profile.setName(cursor.getString(0));
                ret = profile;
                cursor.moveToNext();
            }

            cursor.close();
        }
        return ret;
    }

    /**
     * Returns every playlist as a name-only Profile, in whatever order SQLite yields them, since
     * the query has no ORDER BY.
     */
    public List<Profile> getPlaylists() {
        List<Profile> playlists = new ArrayList<>();

        Cursor cursor = database.rawQuery("SELECT * FROM toh_playlist", null);

        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                Profile profile = new Profile();
                profile.setName(cursor.getString(0));
                playlists.add(profile);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return playlists;
    }

    /**
     * Same move-to-front, cap-of-50 scheme as search history. A track counts as a repeat when its
     * title matches, so the new object replaces the stored copy with the same title.
     */
    public void addRecentTrack(LocalTrack track) {
        List<LocalTrack> currentList = getRecentTracks();
        // Emptied right after reading because insertRecentTracks only appends.
        clearRecentTracks();
        int cnt = currentList.size();
        int idx = -1;
        for (int i = 0; i < cnt; i++) {
            if (track.getTitle().equals(currentList.get(i).getTitle())) {
                idx = i;
                break;
            }
        }
        if (cnt < 50) {
            if (idx != -1) {
                List<LocalTrack> newList = new ArrayList<>();
                newList.add(track);
                for (int i = 0; i < cnt; i++) {
                    if (i != idx) {
                        newList.add(currentList.get(i));
                    }
                }
                insertRecentTracks(newList);
            } else {
                List<LocalTrack> newList = new ArrayList<>();
                newList.add(track);
                for (int i = 0; i < cnt; i++) {
                    newList.add(currentList.get(i));
                }
                insertRecentTracks(newList);
            }
        } else {
            if (idx != -1) {
                List<LocalTrack> newList = new ArrayList<>();
                newList.add(track);
                for (int i = 0; i < cnt; i++) {
                    if (i != idx) {
                        newList.add(currentList.get(i));
                    }
                }
                insertRecentTracks(newList);
            } else {
                currentList.add(0, track);
                currentList.remove(currentList.size() - 1);
                insertRecentTracks(currentList);
            }
        }
    }

    /**
     * Changes only is_local, on the rows matching both title and playlist name.
     */
    public void updatePlaylistTrackLocal(LocalTrack track, String playlistName) {
        ContentValues values = new ContentValues();
        values.put("is_local", track.isDownloaded() ? 1 : 0);
        String selection = "track_title = ? and playlist_name = ?";
        String[] selectionArgs = {track.getTitle(), playlistName};
        database.update("toh_pl_track", values, selection, selectionArgs);
    }

    /**
     * Creates the target playlist, then appends a copy of every source track row. createPlaylist
     * does not report whether its row was added, so the tracks are appended either way.
     */
    public void copyPlaylistTracks(String srcPlaylist, String newPlaylist) {
        createPlaylist(newPlaylist);
        List<LocalTrack> allTracks = getPlaylistTracks(srcPlaylist);
        insertPlaylistTracks(allTracks, newPlaylist);
    }

    /**
     * Writes one row per track, with the same column mapping as recent tracks plus playlist_name.
     * It does not look for existing rows.
     */
    public void insertPlaylistTracks(List<LocalTrack> tracks, String playlistName) {
        for (int i = 0; i < tracks.size(); i++) {
            LocalTrack t = tracks.get(i);
            ContentValues values = new ContentValues();
            values.put("track_title", t.getTitle());
            values.put("track_artist", t.getAuthor());
            values.put("track_duration", t.getStreamUrl());
            values.put("track_path", t.getPermalinkUrl());
            values.put("is_local", t.isDownloaded() ? 1 : 0);
            if (t.getArtwork() != null) {
                values.put("track_art_local", BitmapUtils.toBytes(t.getArtwork()));
            }
            if (t.getFilePath() != null) {
                values.put("track_art_remote", t.getFilePath());
            }
            values.put("playlist_name", playlistName);
            database.insert("toh_pl_track", null, values);
        }
    }

    /**
     * Rebuilds LocalTrack objects by column position, sorted by order_inserted. A null or
     * zero-length blob is treated as no artwork.
     */
    public List<LocalTrack> getRecentTracks() {
        List<LocalTrack> ret = new ArrayList<>();

        Cursor cursor = database.rawQuery("SELECT * FROM toh_recent ORDER BY order_inserted ASC", null);

        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                LocalTrack track = new LocalTrack();
                track.setTitle(cursor.getString(0));
                track.setAuthor(cursor.getString(1));
                track.setStreamUrl(cursor.getString(2));
                track.setPermalinkUrl(cursor.getString(3));
                boolean isLocal = cursor.getInt(4) != 0;
                if (isLocal) {
                    track.setDownloaded(true);
                } else {
                    track.setDownloaded(false);
                }
                byte[] artData = cursor.getBlob(5);
                // Load artwork if it is not null
                if ((artData != null) && (artData.length > 0)) {
                    Bitmap base = BitmapUtils.toBitmap(artData);
                    track.setArtwork(base);
                }
                track.setFilePath(cursor.getString(6));

                ret.add(track);
                cursor.moveToNext();
            }

            cursor.close();
        }
        return ret;
    }

    /**
     * Updates is_local on every recent row with that title.
     */
    public void updateRecentTrackLocal(LocalTrack track) {
        ContentValues values = new ContentValues();
        values.put("is_local", track.isDownloaded() ? 1 : 0);
        String selection = "track_title = ?";
        String[] selectionArgs = {track.getTitle()};
        database.update("toh_recent", values, selection, selectionArgs);
    }

    /**
     * Any exception from the insert is caught and dropped. The new-playlist dialog in
     * SongToPlaylistActivity checks for duplicate names itself before calling this.
     */
    public void createPlaylist(String name) {
        ContentValues values = new ContentValues();
        values.put("playlist_name", name);
        try {
            database.insert("toh_playlist", null, values);
        } catch (Exception e) {
        }
    }

    public void deletePlaylistTrack(String title, String playlistName) {
        String[] whereArgs = {title, playlistName};
        database.delete("toh_pl_track", "track_title = ? AND playlist_name = ?", whereArgs);
    }

    public void clearRecentTracks() {
        database.delete("toh_recent", null, null);
    }

    /**
     * Deletes the track rows first and then the playlist row, both matched by name.
     */
    public void deletePlaylist(String playlistName) {
        deletePlaylistTracks(playlistName);
        String[] whereArgs = {playlistName};
        database.delete("toh_playlist", "playlist_name = ?", whereArgs);
    }

    /**
     * Returns terms in order_inserted order. The most recent term comes first, because
     * addSearchHistory writes the newest at index 0.
     */
    public List<String> getSearchHistory() {
        List<String> ret = new ArrayList<>();

        Cursor cursor = database.rawQuery("SELECT * FROM toh_search_history ORDER BY order_inserted ASC", null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ret.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Uses the same column mapping as getRecentTracks, with no ORDER BY. Each row is built inside
     * a try, so a row that fails to read or decode is skipped instead of ending the whole load.
     */
    public List<LocalTrack> getPlaylistTracks(String playlistName) {
        List<LocalTrack> ret = new ArrayList<>();

        Cursor cursor = database.rawQuery("SELECT * FROM toh_pl_track WHERE playlist_name = ?", new String[]{playlistName});

        if (cursor != null) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                try {
                    LocalTrack track = new LocalTrack();
                    track.setTitle(cursor.getString(0));
                    track.setAuthor(cursor.getString(1));
                    track.setStreamUrl(cursor.getString(2));
                    track.setPermalinkUrl(cursor.getString(3));
                    boolean isLocal = cursor.getInt(4) != 0;
                    if (isLocal) {
                        track.setDownloaded(true);
                    } else {
                        track.setDownloaded(false);
                    }
                    byte[] artData = cursor.getBlob(5);
                    // Load artwork if it is not null
                    if ((artData != null) && (artData.length > 0)) {
                        Bitmap base = BitmapUtils.toBitmap(artData);
                        track.setArtwork(base);
                    }
                    track.setFilePath(cursor.getString(6));

                    ret.add(track);
                } catch (Exception e) {
                }
                cursor.moveToNext();
            }

            cursor.close();
        }
        return ret;
    }

    /**
     * Removes the first entry with that title and rewrites the table with compacted indexes. When
     * no entry matches, the table is left untouched.
     */
    public void removeRecentTrack(String title) {
        List<LocalTrack> currentList = getRecentTracks();
        int idx = -1;
        int cnt = currentList.size();
        for (int i = 0; i < cnt; i++) {
            if (title.equals(currentList.get(i).getTitle())) {
                idx = i;
                break;
            }
        }
        if (idx != -1) {
            currentList.remove(idx);
            clearRecentTracks();
            insertRecentTracks(currentList);
        }
    }

    /**
     * Posts the update to a Handler on the calling thread's looper, so it runs later on that same
     * thread, not in the background. The calling thread must have a Looper.
     */
    public void addSearchHistoryAsync(final String search) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                addSearchHistory(search);
            }
        });
    }
}
