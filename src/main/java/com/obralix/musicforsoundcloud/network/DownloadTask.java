/*
 * Downloads a track file, plus its artwork when a url is given, into the app's external files
 * folder on a background thread, then reports the result on the UI thread. Both download
 * constructors show a loading GIF and count the download for ads. doInBackground then runs
 * downloadTrack, whose downloadFile calls set the success field that onDownloadResult reads. That
 * result updates the track by mode, drops its DownloadRecords entry and reloads the tabs.
 */
package com.obralix.musicforsoundcloud.network;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.model.DownloadRecords;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class DownloadTask extends AsyncTask<String, Integer, String> {
  private Context context;
  private int mode;
  /**
   * Each downloadFile call writes this, so after downloadTrack it reflects only the last call, the
   * track file; a failed artwork download alone does not fail the task.
   */
  private boolean success = false;
  private ImageView imageView;
  private LocalTrack track;
  private String playlistName;
  /**
   * Static, so every task shares it; only the one-argument constructor sets it.
   */
  private static MainActivity activity;

  public DownloadTask(Context context, ImageButton imageView, LocalTrack track, int mode,
      String playlistName) {
    this.context = context;
    this.track = track;
    this.mode = mode;
    // The playlist name is kept only for mode 130, the only mode that updates a playlist row.
    if (mode == 130) {
      this.playlistName = playlistName;
    }
    this.imageView = imageView;
    this.imageView.setVisibility(View.VISIBLE);
    this.imageView.setContentDescription("Gif");
    Glide.with(context)
        .load(AppUtils.getLoadingIcon(context, true))
        .asGif()
        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
        .crossFade()
        .into(this.imageView);
    // Counted at construction, so a task that is built but never executed still advances the ad
    // counter.
    maybeShowInterstitialAd();
  }

  // Mode 999 marks a download started outside the track lists.
  public DownloadTask(Context context, LocalTrack track, ImageView imageView) {
    this.context = context;
    this.track = track;
    this.mode = 999;
    this.imageView = imageView;
    this.imageView.setVisibility(View.VISIBLE);
    this.imageView.setContentDescription("Gif");
    Glide.with(context)
        .load(AppUtils.getLoadingIcon(context, false))
        .asGif()
        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
        .crossFade()
        .into(this.imageView);
    maybeShowInterstitialAd();
  }

  /**
   * Sets the static activity that maybeShowInterstitialAd and mode 999 results use for every task.
   */
  public DownloadTask(MainActivity activity) {
    this.activity = activity;
  }

  // Shows an interstitial ad on every third download started.
  private void maybeShowInterstitialAd() {
    HomeConfig.downloadCount++;
    if (HomeConfig.downloadCount == 3) {
      this.activity.showSecondInterstitialAd();
      HomeConfig.downloadCount = 0;
    }
  }

  /**
   * Appends one line of title, tab and author, e.g. "Song\tArtist", to downloaded_authors.txt in
   * the given folder, creating the file if needed; any error is printed and swallowed, so it never
   * changes the download result.
   */
  private void appendAuthorLog(String path, String title, String author) {
    BufferedWriter bufferedWriter = null;
    try {
      File authorFile = new File(path + "/downloaded_authors.txt");
      if (!authorFile.exists()) {
        authorFile.createNewFile();
      }
      bufferedWriter = new BufferedWriter(new FileWriter(authorFile, true), 1024);
      bufferedWriter.write(title + "\t" + author);
      bufferedWriter.newLine();
      bufferedWriter.close();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (bufferedWriter != null) {
        try {
          bufferedWriter.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  /**
   * Modes 100 and 110 only flip the liked flag, 111–113 the downloaded flag their lists read.
   * Mode 120 updates the stored row, mode 130 the row in playlistName, and other modes such as 999
   * change no track state.
   */
  private void updateTrackState(boolean success) {
    switch (mode) {
      case 100:
      case 110:
        track.setLiked(success);
        break;
      case 111:
      case 112:
      case 113:
        track.setDownloaded(success);
        break;
      case 120:
        track.setDownloaded(success);
        MusicDatabase.getInstance(context).updateRecentTrackLocal(track);
        break;
      case 130:
        track.setDownloaded(success);
        MusicDatabase.getInstance(context).updatePlaylistTrackLocal(track, playlistName);
        break;
      default:
        break;
    }
    // This runs for every mode and both outcomes, and it matches on the permalink url as the path,
    // so the record is found only if it was added with the same title, author, permalink url and
    // mode.
    DownloadRecords.getInstance()
        .remove(track.getTitle(), track.getAuthor(), track.getPermalinkUrl(), mode);
  }

  private void downloadFile(String url, String fileName, String path) {
    InputStream input = null;
    FileOutputStream output = null;
    try {
      File outFile = new File(path, fileName);
      // Rejects names that resolve outside the folder, e.g. path "/d" with fileName "../x.mp3"
      // gives "/x.mp3", which lacks the "/d/" prefix, so nothing is fetched.
      if (!isInsideFolder(new File(path), outFile)) {
        success = false;
        return;
      }
      URL downloadUrl = new URL(url);
      HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
      // These 2000 ms timeouts apply only to this status check, not to the stream opened below.
      connection.setConnectTimeout(2000);
      connection.setReadTimeout(2000);
      int responseCode = connection.getResponseCode();
      connection.disconnect();

      if (responseCode == HttpURLConnection.HTTP_OK) {
        // openStream opens a second request; the first connection is used only to read the status
        // code, and is closed once it is read.
        input = downloadUrl.openStream();
        output = new FileOutputStream(outFile);
        byte[] buffer = new byte[1024];
        if (input != null) {
          int count;
          while ((count = input.read(buffer)) > 0) {
            output.write(buffer, 0, count);
          }
        }
        output.close();
        success = true;
      } else {
        success = false;
      }
    } catch (Exception ignored) {
      success = false;
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException ignored) {
        }
      }
      // The delete runs only when output was opened; a failure before that, such as a non-200
      // status, never created the file.
      if (output != null) {
        try {
          output.close();
        } catch (IOException ignored) {
        }
        // A copy cut short leaves no partial file for the Downloaded list to show.
        if (!success) new File(path, fileName).delete();
      }
    }
  }

  /**
   * Compares canonical paths, so ".." and symbolic links are resolved first; the added separator
   * keeps the folder itself out, and also a sibling such as "/d2" checked against "/d".
   */
  private static boolean isInsideFolder(File folder, File file) throws IOException {
    String folderPath = folder.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    return filePath.startsWith(folderPath + File.separator);
  }

  /**
   * params hold, in order, the download url, base file name, extension, author and artwork url;
   * e.g. "Song" and "mp3" give Song.mp3 in the "downloaded" folder under the app's external files
   * folder.
   */
  protected String downloadTrack(String... params) {
    String downloadUrl = params[0];
    String fileName = params[1] + "." + params[2];
    String filePath = context.getExternalFilesDir(null) + "/downloaded";

    // Artwork is optional: a null or empty url skips it, otherwise the extension is taken from the
    // last dot, e.g. a url ending "cover.jpg" gives "Song.jpg" in the trackart subfolder.
    String artworkUrl = params[4];
    if (artworkUrl != null && !artworkUrl.isEmpty()) {
      String fileExtension = artworkUrl.substring(artworkUrl.lastIndexOf("."));
      String artworkName = params[1] + fileExtension;
      // downloadFile creates no folders, so if trackart or downloaded is missing, FileOutputStream
      // throws and that file counts as failed.
      String artworkPath = filePath + "/trackart";
      downloadFile(artworkUrl, artworkName, artworkPath);
    }
    downloadFile(downloadUrl, fileName, filePath);

    if (success) {
      appendAuthorLog(filePath, params[1], params[3]);
      // Reads the shared list stored under key 3, adds a record with only the title set, and
      // stores it back, all on the background thread.
      List downloadedTracks = (List) AppDataStore.getInstance().get(3);
      LocalTrack trackRecord = new LocalTrack();
      trackRecord.setTitle(params[1]);
      downloadedTracks.add(trackRecord);
      AppDataStore.getInstance().put(3, downloadedTracks);
    }
    return "";
  }

  public void setImageView(ImageView imageView) {
    this.imageView = imageView;
  }

  /**
   * Runs on the UI thread after doInBackground; for any mode but 999 the context must be a
   * MainActivity, since it is cast to reload the tabs.
   */
  protected void onDownloadResult(String message) {
    super.onPostExecute(message);
    if (success) {
      imageView.setVisibility(View.GONE);
      updateTrackState(true);
      Toast.makeText(context, R.string.msg_track_download_ok, Toast.LENGTH_SHORT).show();
      if (mode != 999) {
        ((MainActivity) context).reloadTabs();
        if (mode == 130) {
          ((MainActivity) context).updateItemAt(4, -1);
        }
      } else {
        activity.reloadTabs();
      }
    } else {
      // On failure the view stays visible and its image is set to a download icon: ic_download for
      // mode 999 and ic_download_mini otherwise.
      imageView.setVisibility(View.VISIBLE);
      if (mode == 999) {
        imageView.setImageResource(R.drawable.ic_download);
      } else {
        imageView.setImageResource(R.drawable.ic_download_mini);
      }
      updateTrackState(false);
      Toast.makeText(context, R.string.msg_track_download_failed, Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected String doInBackground(String... params) {
    return downloadTrack(params);
  }

  @Override
  protected void onPostExecute(String s) {
    onDownloadResult(s);
  }
}
