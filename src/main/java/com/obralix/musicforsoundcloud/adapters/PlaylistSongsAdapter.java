/*
 * Binds a playlist's mixed list of tracks and ad views to a ListView and reuses rows through tag
 * holders. getView picks the layout from the type AppUtils.isAdAt reports, re-parents the shared
 * ad view for ad rows, and for track rows fills text, artwork, download state and a playing marker
 * read from DownloadRecords and AppDataStore. Click handlers find the tapped position from the row
 * at click time, so recycled rows act on what they show. Deleting a track updates the database,
 * the shared list and the ads, refreshes the adapter, and may switch the screen to its empty
 * state.
 */
package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.model.DownloadRecords;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.network.DownloadTask;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.util.List;

/**
 * Backs one playlist's song list. items mixes LocalTrack rows with NativeExpressAdView entries;
 * getView treats view type 1 as an ad and any other value as a track row.
 */
public class PlaylistSongsAdapter extends BaseAdapter {

    /**
     * Caches the container of an ad row; it is stored as the row view's tag.
     */
    private static class PlaylistDetailAdHolder {
        ViewGroup adContainer;
    }

    /**
     * Caches a track row's child views so a rebind skips findViewById; the delete listener is set
     * once at inflation, while the download listener is set again on every bind.
     */
    private static class PlaylistDetailRowHolder {
        ImageView trackImage;
        TextView title;
        TextView author;
        TextView duration;
        ImageButton deleteButton;
        ImageButton downloadButton;
        ImageView playingIcon;
    }

    /**
     * Used for inflation, image loading, toasts and database access; the delete handler also casts
     * it to MainActivity, so it must be that activity.
     */
    private Context context;
    /**
     * Stored by reference, not copied, so the delete handler's removals also change the caller's
     * list.
     */
    private List<Object> items;
    /**
     * Must be the list showing this adapter; otherwise getPositionForView returns -1 and the
     * following getItem call throws.
     */
    private ListView listView;
    private String playlistTitle;

    /**
     * playlistTitle is the playlist argument of deletePlaylistTrack, is handed to DownloadTask, and
     * is compared with getEmail() when marking the playing row.
     */
    public PlaylistSongsAdapter(Context context, ListView listView, List<Object> items, String playlistTitle) {
        this.context = context;
        this.items = items;
        this.listView = listView;
        this.playlistTitle = playlistTitle;
    }

