package com.obralix.musicforsoundcloud.model;

/**
 * Owner data is nested; only its username is exposed.
 */
public class TrackInfo {
  @com.google.a.a.c(a = "id")
  private String trackId;

  @com.google.a.a.c(a = "title")
  private String title;

  @com.google.a.a.c(a = "user")
  private TrackOwner user;

  @com.google.a.a.c(a = "artwork_url")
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
   * Throws NullPointerException when no owner was set.
   */
  public String getUsername() {
    return user.username;
  }

  private class TrackOwner {
    @com.google.a.a.c(a = "username")
    private String username;
  }
}
