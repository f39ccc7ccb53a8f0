/*
 * Supplies rows for a mixed list that holds native ad views and LocalTrack objects, choosing one
 * of two layouts per position through AppUtils.isAdAt. Ad rows move the stored ad view into the
 * row's container. Track rows bind text and an image, and open SongToPlaylistActivity from the add
 * button. The download button starts a DownloadTask and records the download in DownloadRecords,
 * and that record makes later binds show a loading animation instead. The mode passed in picks the
 * request code used for both recording and lookup, and is compared with shared AppDataStore values
 * to decide whether a row gets the playing icon.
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

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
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

public class SongListAdapter extends BaseAdapter {
    private Context context;
    private List<Object> items;
    private ListView listView;
    /**
     * Mode 0 maps to request code 110 and any other value to 111. The playing-icon check also
     * compares mode against AppDataStore key 5.
     */
    private int mode;
    /**
     * The same value is passed to DownloadRecords.add, DownloadRecords.contains and DownloadTask.
     * If they differed, a started download would not show as loading.
     */
    private int downloadRequestCode;

    public SongListAdapter(Context context, ListView listView, List<Object> trackArrayList, int mode) {
        this.context = context;
        this.items = trackArrayList;
        this.listView = listView;
        this.mode = mode;

        if (this.mode == 0) {
            downloadRequestCode = 110;
        } else {
            downloadRequestCode = 111;
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int pos){
        return this.items.get(pos);
    }

    @Override
    public long getItemId(int pos){
        return pos;
    }

    /**
     * ListView keeps a separate pool of reusable views for each type. Because of this, a reused
     * view always carries the holder class that matches its type: 1 for ad rows, anything else for
     * track rows.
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
        // getView uses the same type that ListView used to pick the reused view, so the tag cast
        // below matches the layout.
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
            // The container is emptied first, because a reused ad row may still hold the ad view
            // of another position.
            adHolder._llAdsContainer.removeAllViews();

            NativeExpressAdView nativeExpressAdView = (NativeExpressAdView) getItem(position);
            // An Android view can have only one parent, and addView throws if the view is still
            // attached elsewhere. The ad view is therefore detached from any row it was last shown
            // in.
            if (nativeExpressAdView.getParent() != null) {
                ((ViewGroup)nativeExpressAdView.getParent()).removeView(nativeExpressAdView);
            }
            nativeExpressAdView.setVisibility(View.VISIBLE);
            adHolder._llAdsContainer.addView(nativeExpressAdView);
        } else { // Track
            // Every position whose type is not 1 is cast to LocalTrack, so the list may hold only
            // these two kinds of objects.
            LocalTrack localTrack = (LocalTrack) getItem(position);

            TrackHolder trackHolder = null;
            if(itemView == null){
                LayoutInflater inflater = LayoutInflater.from(context);
                itemView = inflater.inflate(R.layout.sc_track_row, parent, false);
                trackHolder = new TrackHolder();
                trackHolder._img = (ImageView) itemView.findViewById(R.id.track_image);
                trackHolder._title = (TextView) itemView.findViewById(R.id.track_title);
                trackHolder._author = (TextView) itemView.findViewById(R.id.track_author);
                trackHolder._duration = (TextView) itemView.findViewById(R.id.track_duration);
                trackHolder._addToPlaylistBtn = (ImageButton) itemView.findViewById(R.id.button_add_to_playlist);
                trackHolder._downloadOrLoadingImgView = (ImageButton) itemView.findViewById(R.id.button_download);
                trackHolder._playingBtn = (ImageView) itemView.findViewById(R.id.button_playing_song);

                itemView.setTag(trackHolder);
            } else {
                trackHolder = (TrackHolder) itemView.getTag();
            }

            //Bind
            Glide.with(context).load(localTrack.getFilePath())
                    .placeholder(R.drawable.ic_img_song_df)
                    .error(R.drawable.ic_img_song_df).into(trackHolder._img);

            // The duration text is built by AppUtils.formatDurationString from the value that
            // getStreamUrl returns.
            trackHolder._title.setText(localTrack.getTitle());
            trackHolder._author.setText(localTrack.getAuthor());
            trackHolder._duration.setText(AppUtils.formatDurationString(localTrack.getStreamUrl()));

            // The listener is set again on every bind. It finds the position at click time through
            // getPositionForView on the button's parent row, rather than using the position
            // captured here. This way a reused row acts on the track it currently shows.
            trackHolder._addToPlaylistBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(HomeConfig.fadeAnimation);
                    View row = (View) view.getParent();
                    int position = listView.getPositionForView(row);
                    LocalTrack playlistTrack = (LocalTrack) getItem(position);
                    Intent intent = new Intent(context, SongToPlaylistActivity.class);

                    // The receiving activity must read the track under the same "SELECTED_SONG"
                    // key.
                    intent.putExtra("SELECTED_SONG", playlistTrack);
                    context.startActivity(intent);
                }
            });

            // Liked tracks hide the download button entirely. All other tracks show either the
            // download icon or a loading animation.
            if (!localTrack.isLiked()) {
                // Init download || loading icon
                trackHolder._downloadOrLoadingImgView.setVisibility(View.VISIBLE);

                // A record that matches title, author, permalink and this adapter's request code
                // means a download was started for this track, so the animated loading icon is
                // shown.
                if (DownloadRecords.getInstance().contains(localTrack.getTitle(),
                        localTrack.getAuthor(),
                        localTrack.getPermalinkUrl(),
                        downloadRequestCode)) {
                    trackHolder._downloadOrLoadingImgView.setContentDescription("Gif");
                    Glide.with(context).load(AppUtils.getLoadingIcon(context, true))
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .crossFade()
                            .into(trackHolder._downloadOrLoadingImgView);
                } else {
                    // Setting the static icon here replaces any loading animation a reused button
                    // was still showing.
                    trackHolder._downloadOrLoadingImgView.setImageResource(R.drawable.ic_download_mini);
                }
            } else {
                trackHolder._downloadOrLoadingImgView.setVisibility(View.GONE);
            }

            trackHolder._downloadOrLoadingImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(HomeConfig.fadeAnimation);
                    View row = (View) view.getParent();
                    int position = listView.getPositionForView(row);
                    LocalTrack playlistTrack = (LocalTrack) getItem(position);

                    String downloadUrl = playlistTrack.getPermalinkUrl();

                    // A track with no permalink cannot be downloaded, so a toast is shown and
                    // nothing is recorded.
                    if (downloadUrl == null) {
                        Toast.makeText(context, R.string.msg_track_no_support_download, Toast.LENGTH_SHORT).show();
                    } else {
                        // The client id is appended as a query parameter. A permalink P becomes
                        // P?client_id= followed by HomeConfig.clientId.
                        downloadUrl = downloadUrl + "?client_id=" + HomeConfig.clientId;
                        // The record is added before the task starts and stores the bare
                        // permalink, not the URL with the client id. This matches the contains
                        // check in getView, so a rebind during the download shows the loading
                        // icon.
                        DownloadRecords.getInstance().add(playlistTrack.getTitle(),
                                playlistTrack.getAuthor(),
                                playlistTrack.getPermalinkUrl(),
                                downloadRequestCode);

                        // The button is looked up in the clicked row at click time and handed to
                        // DownloadTask together with the track.
                        ImageButton downloadOrLoadingImgView = (ImageButton) row.findViewById(R.id.button_download);

                        // These are passed positionally to execute in this order: URL, title, the
                        // fixed "mp3" string, author and file path.
                        String[] params = {downloadUrl,
                                playlistTrack.getTitle(),
                                "mp3",
                                playlistTrack.getAuthor(),
                                playlistTrack.getFilePath()};
                        new DownloadTask(context, downloadOrLoadingImgView, playlistTrack, downloadRequestCode, null).execute(params);
                    }
                }
            });

            // Show/hide playing icon
            SessionInfo session = (SessionInfo) AppDataStore.getInstance().get(7);
            // The session object comes from AppDataStore key 7, and the parent type and subtype
            // come from keys 4 and 5. Keys 4 and 5 must hold Integer values, or the unboxing casts
            // fail.
            int parentType = (Integer) AppDataStore.getInstance().get(4);
            int parentSubType = (Integer) AppDataStore.getInstance().get(5);
            // A row is marked as playing only when three things hold: parent type is 1, subtype
            // equals this adapter's mode, and title, author and permalink equal the session's
            // access token, user name and avatar URL. TextUtils.equals counts two nulls as equal,
            // but title and author must be non-null for equals to be called.
            if (parentType == 1 && parentSubType == this.mode
                    && localTrack.getTitle().equals(session.getAccessToken())
                    && localTrack.getAuthor().equals(session.getUserName())
                    && TextUtils.equals(localTrack.getPermalinkUrl(), session.getAvatarUrl())) {
                // Show playing icon
                trackHolder._playingBtn.setVisibility(View.VISIBLE);
                // When isLoggedIn is true, the icon is the animated playing GIF. Otherwise it is
                // the static inactive image.
                if (session.isLoggedIn()) {
                    trackHolder._playingBtn.setContentDescription("Gif");
                    Glide.with(context).load(R.raw.playing_icon)
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .crossFade()
                            .into(trackHolder._playingBtn);
                } else {
                    trackHolder._playingBtn.setImageResource(R.drawable.playing_icon_inactive);

                }
            } else {
                // The icon is hidden on every other row, since a reused row may have shown it for
                // a different track.
                trackHolder._playingBtn.setVisibility(View.GONE);
            }

        }
        // Return
        return itemView;
    }

    /**
     * Caches the ad container of an ad row layout.
     */
    private static class AdHolder {
        ViewGroup _llAdsContainer;
    }

    /**
     * Caches the views of a track row so rebinding avoids repeated findViewById calls.
     */
    private static class TrackHolder{
        ImageView _img, _playingBtn;
        TextView _title, _author, _duration;
        ImageButton _downloadOrLoadingImgView, _addToPlaylistBtn;
    }
}
