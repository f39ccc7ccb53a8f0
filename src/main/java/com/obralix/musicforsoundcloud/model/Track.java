/*
 * Maps a track JSON object like SimpleTrack does, and also carries like and playback counts that
 * its getters turn into display text.
 */
package com.obralix.musicforsoundcloud.model;

import com.obralix.musicforsoundcloud.util.AppUtils;

public class Track {
  @com.google.gson.annotations.SerializedName("title")
  private String title;

  /**
   * Taken directly from "stream_url", unlike CollectionResponse, which builds its stream address
   * from the uri.
   */
  @com.google.gson.annotations.SerializedName("stream_url")
  private String streamUrl;

  @com.google.gson.annotations.SerializedName("duration")
  private String duration;

  @com.google.gson.annotations.SerializedName("artwork_url")
  private String artworkUrl;

  @com.google.gson.annotations.SerializedName("user")
  private TrackUploader user;

  /**
   * Stored as strings and parsed only when read.
   */
  @com.google.gson.annotations.SerializedName("likes_count")
  private String likesCount;

  @com.google.gson.annotations.SerializedName("playback_count")
  private String playbackCount;

  @com.google.gson.annotations.SerializedName("permalink_url")
  private String permalinkUrl;

  public class TrackUploader {
    public String getUsername() {
      return username;
    }

    @com.google.gson.annotations.SerializedName("username")
    private String username;
  }

  public String getTitle() {
    return title;
  }

  public String getStreamUrl() {
    return streamUrl;
  }

  public String getArtworkUrl() {
    return artworkUrl;
  }

  public TrackUploader getUser() {
    return user;
  }

  public String getDuration() {
    return duration;
  }

  /**
   * Parses the count on each call and hands the number to AppUtils.formatCount; a null or
   * non-numeric value makes Long.parseLong throw NumberFormatException.
   */
  public String getLikesCount() {
    return AppUtils.formatCount(Long.parseLong(likesCount));
  }

  public String getPlaybackCount() {
    return AppUtils.formatCount(Long.parseLong(playbackCount));
  }

  public String getPermalinkUrl() {
    return permalinkUrl;
  }
}
