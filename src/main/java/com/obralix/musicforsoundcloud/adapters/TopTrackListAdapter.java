/*
 * Supplies rows for a mixed list of native ad views and LocalTrack objects, using a track layout
 * that also shows play and like counts. Ad rows move the stored ad view into the row's container.
 * Track rows bind their fields, and open SongToPlaylistActivity from the add button. The download
 * button records the download in DownloadRecords under the fixed request code 100 and starts a
 * DownloadTask, and that record makes later binds show a loading animation. The playing icon
 * depends on session and mode values read from AppDataStore on every bind.
 */
package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.NativeExpressAdView;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.activities.SongToPlaylistActivity;
import com.obralix.musicforsoundcloud.model.DownloadRecords;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.network.DownloadTask;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.util.List;

public class TopTrackListAdapter extends BaseAdapter {
    private Context context;
    private List<Object> items;
    private ListView listView;

    public TopTrackListAdapter(Context context, ListView listView, List<Object> trackArrayList) {
        this.context = context;
        this.items = trackArrayList;
        this.listView = listView;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int pos) {
        return this.items.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    /**
     * ListView pools reusable views by type, so a reused view always matches its holder class:
     * type 1 means an ad row, anything else a track row.
     */
    @Override
    public int getViewTypeCount() {
        // Count of different layouts
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Item view type id (int from 0 to getViewTypeCount())
        return AppUtils.isAdAt(items, position);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View itemView = view;
        // The same type decides both the layout here and the pool ListView reused the view from,
        // so the tag casts below hold.
        int viewType = getItemViewType(position);
        // Init ad or init track
        if (viewType == 1) { // AD
            AdHolder adHolder = null;
            if (itemView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                itemView = inflater.inflate(R.layout.native_ads_layout, parent, false);

                adHolder = new AdHolder();
                adHolder._llAdsContainer = (ViewGroup) itemView.findViewById(R.id.ll_ads_container);

                itemView.setTag(adHolder);
            } else {
                adHolder = (AdHolder) itemView.getTag();
            }
            // A reused ad row may still contain another position's ad view, so the container is
            // cleared before adding this one.
            adHolder._llAdsContainer.removeAllViews();

            NativeExpressAdView nativeExpressAdView = (NativeExpressAdView) getItem(position);
            // A view can belong to only one parent and addView throws otherwise. The ad view is
            // therefore removed from whatever row held it last.
            if (nativeExpressAdView.getParent() != null) {
                ((ViewGroup)nativeExpressAdView.getParent()).removeView(nativeExpressAdView);
            }
            nativeExpressAdView.setVisibility(View.VISIBLE);
            adHolder._llAdsContainer.addView(nativeExpressAdView);
        } else { // Track
            // Every non-ad position is cast to LocalTrack, so the list may contain only these two
            // kinds of object.
            LocalTrack localTrack = (LocalTrack) getItem(position);
            TopTrackHolder proTrackHolder = null;

            if (itemView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                itemView = inflater.inflate(R.layout.track_list_row_top, parent, false);
                proTrackHolder = new TopTrackHolder();

                proTrackHolder._img = (ImageView) itemView.findViewById(R.id.track_image_1);
                proTrackHolder._title = (TextView) itemView.findViewById(R.id.track_title_1);
                proTrackHolder._author = (TextView) itemView.findViewById(R.id.track_author_1);
                proTrackHolder._likes = (TextView) itemView.findViewById(R.id.track_likes_1);
                proTrackHolder._plays = (TextView) itemView.findViewById(R.id.track_play_1);
                proTrackHolder._duration = (TextView) itemView.findViewById(R.id.track_duration_1);
                proTrackHolder._addToPlaylistBtn = (ImageButton) itemView.findViewById(R.id.button_add_to_playlist_1);
                proTrackHolder._downloadOrLoadingImgView = (ImageButton) itemView.findViewById(R.id.button_download_1);
                proTrackHolder._playingBtn = (ImageView) itemView.findViewById(R.id.button_playing_song_1);

                itemView.setTag(proTrackHolder);
            } else {
                proTrackHolder = (TopTrackHolder) itemView.getTag();
            }
            //Bind
            Glide.with(context).load(localTrack.getFilePath())
                    .placeholder(R.drawable.ic_img_song_df)
                    .error(R.drawable.ic_img_song_df).into(proTrackHolder._img);

            proTrackHolder._title.setText(localTrack.getTitle());
            proTrackHolder._author.setText(localTrack.getAuthor());
            // The plays text comes from getFolder and the likes text from getFileName, as shown.
            // Both are set directly as text.
            proTrackHolder._plays.setText(localTrack.getFolder());
            proTrackHolder._likes.setText(localTrack.getFileName());
            // The duration is formatted by AppUtils.formatDurationString from the value of
            // getStreamUrl.
            proTrackHolder._duration.setText(AppUtils.formatDurationString(localTrack.getStreamUrl()));

            //Add to playlist
            proTrackHolder._addToPlaylistBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(HomeConfig.fadeAnimation);
                    View row = (View) view.getParent();
                    // The position is found from the clicked row at click time, not from the
                    // position captured at bind. A reused row therefore acts on the track it
                    // currently shows.
                    int position = listView.getPositionForView(row);

                    LocalTrack playlistTrack = (LocalTrack) getItem(position);
                    Intent intent = new Intent(context, SongToPlaylistActivity.class);

                    // The track is sent under the "SELECTED_SONG" key, which the receiving
                    // activity must read.
                    intent.putExtra("SELECTED_SONG", playlistTrack);
                    context.startActivity(intent);
                }
            });

