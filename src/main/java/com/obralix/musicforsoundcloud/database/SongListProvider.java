/*
 * Chooses which track list to return from a source type and subtype held in AppDataStore slots.
 * The result is a list stored there as is, a filtered view of a stored list, or rows from
 * MusicDatabase. Static helpers filter the stored lists by track id or author, make shallow
 * copies, and keep only LocalTrack elements from mixed lists.
 */
package com.obralix.musicforsoundcloud.database;

import android.content.Context;

import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.network.AppDataStore;

import java.util.ArrayList;
import java.util.List;

public class SongListProvider {

    /**
     * Lấy ra bài hát từ nguồn lưu trữ
     *
     * @return danh sách bài hát
     */
    public static List<LocalTrack> getSongsForSource(Context context, String key) {
        // Reads the source type from slot 4 and, for types 1 and 3, a subtype from slot 5. Each
        // matched combination returns its list directly, so callers get the same instance the
        // store holds, not a copy. Unmatched combinations and any exception, such as a failed cast
        // or unboxing, fall through to the empty list.
        List<LocalTrack> ret = new ArrayList<>();
        try {
            int srcType = (int) AppDataStore.getInstance().get(4);

            if (srcType == 0) {
                return (List<LocalTrack>) AppDataStore.getInstance().get(1);
            }
            else if (srcType == 1) {
                int subType = (int) AppDataStore.getInstance().get(5);
                if(subType == 0) {
                    return (List<LocalTrack>) AppDataStore.getInstance().get(10);
                } else if(subType == 1) {
                    return (List<LocalTrack>) AppDataStore.getInstance().get(11);
                } else if(subType == 2) {
                    return (List<LocalTrack>) AppDataStore.getInstance().get(12);
                } else if(subType == 3) {
                    return (List<LocalTrack>) AppDataStore.getInstance().get(13);
                }
            }
            // For Recent Songs
            else if (srcType == 2) {
                return MusicDatabase.getInstance(context).getRecentTracks();
            }
            else if (srcType == 3) {
                int subType = (int) AppDataStore.getInstance().get(5);
                if (subType == 0) {
                    return (List<LocalTrack>) AppDataStore.getInstance().get(3);
                } else if (subType == 1) {
                    // The "SoundCloud" key takes the whole list
                    if (key.equals("SoundCloud")) {
                        return (List<LocalTrack>) AppDataStore.getInstance().get(3);
                    } else {
                        // Any other key is compared against the track ids of the slot 2 list.
                        return getSongsByAlbum(key);
                    }
                } else if (subType == 2) {
                    return findByArtist(key);
                } else if (subType == 3) {
                    return (List<LocalTrack>) AppDataStore.getInstance().get(2);
                }
            }
            // For playlist
            else if (srcType == 4) {
                return MusicDatabase.getInstance(context).getPlaylistTracks(key);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return ret;
    }

    /**
     * Keeps the tracks from slot 2 whose getTrackId equals the argument; tracks with a null id are
     * skipped. The original order is kept.
     */
    public static List<LocalTrack> getSongsByAlbum(String albumTitle) {
        List<LocalTrack> result = new ArrayList<>();
        List<LocalTrack> list = (List<LocalTrack>) AppDataStore.getInstance().get(2);
        LocalTrack song;
        for (int i = 0; i < list.size(); i++) {
            song = list.get(i);
            if (song.getTrackId() != null) {
                if (song.getTrackId().equals(albumTitle)) {
                    result.add(song);
                }
            }
        }
        return result;
    }

    /**
     * Shallow copy: a new list holding the same LocalTrack objects. Reordering the copy leaves ori
     * unchanged, but edits to a track show in both.
     */
    public static List<LocalTrack> copyList(List<LocalTrack> ori) {
        List<LocalTrack> copiedList = new ArrayList<>();
        copiedList.clear();
        copiedList.addAll(ori);
        return copiedList;
    }

    /**
     * Tìm bài hát theo tên nghệ sĩ
     */
    public static List<LocalTrack> findByArtist(String artist) {
        // Exact, case-sensitive author match over slot 2 and then slot 3, with results in that
        // order. A track object present in both lists appears twice.
        List<LocalTrack> ret = new ArrayList<>();

        List<LocalTrack> deviceTrackList = (List<LocalTrack>) AppDataStore.getInstance().get(2);
        for (int i = 0; i < deviceTrackList.size(); i++) {
            String author = deviceTrackList.get(i).getAuthor();
            if (author != null) {
                if (author.equals(artist)) {
                    ret.add(deviceTrackList.get(i));
                }
            }
        }
        List<LocalTrack> remoteTrackList = (List<LocalTrack>) AppDataStore.getInstance().get(3);
        for (int i = 0; i < remoteTrackList.size(); i++) {
            String author = remoteTrackList.get(i).getAuthor();
            if (author != null) {
                if (author.equals(artist)) {
                    ret.add(remoteTrackList.get(i));
                }
            }
        }
        return ret;
    }

    /**
     * Keeps the elements that cast to LocalTrack and skips the rest. A null element casts without
     * error and is kept.
     */
    public static List<LocalTrack> castTracks(List<Object> tracks) {
        List<LocalTrack> tempTracks = new ArrayList<>();
        tempTracks.clear();
        LocalTrack lt;
        for (int i = 0; i < tracks.size(); i++) {
            try {
                lt = (LocalTrack) tracks.get(i);
            } catch (Exception e) {
                continue;
            }
            tempTracks.add(lt);
        }
        return tempTracks;
    }
}
