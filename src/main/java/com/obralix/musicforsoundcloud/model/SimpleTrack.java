/*
 * Maps a track JSON object to its title, stream url, duration, artwork url, permalink and
 * uploader, with fields filled by Gson from the annotated keys.
 */
package com.obralix.musicforsoundcloud.model;

public class SimpleTrack {
  @com.google.gson.annotations.SerializedName("title")
  private String title;

  @com.google.gson.annotations.SerializedName("stream_url")
  private String streamUrl;

  /**
   * Kept as the raw JSON text; no parsing or unit conversion happens here.
   */
  @com.google.gson.annotations.SerializedName("duration")
  private String duration;

  @com.google.gson.annotations.SerializedName("artwork_url")
  private String artworkUrl;

  @com.google.gson.annotations.SerializedName("user")
  private SimpleTrackUser user;

  @com.google.gson.annotations.SerializedName("permalink_url")
  private String permalinkUrl;

  public class SimpleTrackUser {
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

  /**
   * Returns the nested uploader, or null when the JSON had no "user" object; the name is read
   * through SimpleTrackUser.
   */
  public SimpleTrackUser getUser() {
    return user;
  }

  public String getDuration() {
    return duration;
  }

  public String getPermalinkUrl() {
    return permalinkUrl;
  }
}
