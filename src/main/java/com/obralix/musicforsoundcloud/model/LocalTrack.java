/*
 * Holds one track's details as a mutable Serializable bean that code such as DownloadTask updates
 * in place. The five-argument constructor sets the title, author, stream and permalink urls and
 * the downloaded flag. Every other field, liked included, stays at its default of null, false or 0
 * until its setter runs.
 */
package com.obralix.musicforsoundcloud.model;

import android.graphics.Bitmap;

import java.io.Serializable;

public class LocalTrack implements Serializable{
  private String title;
  private String author;
  private String streamUrl;
  private String permalinkUrl;
  /**
   * DownloadTask modes 100 and 110 set this to the download's outcome.
   */
  private boolean liked;
  /**
   * DownloadTask modes 111 to 130 set this to whether the file download succeeded.
   */
  private boolean downloaded;
  private String trackId;
  private long duration;
  private String uri;
  private String fileName;
  /**
   * The decoded Bitmap is held directly, so whatever keeps this track also keeps the image in
   * memory.
   */
  private Bitmap artwork;
  private String folder;
  private String filePath;

  /**
   * Leaves every field at its default; DownloadTask uses it with only the title set when it adds a
   * finished download to the shared list.
   */
  public LocalTrack() {
  }

  public LocalTrack(String title, String author, String streamUrl, String permalinkUrl,
      boolean downloaded) {
    this.title = title;
    this.author = author;
    this.streamUrl = streamUrl;
    this.permalinkUrl = permalinkUrl;
    this.downloaded = downloaded;
  }

  public String getTitle() {
    return title;
  }

  public void setDuration(long duration) {
    this.duration = duration;
  }

  public void setArtwork(Bitmap artwork) {
    this.artwork = artwork;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setDownloaded(boolean downloaded) {
    this.downloaded = downloaded;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public void setLiked(boolean liked) {
    this.liked = liked;
  }

  public String getTrackId() {
    return trackId;
  }

  public void setTrackId(String trackId) {
    this.trackId = trackId;
  }

  public long getDuration() {
    return duration;
  }

  public void setStreamUrl(String streamUrl) {
    this.streamUrl = streamUrl;
  }

  public String getStreamUrl() {
    return streamUrl;
  }

  public void setPermalinkUrl(String permalinkUrl) {
    this.permalinkUrl = permalinkUrl;
  }

  public String getPermalinkUrl() {
    return permalinkUrl;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public Bitmap getArtwork() {
    return artwork;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFolder(String folder) {
    this.folder = folder;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public boolean isDownloaded() {
    return downloaded;
  }

  public String getFileName() {
    return fileName;
  }

  public String getFolder() {
    return folder;
  }

  public String getUri() {
    return uri;
  }

  public boolean isLiked() {
    return liked;
  }
}
