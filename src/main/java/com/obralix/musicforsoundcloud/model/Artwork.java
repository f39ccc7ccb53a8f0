/*
 * Holds one artwork entry: its url is fixed at construction, while the display name and decoded
 * bitmap start null and are filled in later through setters.
 */
package com.obralix.musicforsoundcloud.model;

import android.graphics.Bitmap;

public class Artwork {
  private String url;
  private String name;
  private Bitmap bitmap;

  public Artwork(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }

  public void setBitmap(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Bitmap getBitmap() {
    return bitmap;
  }
}
