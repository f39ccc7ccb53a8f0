/*
 * Feeds a ListView from a mixed list of NativeExpressAdView and LocalTrack entries, picking the
 * row type per position via AppUtils.isAdAt and reusing rows through holders kept in each row's
 * tag. Track rows show title, author, duration and artwork, and wire two buttons: one opens
 * SongToPlaylistActivity with the track, the other adds an entry to DownloadRecords and starts a
 * DownloadTask. Both click handlers find their track again through the ListView at click time.
 * Download progress and the playing indicator are redrawn on each bind from the shared
 * DownloadRecords and AppDataStore singletons, so a row only reflects changes there once it is
 * bound again.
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

public class PlaylistDetailTabAdapter extends BaseAdapter {

    private Context context;
    private List<Object> items;
    /**
     * Lets the click handlers map a tapped button's row back to a list position.
     */
    private ListView listView;
    /**
     * Passed to each DownloadTask, and compared with the stored session when deciding whether a
     * row shows the playing indicator.
     */
    private String sourceName;

    public PlaylistDetailTabAdapter(Context context, ListView listView, List<Object> items, String sourceName) {
        this.context = context;
        this.items = items;
        this.listView = listView;
        this.sourceName = sourceName;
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
        // Ids are plain positions, so an id follows the slot rather than the item when the list
        // shifts.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // getView treats 1 as an ad row and any other value as a track row; the value must stay
        // within 0..1 to match getViewTypeCount.
        return AppUtils.isAdAt(items, position);
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep recycled rows apart, so the tag casts to TabAdHolder or TabSongHolder
        // stay valid.
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        if(type == 1){
            TabAdHolder holder;
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.native_ads_layout, parent, false);
                holder = new TabAdHolder();
                holder.adContainer = (ViewGroup) convertView.findViewById(R.id.ll_ads_container);
                convertView.setTag(holder);
            }else{
                holder = (TabAdHolder) convertView.getTag();
            }

            // A recycled container may still hold another position's ad, so it is emptied first.
            holder.adContainer.removeAllViews();
            NativeExpressAdView adView = (NativeExpressAdView) getItem(position);
            // Android rejects adding a view that still has a parent, so the ad is detached from
            // any earlier row before being added here.
            if (adView.getParent() != null){
                ((ViewGroup)(adView.getParent())).removeView(adView);
            }
            adView.setVisibility(View.VISIBLE);
            holder.adContainer.addView(adView);
        }else{
            final LocalTrack track = (LocalTrack) getItem(position);
            TabSongHolder holder;

            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.sc_playlist_detail_row, parent, false);
                holder = new TabSongHolder();

                holder.avatar = (ImageView) convertView.findViewById(R.id.iv_search_pl_detail_item_avatar);
                holder.title = (TextView) convertView.findViewById(R.id.tv_search_pl_detail_item_title);
                holder.author = (TextView) convertView.findViewById(R.id.tv_search_pl_detail_item_author);
                holder.duration = (TextView) convertView.findViewById(R.id.tv_search_pl_detail_item_duration);
                holder.addButton = (ImageButton) convertView.findViewById(R.id.ib_search_pl_detail_item_add_to_playlist);
                holder.downloadButton = (ImageButton) convertView.findViewById(R.id.ib_search_pl_detail_item_download);
                holder.playingIcon = (ImageView) convertView.findViewById(R.id.iv_search_pl_detail_item_playing);

                convertView.setTag(holder);
            }else{
                holder = (TabSongHolder) convertView.getTag();
            }

            holder.title.setText(track.getTitle());
            holder.author.setText(track.getAuthor());
            // The duration label is built from the value returned by getStreamUrl, passed through
            // AppUtils.formatDurationString.
            holder.duration.setText(AppUtils.formatDurationString(track.getStreamUrl()));

            // Artwork is loaded from the track's file path, with ic_img_song_df shown while
            // loading and on failure.
            Glide.with(context).load(track.getFilePath())
                    .placeholder(R.drawable.ic_img_song_df)
                    .error(R.drawable.ic_img_song_df)
                    .into(holder.avatar);

            // A new listener is set on every bind, replacing the one left from the row's previous
            // item.
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(HomeConfig.fadeAnimation);
                    //find current view
                    View v = (View) view.getParent();
                    // The position is asked of the ListView when the click happens instead of
                    // using the captured one; this needs the button's direct parent to be a row of
                    // listView.
                    int curPosition = listView.getPositionForView(v);
                    LocalTrack songToAdd = (LocalTrack) getItem(curPosition);
                    Intent toPlaylistIntent = new Intent(context, SongToPlaylistActivity.class);
                    // putExtra only accepts LocalTrack here if it is Parcelable or Serializable.
                    toPlaylistIntent.putExtra("SELECTED_SONG", songToAdd);
                    context.startActivity(toPlaylistIntent);
                }
            });

            // Downloaded tracks hide the button; others show either the animated loading icon,
            // when DownloadRecords has a matching entry, or the static download icon.
            if (!track.isDownloaded()) {
                holder.downloadButton.setVisibility(View.VISIBLE);
                // The lookup uses title, author, permalink URL and 113, the same four values the
                // click handler adds, so a track tapped for download draws as in progress on later
                // binds.
                boolean downloading = DownloadRecords.getInstance().contains(track.getTitle(), track
                        .getAuthor(), track.getPermalinkUrl(), 113);
                if (downloading) {
                    holder.downloadButton.setContentDescription("Gif");
                    Glide.with(context).load(AppUtils.getLoadingIcon(context, true))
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

            // The listener is set even when the button is hidden, but a GONE button cannot be
            // clicked, so it only fires for tracks not yet downloaded.
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(HomeConfig.fadeAnimation);
                    //find current view
                    View parentView = (View) view.getParent();
                    // As in the add handler, the row position is resolved from the button's parent
                    // at click time.
                    int curPosition = listView.getPositionForView(parentView);
                    //find the selected model track
                    LocalTrack songToAdd = (LocalTrack) getItem(curPosition);
                    //get track URL
                    String trackUrl = songToAdd.getPermalinkUrl();


                    //a track without URL cannot be downloaded
                    if(trackUrl == null){
                        // A track with no permalink URL gets a short toast and no download record.
                        Toast.makeText(context, R.string.msg_track_no_support_download, Toast.LENGTH_SHORT).show();
                    }else {
                        //append client id
                        trackUrl += "?client_id=" + HomeConfig.clientId;

                        //mark track as downloading
                        DownloadRecords.getInstance().add(songToAdd.getTitle(), songToAdd.getAuthor(), songToAdd
                                .getPermalinkUrl(), 113);
                        //start download
                        ImageButton button = (ImageButton) parentView.findViewById(R.id.ib_search_pl_detail_item_download);
                        // By here trackUrl ends in "?client_id=" plus HomeConfig.clientId, for
                        // example "abc" becomes "abc?client_id=" followed by the id. The record
                        // was added before the task starts, so a rebind during the download
                        // already shows the loading icon. The task gets this row's download
                        // button, found through parentView.
                        DownloadTask downloadTask = new DownloadTask(context, button, songToAdd,
                                113, sourceName);
                        downloadTask.execute(trackUrl, songToAdd.getTitle(), "mp3", songToAdd.getAuthor(),
                                songToAdd.getFilePath());
                    }

                }
            });


            // Values are read again on every bind: key 7 must hold a SessionInfo and keys 4 and 5
            // boxed ints, since a null at 4 or 5 throws NullPointerException when unboxed.
            SessionInfo currentSession = (SessionInfo) AppDataStore.getInstance().get(7);
            int mediaType = (int) AppDataStore.getInstance().get(4);
            int mediaSource = (int) AppDataStore.getInstance().get(5);

            // The indicator can only appear when mediaType is 1 and mediaSource is 3; every other
            // case hides it, which also clears an indicator left on a recycled row.
            if(mediaType == 1){
                if(mediaSource == 3){
                    // The row counts as current only when title, author, permalink URL and
                    // sourceName all equal the four session fields they are compared with;
                    // TextUtils.equals lets two null permalinks match.
                    if(track.getTitle().equals(currentSession.getAccessToken()) &&
                            track.getAuthor().equals(currentSession.getUserName()) &&
                            TextUtils.equals(track.getPermalinkUrl(), currentSession.getAvatarUrl()) &&
                            sourceName.equals(currentSession.getEmail())){
                        //show active
                        holder.playingIcon.setVisibility(View.VISIBLE);
                        // isLoggedIn chooses between the animated playing gif and the static
                        // inactive icon.
                        if(currentSession.isLoggedIn()){
                            holder.playingIcon.setContentDescription("Gif");
                            Glide.with(context).load(R.raw.playing_icon)
                                    .asGif()
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .crossFade()
                                    .into(holder.playingIcon);
                        }else{
                            holder.playingIcon.setImageResource(R.drawable.playing_icon_inactive);
                        }
                    }else{
                        holder.playingIcon.setVisibility(View.GONE);
                    }
                }else{
                    holder.playingIcon.setVisibility(View.GONE);
                }
            }else{
                holder.playingIcon.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    private static class TabAdHolder{
        ViewGroup adContainer;
    }

    /**
     * Caches the track row's child views in the row's tag so recycled rows skip findViewById.
     */
    private static class TabSongHolder {
        ImageView avatar;
        TextView title;
        TextView author;
        TextView duration;
        ImageButton addButton;
        ImageButton downloadButton;
        ImageView playingIcon;
    }
}
