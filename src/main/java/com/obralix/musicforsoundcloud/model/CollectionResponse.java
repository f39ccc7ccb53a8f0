/*
 * Maps a JSON object whose "collection" array holds items that each wrap a "track" object, with
 * fields filled by Gson from the annotated keys. Callers read each CollectionItem through getters
 * that reach into the nested track and its user, so the private track and user classes never leave
 * this file.
 */
package com.obralix.musicforsoundcloud.model;

import com.obralix.musicforsoundcloud.util.AppUtils;

import java.util.List;

public class CollectionResponse {
  @com.google.gson.annotations.SerializedName("collection")
  private List<CollectionItem> collection;

  public List<CollectionItem> getCollection() {
    return this.collection;
  }

  public class CollectionItem {
    public String getTitle() {
      return this.track.title;
    }

    /**
     * Throws NullPointerException when the JSON had no "track" or "user" object.
     */
    public String getUsername() {
      return this.track.user.username;
    }

    public String getArtworkUrl() {
      return this.track.artworkUrl;
    }

    /**
     * Builds the stream address from the track's uri, e.g. uri "<u>" becomes "<u>/stream"; a null
     * uri yields the text "null/stream".
     */
    public String getStreamUrl() {
      return this.track.uri + "/stream";
    }

    public String getDuration() {
      return this.track.duration;
    }

    /**
     * Counts arrive as JSON strings and are parsed on each call; a missing or non-numeric value
     * makes Long.parseLong throw NumberFormatException.
     */
    public String getLikesCount() {
      return AppUtils.formatCount(Long.parseLong(this.track.likesCount));
    }

    public String getPlaybackCount() {
      return AppUtils.formatCount(Long.parseLong(this.track.playbackCount));
    }

    public String getPermalinkUrl() {
      return this.track.permalinkUrl;
    }

    @com.google.gson.annotations.SerializedName("track")
    private CollectionTrack track;
  }

  private class CollectionTrack {
    @com.google.gson.annotations.SerializedName("title")
    private String title;

    @com.google.gson.annotations.SerializedName("uri")
    private String uri;
    @com.google.gson.annotations.SerializedName("duration")
    private String duration;

    @com.google.gson.annotations.SerializedName("artwork_url")
    private String artworkUrl;

    @com.google.gson.annotations.SerializedName("user")
    private CollectionUser user;

    @com.google.gson.annotations.SerializedName("likes_count")
    private String likesCount;

    @com.google.gson.annotations.SerializedName("playback_count")
    private String playbackCount;

    @com.google.gson.annotations.SerializedName("permalink_url")
    private String permalinkUrl;
  }

  private class CollectionUser {
    @com.google.gson.annotations.SerializedName("username")
    private String username;
  }
}
