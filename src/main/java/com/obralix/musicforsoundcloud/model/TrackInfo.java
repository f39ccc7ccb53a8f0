/*
 * Maps a track's id, title, artwork url and uploader name from JSON; the JSON "id" key lands in
 * trackId.
 */
package com.obralix.musicforsoundcloud.model;

public class TrackInfo {
  @com.google.gson.annotations.SerializedName("id")
  private String trackId;

  @com.google.gson.annotations.SerializedName("title")
  private String title;

  @com.google.gson.annotations.SerializedName("user")
  private TrackOwner user;

  @com.google.gson.annotations.SerializedName("artwork_url")
  private String artworkUrl;

  public String getTitle() {
    return title;
  }

  public String getTrackId() {
    return trackId;
  }

  public String getArtworkUrl() {
    return artworkUrl;
  }

  /**
   * Flattens the nested owner, and throws NullPointerException when the JSON had no "user" object.
   */
  public String getUsername() {
    return user.username;
  }

  private class TrackOwner {
    @com.google.gson.annotations.SerializedName("username")
    private String username;
  }
}
