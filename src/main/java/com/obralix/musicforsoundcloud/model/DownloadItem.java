/*
 * Pairs a download id and title, both fixed at construction, with a content Uri and file path that
 * stay null until their setters are called.
 */
package com.obralix.musicforsoundcloud.model;

import android.net.Uri;

public class DownloadItem {
  private long downloadId;
  private String title;
  private Uri uri;
  private String path;

  public DownloadItem(long downloadId, String title) {
    this.downloadId = downloadId;
    this.title = title;
  }

  public long getDownloadId() {
    return downloadId;
  }

  public void setUri(Uri uri) {
    this.uri = uri;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getTitle() {
    return title;
  }

  public String getPath() {
    return path;
  }

  public Uri getUri() {
    return uri;
  }
}
