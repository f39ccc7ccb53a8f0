/*
 * Stores one track as a recent track in MusicDatabase on a background thread, then asks the pager
 * adapter on the UI thread to refresh its third tab; the execute params are ignored.
 */
package com.obralix.musicforsoundcloud.network;

import android.content.Context;
import android.os.AsyncTask;

import com.obralix.musicforsoundcloud.adapters.MainPagerAdapter;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.model.LocalTrack;

public class TrackSaveTask extends AsyncTask<String, Integer, String> {
  private Context context;
  private MainPagerAdapter listener;
  private LocalTrack track;

  public TrackSaveTask(Context context, MainPagerAdapter listener, LocalTrack track) {
    this.context = context;
    this.listener = listener;
    this.track = track;
  }

  protected String saveTrack(String... params) {
    MusicDatabase.getInstance(context).addRecentTrack(track);
    return "";
  }

  protected void notifyDone(String message) {
    // Runs only after the insert in doInBackground has finished, so the refresh always follows the
    // write.
    super.onPostExecute(message);
    listener.refreshThirdTab();
  }

  @Override
  protected String doInBackground(String... params) {
    return saveTrack(params);
  }

  @Override
  protected void onPostExecute(String s) {
    notifyDone(s);
  }
}
