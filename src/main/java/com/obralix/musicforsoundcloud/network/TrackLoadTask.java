/*
 * An AsyncTask reads each track's embedded picture with one MediaMetadataRetriever and sets the
 * decoded bitmap on the track object in place. When the loop ends it notifies the adapter so the
 * rows pick up the new artwork. The change appears only if the adapter shows these same LocalTrack
 * objects.
 */
package com.obralix.musicforsoundcloud.network;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.obralix.musicforsoundcloud.adapters.TrackListAdapter;
import com.obralix.musicforsoundcloud.model.LocalTrack;

import java.util.List;

/**
 * Fills in each device track's artwork from the picture embedded in its file, off the main thread,
 * then refreshes the adapter on the main thread.
 */
public class TrackLoadTask extends AsyncTask<String, Integer, String> {
  private FragmentActivity activity;
  private TrackListAdapter adapter;
  /**
   * The track objects are changed from the background thread while the adapter may still be
   * showing them.
   */
  private List<LocalTrack> tracks;

  public TrackLoadTask(FragmentActivity activity, TrackListAdapter adapter, List<LocalTrack> tracks) {
    this.activity = activity;
    this.adapter = adapter;
    this.tracks = tracks;
  }

  /**
   * The permalink field holds the file path of a device track. Files without a picture, or that
   * can't be read, keep their artwork unset.
   */
  @Override
  protected String doInBackground(String... params) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    for (LocalTrack track : tracks) {
      // A file that fails is logged and skipped, so the remaining tracks still load.
      try {
        retriever.setDataSource(track.getPermalinkUrl());
        byte[] picture = retriever.getEmbeddedPicture();
        if (picture != null) {
          track.setArtwork(BitmapFactory.decodeByteArray(picture, 0, picture.length));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // onPostExecute ignores the returned string.
    return "";
  }

  /**
   * Skipped when the activity is gone by the time the task ends.
   */
  @Override
  protected void onPostExecute(String s) {
    if (activity != null && !activity.isFinishing()) {
      adapter.notifyDataSetChanged();
    }
  }
}
