/*
 * Backs a ListView of recently played tracks mixed with native ad views, and edits the caller's
 * list of Objects in place when a row is deleted. getItemViewType sorts each position into an ad
 * row (type 1) or a track row, and getView inflates or reuses the matching layout through a holder
 * kept in the view's tag. Track-row buttons look up their item at click time from the row's
 * ListView position, so listeners attached once at inflation stay correct after a row is recycled.
 * A delete updates MusicDatabase, the list, the ad layout and MainActivity in that order, and may
 * switch the screen to its empty state.
 */
package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.content.Intent;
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
import com.obralix.musicforsoundcloud.activities.SongToPlaylistActivity;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.model.DownloadRecords;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.network.DownloadTask;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.BitmapUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.util.List;

public class RecentsAdapter extends BaseAdapter {

    /**
     * Caches the container that receives the shared NativeExpressAdView, so a recycled ad row
     * skips the findViewById lookup.
     */
    private static class RecentsAdHolder {
        ViewGroup adContainer;
    }

    /**
     * Caches the views of one track row so rebinding a recycled row needs no findViewById calls.
     */
    private static class RecentsRowHolder {
        ImageView trackImage;
        TextView title;
        TextView author;
        TextView duration;
        ImageButton addToPlaylistButton;
        ImageButton deleteButton;
        ImageButton downloadButton;
        ImageView playingIcon;
    }

    private Context context;
    /**
     * The same list the caller passed in, not a copy, so the removals made by the delete button
     * are seen by whoever else holds it.
     */
    private List<Object> items;
    /**
     * Used only to turn a clicked row view back into its current position.
     */
    private ListView listView;

    public RecentsAdapter(Context context, ListView listView, List<Object> items) {
        this.context = context;
        this.items = items;
        this.listView = listView;
    }

    /**
     * Expects the row view, not the button; the three getParent() hops reach the screen layout
     * that holds the empty-state views, so this breaks if the row's nesting in that layout
     * changes.
     */
    private void showEmptyState(View s) {
        View view = (View) s.getParent().getParent().getParent();

        ((ImageView) view.findViewById(R.id.imgView_recent_no_song)).setVisibility(View.VISIBLE);
        ((TextView) view.findViewById(R.id.textView_recent_no_song)).setVisibility(View.VISIBLE);

        ((ImageButton) view.findViewById(R.id.toolbar_recents_clean)).setVisibility(View.GONE);
        ((ImageButton) view.findViewById(R.id.toolbar_recents_edit)).setVisibility(View.GONE);

        // The empty screen gets its own ad container, filled here before it is shown.
        ViewGroup nativeAdLayout = (ViewGroup) view.findViewById(R.id.ll_ads_container_empty_6);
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
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // getView treats a result of 1 as an ad row and any other value as a track row.
        return AppUtils.isAdAt(items, position);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of values getItemViewType can return, or the ListView's recycler
        // can hand back a view of the wrong type.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            RecentsAdHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.native_ads_layout, parent, false);
                holder = new RecentsAdHolder();
                holder.adContainer = (ViewGroup) convertView.findViewById(R.id.ll_ads_container);
                convertView.setTag(holder);
            } else {
                holder = (RecentsAdHolder) convertView.getTag();
            }

            // A recycled container may still hold the ad from a previous binding, so it is emptied
            // first.
            holder.adContainer.removeAllViews();
            NativeExpressAdView mAdView = (NativeExpressAdView) getItem(position);
            // An Android View can have only one parent, and addView throws if the ad is still
            // attached to another row, so it is detached before being added here.
            if (mAdView.getParent() != null) {
                ViewGroup adParent = (ViewGroup) mAdView.getParent();
                adParent.removeView(mAdView);
            }

