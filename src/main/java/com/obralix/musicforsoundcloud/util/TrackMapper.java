/*
 * Converts network track models into LocalTrack for local playback lists, with null input giving
 * null output. Online fields are put into LocalTrack's file slots: artwork URL into file path,
 * like count into file name, playback count into folder, and permalink into uri. The constructor's
 * last argument is always false here.
 */
package com.obralix.musicforsoundcloud.util;

import com.obralix.musicforsoundcloud.model.CollectionResponse;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.SimpleTrack;
import com.obralix.musicforsoundcloud.model.Track;

public class TrackMapper {

    public static LocalTrack toTrack(Track track) {
        LocalTrack mTrack = null;
        if (track != null) {
            mTrack = new LocalTrack(track.getTitle(), track.getUser().getUsername(), track.getDuration(), track.getStreamUrl(), false);
            mTrack.setFilePath(track.getArtworkUrl());
            mTrack.setFileName(track.getLikesCount());
            mTrack.setFolder(track.getPlaybackCount());
            mTrack.setUri(track.getPermalinkUrl());
        }
        return mTrack;
    }

    public static LocalTrack toAlbumTrack(CollectionResponse.CollectionItem trackInfo) {
        LocalTrack mTrack = null;
        if (trackInfo != null) {
            // CollectionItem exposes the username directly, with no nested user object to read.
            mTrack = new LocalTrack(trackInfo.getTitle(), trackInfo.getUsername(), trackInfo.getDuration(), trackInfo.getStreamUrl(), false);
            mTrack.setFilePath(trackInfo.getArtworkUrl());
            mTrack.setFileName(trackInfo.getLikesCount());
            mTrack.setFolder(trackInfo.getPlaybackCount());
            mTrack.setUri(trackInfo.getPermalinkUrl());
        }
        return mTrack;
    }

    public static LocalTrack toPlaylistTrack(SimpleTrack track) {
        LocalTrack mTrack = null;
        if (track != null) {
            // The playlist form sets no like or playback counts, so file name and folder keep
            // whatever LocalTrack's constructor leaves there.
            mTrack = new LocalTrack(track.getTitle(), track.getUser().getUsername(), track.getDuration(), track.getStreamUrl(), false);
            mTrack.setFilePath(track.getArtworkUrl());
            mTrack.setUri(track.getPermalinkUrl());
        }
        return mTrack;
    }
}