    /**
     * Switches the screen to its empty look: it shows the no-song image and text, hides the edit
     * button, and fills a separate native ad container. Called only from the delete handler, with
     * the clicked row.
     */
    private void showEmptyState(View s) {
        // Climbs three levels from the row view to the screen holding the empty-state views. If
        // the layout nesting changes, findViewById returns null and the setVisibility calls below
        // throw NullPointerException.
        View view = (View) s.getParent().getParent().getParent();

        ((ImageView) view.findViewById(R.id.imgView_pl_detail_no_song)).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.textView_pl_detail_no_song)).setVisibility(View.VISIBLE);
        ((ImageButton) view.findViewById(R.id.toolbar_pl_detail_edit)).setVisibility(View.GONE);

        // attachNativeAd runs before the container is made visible, so the ad is in place when the
        // container appears.
        ViewGroup nativeAdLayout = (ViewGroup) view.findViewById(R.id.ll_ads_container_empty_12);
        AppUtils.attachNativeAd(nativeAdLayout);
        nativeAdLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever an item is removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return AppUtils.isAdAt(items, position);
    }

    @Override
    public int getViewTypeCount() {
        // Must stay 2 and match the values getItemViewType returns. ListView only hands back a
        // convertView inflated for the same type, which is what keeps the tag casts in getView
        // matching their layouts.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Type 1 builds an ad row; every other value binds a track row.
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            PlaylistDetailAdHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Inflated with attachToRoot false so the ListView adds the row itself, while
                // parent still supplies the layout params.
                convertView = inflater.inflate(R.layout.native_ads_layout, parent, false);
                holder = new PlaylistDetailAdHolder();
                holder.adContainer = (ViewGroup) convertView.findViewById(R.id.ll_ads_container);
                convertView.setTag(holder);
            } else {
                holder = (PlaylistDetailAdHolder) convertView.getTag();
            }

            // The ad is a single view object kept in items, and a view can have only one parent.
            // It is detached from wherever it was last shown; otherwise addView throws
            // IllegalStateException.
            holder.adContainer.removeAllViews();
            // The cast holds only because positions reported as type 1 contain ad views in items.
            NativeExpressAdView mAdView = (NativeExpressAdView) getItem(position);
            if (mAdView.getParent() != null) {
                ViewGroup adParent = (ViewGroup) mAdView.getParent();
                adParent.removeView(mAdView);
            }

            // Made visible on every bind because the delete handler hides a remaining ad with
            // GONE.
            mAdView.setVisibility(View.VISIBLE);
            holder.adContainer.addView(mAdView);

        } else {

            // Any position not reported as an ad must hold a LocalTrack, or this cast throws
            // ClassCastException.
            LocalTrack trackInfo = (LocalTrack) getItem(position);
            PlaylistDetailRowHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.playlist_detail_row, parent, false);

                holder = new PlaylistDetailRowHolder();
                holder.trackImage = (ImageView) convertView.findViewById(R.id.track_image_5);
                holder.title = (TextView) convertView.findViewById(R.id.track_title_5);
                holder.author = (TextView) convertView.findViewById(R.id.track_author_5);
                holder.duration = (TextView) convertView.findViewById(R.id.track_duration_5);
                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.button_delete_5);
                // Delete song from selected playlist
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(HomeConfig.fadeAnimation);
                        // The listener is attached once per inflated row, but the row is reused
                        // for other positions. So the position is resolved at click time from the
                        // row, which is the button's parent.
                        final View view = (View) v.getParent();
                        int pos = listView.getPositionForView(view);
                        LocalTrack track = (LocalTrack) getItem(pos);

                        // Remove song on current playlist in database
                        MusicDatabase.getInstance(context).deletePlaylistTrack(track.getTitle(), playlistTitle);

                        // Remove track from adapter
                        items.remove(pos);

                        // Example: deleting the only track in [track] leaves size 0 and shows the
                        // empty state here. Deleting the track in [track, ad] leaves size 1 and is
                        // handled by the ad check below instead.
                        if (items.size() == 0)
                            showEmptyState(view);

                        // If the one item left is an ad, no songs remain, so the ad is hidden and
                        // the empty state shown. If it is a track, the cast throws
                        // ClassCastException and nothing more happens.
                        if (items.size() == 1) {
                            try {
                                NativeExpressAdView ad = (NativeExpressAdView) items.get(0);
                                ad.setVisibility(View.GONE);
                                showEmptyState(view);
                            } catch (Exception e) {
                                // The remaining item is a track, not an ad
                            }
                        }

                        // Runs after the removal and before notifyDataSetChanged, so the ListView
                        // redraws from the final list.
                        AppUtils.resetListAds(items);
                        notifyDataSetChanged();

                        ((MainActivity) context).hideFabIfSameTrack(track.getTitle(), track.getAuthor(), track.getPermalinkUrl(), playlistTitle, 4, -1);
                    }
                });

                // Only the delete listener is attached at inflation; the download listener is set
                // on every bind further down.
                holder.downloadButton = (ImageButton) convertView.findViewById(R.id.button_download_5);
                holder.playingIcon = (ImageView) convertView.findViewById(R.id.button_playing_song_5);

                convertView.setTag(holder);
            } else {
                holder = (PlaylistDetailRowHolder) convertView.getTag();
            }

            // All row content is set on every bind, since a recycled row still shows the previous
            // track.
            holder.title.setText(trackInfo.getTitle());
            holder.author.setText(trackInfo.getAuthor());
            String duration = AppUtils.formatDurationString(trackInfo.getStreamUrl());
            holder.duration.setText(duration);

            // Load track image
            Bitmap bitmap = trackInfo.getArtwork();
            // A bitmap already held by the track is used directly. Only without one is the image
            // requested from getFilePath().
            if (bitmap != null) {
                holder.trackImage.setImageBitmap(bitmap);
            } else {
                // The placeholder shows while loading and the error image on failure, and into()
                // replaces any earlier request on the same ImageView, so a recycled row does not
                // keep the old artwork.
                Glide.with(context)
                        .load(trackInfo.getFilePath())
                        .placeholder(R.drawable.ic_img_song_df)
                        .error(R.drawable.ic_img_song_df)
                        .into(holder.trackImage);
            }

            // Downloaded tracks hide the download button entirely.
            if (!trackInfo.isDownloaded()) {
                holder.downloadButton.setVisibility(View.VISIBLE);
                DownloadRecords downloadRecords = DownloadRecords.getInstance();
                // 130 must equal the value passed to add() and DownloadTask in the click handler.
                // Otherwise a download started here never shows the loading icon when the row is
                // rebound.
                if (downloadRecords.contains(trackInfo.getTitle(), trackInfo.getAuthor(), trackInfo.getPermalinkUrl(), 130)) {
                    holder.downloadButton.setContentDescription("Gif");
                    Glide.with(context)
                            .load(AppUtils.getLoadingIcon(context, true))
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .crossFade()
                            .into(holder.downloadButton);
                } else {
                    // The static icon replaces a loading GIF that a recycled row may still show.
                    holder.downloadButton.setImageResource(R.drawable.ic_download_mini);
                }
            } else {
                holder.downloadButton.setVisibility(View.GONE);
            }

            // Download song
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.startAnimation(HomeConfig.fadeAnimation);
                    final View view = (View) v.getParent();
                    int pos = listView.getPositionForView(view);
                    LocalTrack trackInfo = (LocalTrack) getItem(pos);

                    String download_url = trackInfo.getPermalinkUrl();
                    // A track without a stream URL cannot be downloaded. It only gets a toast and
                    // no download record.
                    if (download_url == null) {
                        Toast.makeText(context, R.string.msg_track_no_support_download, Toast.LENGTH_SHORT).show();
                    } else {
                        // The client id is appended as a query starting with "?", which assumes
                        // the permalink carries no query of its own.
                        download_url += "?client_id=" + HomeConfig.clientId;
                        String file_name = trackInfo.getTitle();
                        String file_extension = "mp3";

                        // Save track record
                        DownloadRecords downloadRecords = DownloadRecords.getInstance();
                        // Recorded under the plain stream URL, not the one with the query
                        // appended, so it matches the contains() check in getView.
                        downloadRecords.add(trackInfo.getTitle(), trackInfo.getAuthor(), trackInfo.getPermalinkUrl(), 130);
                        // Looked up from the clicked row so DownloadTask updates the button of the
                        // row actually tapped.
                        ImageButton button = (ImageButton) view.findViewById(R.id.button_download_5);
                        // execute receives, in order, the URL with the client id, the title as
                        // file name, "mp3", the author, and the getFilePath() value that getView
                        // loads as the row image.
                        new DownloadTask(context, button, trackInfo, 130, playlistTitle)
                                .execute(download_url, file_name, file_extension, trackInfo.getAuthor(), trackInfo.getFilePath());
                    }
                }
            });

            // INVISIBLE keeps the button's space in the row, unlike GONE.
            holder.deleteButton.setVisibility(View.INVISIBLE);

            // Binding requires AppDataStore slot 7 to hold a SessionInfo and slot 4 a non-null
            // Integer; a null there fails on unboxing.
            SessionInfo sessionInfo = (SessionInfo) AppDataStore.getInstance().get(7);
            int currentPlayer = (Integer) AppDataStore.getInstance().get(4);
            // A row counts as playing only when player 4 is active and all four fields match. The
            // title must equal getAccessToken(), author getUserName(), stream URL getAvatarUrl(),
            // and playlistTitle getEmail(). The delete handler passes the same 4 to hideFabIfSameTrack.
            if (currentPlayer == 4 && trackInfo.getTitle().equals(sessionInfo.getAccessToken()) && trackInfo.getAuthor().equals(sessionInfo.getUserName())
                    && TextUtils.equals(trackInfo.getPermalinkUrl(), sessionInfo.getAvatarUrl()) && this.playlistTitle.equals(sessionInfo.getEmail())) {
                // this song used in FabPlayer -> show gif icon
                holder.playingIcon.setVisibility(View.VISIBLE);
                // The animated icon is shown while isLoggedIn() is true, the static inactive icon
                // otherwise.
                if (sessionInfo.isLoggedIn()) {
                    holder.playingIcon.setContentDescription("Gif");
                    Glide.with(context)
                            .load(R.raw.playing_icon)
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .crossFade()
                            .into(holder.playingIcon);
                } else {
                    holder.playingIcon.setImageResource(R.drawable.playing_icon_inactive);
                }
            } else {
                // Hidden on every non-matching row, so a recycled row does not keep the marker of
                // the track it showed before.
                holder.playingIcon.setVisibility(View.GONE);
            }

        }
        // Returns the inflated or recycled view, now bound to this position.
        return convertView;
    }
}