            mAdView.setVisibility(View.VISIBLE);
            holder.adContainer.addView(mAdView);

        } else {

            LocalTrack trackInfo = (LocalTrack) getItem(position);
            RecentsRowHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.track_list_row_downloaded, parent, false);

                holder = new RecentsRowHolder();
                holder.trackImage = (ImageView) convertView.findViewById(R.id.track_image_2);
                holder.title = (TextView) convertView.findViewById(R.id.track_title_2);
                holder.author = (TextView) convertView.findViewById(R.id.track_author_2);
                holder.duration = (TextView) convertView.findViewById(R.id.track_duration_2);
                holder.addToPlaylistButton = (ImageButton) convertView.findViewById(R.id.button_add_to_playlist_2);
                holder.addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(HomeConfig.fadeAnimation);
                        View view = (View) v.getParent();
                        // The row may have been recycled since this listener was attached, so the
                        // position is read at click time instead of captured at inflation.
                        int pos = listView.getPositionForView(view);
                        LocalTrack trackInfo = (LocalTrack) getItem(pos);

                        // The copy carries title, author, stream URL, permalink, downloaded flag
                        // and file path; the artwork bitmap is not passed on it but as bytes in a
                        // separate extra.
                        LocalTrack track = new LocalTrack(trackInfo.getTitle(), trackInfo.getAuthor(), trackInfo.getStreamUrl(), trackInfo.getPermalinkUrl(), trackInfo.isDownloaded());
                        track.setFilePath(trackInfo.getFilePath());

                        Intent intent = new Intent(context, SongToPlaylistActivity.class);
                        intent.putExtra("SELECTED_SONG", track);
                        // Tracks with no artwork bitmap send no art extra at all, so the receiving
                        // activity must allow it to be absent.
                        if (trackInfo.getArtwork() != null) {
                            byte[] thumbnailImage = BitmapUtils.toBytes(trackInfo.getArtwork());
                            intent.putExtra("SELECTED_SONG_ART_DATA", thumbnailImage);
                        }
                        context.startActivity(intent);
                    }
                });

                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.button_delete);
                // Delete Play History -> delete in database
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(HomeConfig.fadeAnimation);
                        View view = (View) v.getParent();
                        int pos = listView.getPositionForView(view);
                        // The recent-track row is removed by title alone.
                        LocalTrack trackInfo = (LocalTrack) getItem(pos);
                        // Remove this track in Recent Playlist
                        MusicDatabase.getInstance(context).removeRecentTrack(trackInfo.getTitle());
                        // Remove track from adapter list
                        items.remove(pos);

                        // Example: deleting the only track from a list with no ads leaves size 0,
                        // which shows the empty state.
                        if (items.size() == 0)
                            showEmptyState(view);

                        // Example: a list of one track and one ad becomes size 1 after the delete;
                        // the cast then succeeds, the lone ad is hidden and the empty state is
                        // shown. If the remaining item is a track, the cast throws and is
                        // swallowed.
                        if (items.size() == 1) {
                            try {
                                NativeExpressAdView ad = (NativeExpressAdView) items.get(0);
                                ad.setVisibility(View.GONE);
                                showEmptyState(view);
                            } catch (Exception e) {
                                // The remaining item is a track, not an ad
                            }
                        }

                        // Ad positions are recomputed before notifyDataSetChanged so the redraw
                        // sees the updated layout of ads and tracks.
                        AppUtils.resetListAds(items);
                        notifyDataSetChanged();
                        ((MainActivity) context).hideFabIfSameTrack(trackInfo.getTitle(), trackInfo.getAuthor(), trackInfo.getPermalinkUrl(), "", 2, -1);
                    }
                });

                holder.downloadButton = (ImageButton) convertView.findViewById(R.id.button_download_2);
                holder.playingIcon = (ImageView) convertView.findViewById(R.id.button_playing_song_2);

                convertView.setTag(holder);
            } else {
                holder = (RecentsRowHolder) convertView.getTag();
            }


            holder.title.setText(trackInfo.getTitle());
            holder.author.setText(trackInfo.getAuthor());
            // The duration text is derived from the value of getStreamUrl().
            String duration = AppUtils.formatDurationString(trackInfo.getStreamUrl());
            holder.duration.setText(duration);

            // Load track image
            Bitmap bitmap = trackInfo.getArtwork();
            // A bitmap held by the track wins. Only without one is the image requested from
            // getFilePath(), which holds the artwork URL.
            if (bitmap != null) {
                holder.trackImage.setImageBitmap(bitmap);
            } else {
                Glide.with(context)
                        .load(trackInfo.getFilePath())
                        .placeholder(R.drawable.ic_img_song_df)
                        .error(R.drawable.ic_img_song_df)
                        .into(holder.trackImage);
            }

            // Rows for downloaded tracks hide the button; it is only shown for tracks that are not
            // yet downloaded.
            if (!trackInfo.isDownloaded()) {
                holder.downloadButton.setVisibility(View.VISIBLE);
                DownloadRecords downloadRecords = DownloadRecords.getInstance();
                // A matching DownloadRecords entry means a download was already started, so the
                // button shows the animated loading icon in place of the download icon.
                if (downloadRecords.contains(trackInfo.getTitle(), trackInfo.getAuthor(), trackInfo.getPermalinkUrl(), 120)) {
                    holder.downloadButton.setContentDescription("Gif");
                    Glide.with(context)
                            .load(AppUtils.getLoadingIcon(context, true))
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .crossFade()
                            .into(holder.downloadButton);
                } else {
                    holder.downloadButton.setImageResource(R.drawable.ic_download_mini);
                }
            } else {
                holder.downloadButton.setVisibility(View.GONE);
            }

            // Download song
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As with the other buttons, the track is looked up from the row's current
                    // position, not from the track bound when the listener was set.
                    v.startAnimation(HomeConfig.fadeAnimation);
                    final View view = (View) v.getParent();
                    int pos = listView.getPositionForView(view);
                    LocalTrack trackInfo = (LocalTrack) getItem(pos);
                    String download_url = trackInfo.getPermalinkUrl();
                    // Tracks with no permalink cannot be downloaded; only a toast is shown.
                    if (download_url == null) {
                        Toast.makeText(context, R.string.msg_track_no_support_download, Toast.LENGTH_SHORT).show();
                    } else {
                        // The client id is added as a query parameter so the permalink can be
                        // fetched directly.
                        download_url += "?client_id=" + HomeConfig.clientId;
                        String file_name = trackInfo.getTitle();
                        String file_extension = "mp3";

                        // Save track record
                        DownloadRecords downloadRecords = DownloadRecords.getInstance();
                        // The record is added before the task starts, so a rebind during the
                        // download already shows the loading icon from the check above.
                        downloadRecords.add(trackInfo.getTitle(), trackInfo.getAuthor(), trackInfo.getPermalinkUrl(), 120);
                        ImageButton button = (ImageButton) view.findViewById(R.id.button_download_2);
                        new DownloadTask(context, button, trackInfo, 120, null).execute(download_url, file_name, file_extension, trackInfo.getAuthor(), trackInfo.getFilePath());
                    }
                }
            });

            // Every bind leaves the delete button invisible, whatever state the recycled row was
            // in.
            holder.deleteButton.setVisibility(View.INVISIBLE);

            SessionInfo sessionInfo = (SessionInfo) AppDataStore.getInstance().get(7);
            int currentPlayer = (Integer) AppDataStore.getInstance().get(4);
            // The playing icon is shown only when the player value is 2 and title, author and
            // permalink all match the stored session fields; TextUtils.equals lets a null
            // permalink match a null session value.
            if (currentPlayer == 2 && trackInfo.getTitle().equals(sessionInfo.getAccessToken()) && trackInfo.getAuthor().equals(sessionInfo.getUserName()) && TextUtils.equals(trackInfo.getPermalinkUrl(), sessionInfo.getAvatarUrl())) {
                // this song used in FabPlayer -> show gif icon
                holder.playingIcon.setVisibility(View.VISIBLE);
                // isLoggedIn picks the animated icon; otherwise the static inactive icon is shown.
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
                // Hidden explicitly so a recycled row that used to show the playing track does not
                // keep its icon.
                holder.playingIcon.setVisibility(View.GONE);
            }
        }

        return convertView;
    }
}
