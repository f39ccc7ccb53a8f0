/*
 * Maps a user's id, name, avatar url and follower count from JSON; every value, the count
 * included, stays a raw string with no formatting applied, unlike Track's counts.
 */
package com.obralix.musicforsoundcloud.model;

public class User {
  @com.google.gson.annotations.SerializedName("id")
  private String userId;

  @com.google.gson.annotations.SerializedName("username")
  private String username;

  @com.google.gson.annotations.SerializedName("avatar_url")
  private String avatarUrl;

  @com.google.gson.annotations.SerializedName("followers_count")
  private String followersCount;

  public String getUserId() {
    return userId;
  }

  public String getUsername() {
    return username;
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  public String getFollowersCount() {
    return followersCount;
  }
}