            // Liked tracks have no download button. Other tracks show the download icon or the
            // loading animation.
            if (!localTrack.isLiked()) {
                // Init download || loading icon
                proTrackHolder._downloadOrLoadingImgView.setVisibility(View.VISIBLE);
                // A record matching title, author, permalink and code 100 means a download was
                // started from this list, so the loading GIF is shown.
                if (DownloadRecords.getInstance().contains(localTrack.getTitle(),
                        localTrack.getAuthor(),
                        localTrack.getPermalinkUrl(),
                        100)) {
                    proTrackHolder._downloadOrLoadingImgView.setContentDescription("Gif");

                    Glide.with(context).load(AppUtils.getLoadingIcon(context, true))
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .crossFade()
                            .into(proTrackHolder._downloadOrLoadingImgView);
                } else {
                    // The static icon overwrites any loading animation left on a reused button.
                    proTrackHolder._downloadOrLoadingImgView.setImageResource(R.drawable.ic_download_mini);
                }
            } else {
                proTrackHolder._downloadOrLoadingImgView.setVisibility(View.GONE);
            }

            //Download
            proTrackHolder._downloadOrLoadingImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(HomeConfig.fadeAnimation);
                    View row = (View) view.getParent();
                    int position = listView.getPositionForView(row);
                    LocalTrack playlistTrack = (LocalTrack) getItem(position);

                    String downloadUrl = playlistTrack.getPermalinkUrl();
                    // Without a permalink there is nothing to download, so only a toast is shown.
                    if (downloadUrl == null) {
                        Toast.makeText(context, R.string.msg_track_no_support_download, Toast.LENGTH_SHORT).show();
                    } else {
                        // For a permalink P the request URL becomes P?client_id= followed by
                        // HomeConfig.clientId.
                        downloadUrl = downloadUrl + "?client_id=" + HomeConfig.clientId;

                        // The bare permalink and code 100 are recorded before the task starts.
                        // They match the contains check in getView, so a row rebound mid-download
                        // keeps showing the loading icon.
                        DownloadRecords.getInstance().add(playlistTrack.getTitle(),
                                playlistTrack.getAuthor(),
                                playlistTrack.getPermalinkUrl(),
                                100);

                        // The download button of the clicked row is passed to DownloadTask
                        // together with the track and code 100.
                        ImageButton downloadOrLoadingImgView = (ImageButton) row.findViewById(R.id.button_download_1);
                        // These go to execute by position, in this order: URL, title, the fixed
                        // "mp3" string, author and file path.
                        String[] params = {downloadUrl,
                                playlistTrack.getTitle(),
                                "mp3",
                                playlistTrack.getAuthor(),
                                playlistTrack.getFilePath()};
                        new DownloadTask(context, downloadOrLoadingImgView, playlistTrack, 100, null).execute(params);
                    }
                }
            });

            // Show/hide playing icon
            SessionInfo session = (SessionInfo) AppDataStore.getInstance().get(7);
            // Key 4 must hold an Integer, or unboxing fails. Unlike the song list, no subtype is
            // checked here.
            int mode = (Integer) AppDataStore.getInstance().get(4);
            // The playing icon shows only when the stored mode is 0 and title, author and
            // permalink equal the session's access token, user name and avatar URL. Title and
            // author must be non-null. Two null permalinks count as equal.
            if (mode == 0 && localTrack.getTitle().equals(session.getAccessToken()) && localTrack.getAuthor().equals(session.getUserName()) && TextUtils.equals(localTrack.getPermalinkUrl(), session.getAvatarUrl())) {
                // Show playing icon
                proTrackHolder._playingBtn.setVisibility(View.VISIBLE);

                // A logged-in session gets the animated playing GIF. Otherwise the static inactive
                // image is shown.
                if (session.isLoggedIn()) {
                    proTrackHolder._playingBtn.setContentDescription("Gif");
                    Glide.with(context).load(R.raw.playing_icon)
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .crossFade()
                            .into(proTrackHolder._playingBtn);
                } else {
                    proTrackHolder._playingBtn.setImageResource(R.drawable.playing_icon_inactive);
                }
            } else {
                // All other rows hide the icon, since a reused row may have shown it before.
                proTrackHolder._playingBtn.setVisibility(View.GONE);
            }
        }

        // Return
        return itemView;
    }

    /**
     * Caches the ad container view of an ad row.
     */
    private static class AdHolder {
        ViewGroup _llAdsContainer;
    }

    /**
     * Caches a top-track row's views so rebinding skips the findViewById lookups.
     */
    private static class TopTrackHolder {
        ImageView _img, _playingBtn;
        TextView _title, _author, _likes, _plays, _duration;
        ImageButton _addToPlaylistBtn, _downloadOrLoadingImgView;
    }
}
