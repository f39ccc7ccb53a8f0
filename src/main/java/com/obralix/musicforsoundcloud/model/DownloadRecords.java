/*
 * Keeps one in-memory list of records, each matched by title, author, path and an int mode, shared
 * through a lazily created singleton.
 */
package com.obralix.musicforsoundcloud.model;

import java.util.ArrayList;
import java.util.List;

public class DownloadRecords {
  private static DownloadRecords instance;
  private static List<Record> records;

  /**
   * The list is created together with the instance, so add, remove and contains rely on
   * getInstance having run first.
   */
  public static DownloadRecords getInstance() {
    if (instance == null) {
      instance = new DownloadRecords();
      records = new ArrayList<>();
    }
    return instance;
  }

  /**
   * Duplicates are allowed, and each copy needs its own remove call.
   */
  public void add(String title, String author, String path, int mode) {
    records.add(new Record(title, author, path, mode));
  }

  /**
   * Removes only the first exact match and does nothing when none matches; a null title, author or
   * path argument throws NullPointerException from equals.
   */
  public void remove(String title, String author, String path, int mode) {
    int position = -1;
    for (int i = 0; i < records.size(); i++) {
      Record record = records.get(i);
      if (title.equals(record.title) && mode == record.type && author.equals(record.author)
          && path.equals(record.path)) {
        position = i;
        break;
      }
    }
    if (position != -1) {
      records.remove(position);
    }
  }

  /**
   * True only when title, author, path and mode all match one record.
   */
  public boolean contains(String title, String author, String path, int mode) {
    boolean contains = false;
    Record record;
    for (int i = 0; i < records.size(); i++) {
      record = records.get(i);
      if (title.equals(record.title) && mode == record.type && author.equals(record.author)
          && path.equals(record.path)) {
        contains = true;
        break;
      }
    }
    return contains;
  }

  private class Record {
    private String title;
    private String author;
    private String path;
    private int type;

    public Record(String title, String author, String path, int type) {
      this.title = title;
      this.author = author;
      this.path = path;
      this.type = type;
    }
  }
}
