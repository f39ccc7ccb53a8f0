/*
 * Holds a profile's name, bio and avatar bitmap; nothing is set at construction, so each getter
 * returns null until its setter has run.
 */
package com.obralix.musicforsoundcloud.model;

import android.graphics.Bitmap;

public class Profile {
  private String name;
  private String bio;
  private Bitmap avatar;

  public String getName() {
    return name;
  }

  public void setAvatar(Bitmap avatar) {
    this.avatar = avatar;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getBio() {
    return bio;
  }

  public void setBio(String bio) {
    this.bio = bio;
  }

  public Bitmap getAvatar() {
    return avatar;
  }
}
