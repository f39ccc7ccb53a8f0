package com.obralix.musicforsoundcloud.model;

/**
 * Like Track, but without like or play counts.
 */
public class SimpleTrack {
  @com.google.a.a.c(a = "title")
  private String title;

  @com.google.a.a.c(a = "stream_url")
  private String streamUrl;

  @com.google.a.a.c(a = "duration")
  private String duration;

  @com.google.a.a.c(a = "artwork_url")
  private String artworkUrl;

  @com.google.a.a.c(a = "user")
  private SimpleTrackUser user;

  @com.google.a.a.c(a = "permalink_url")
  private String permalinkUrl;

  public class SimpleTrackUser {
    public String getUsername() {
      return username;
    }

    @com.google.a.a.c(a = "username")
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
   * May return null when no user was set; callers must check before reading the username.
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
