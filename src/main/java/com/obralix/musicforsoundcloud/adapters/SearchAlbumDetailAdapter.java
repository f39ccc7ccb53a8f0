/*
 * Feeds a ListView with track rows and native ad rows from one shared list, choosing the layout
 * from the type AppUtils.isAdAt reports. Track rows show title, author, duration and image and
 * offer two actions: opening SongToPlaylistActivity with the track, and starting a DownloadTask
 * tracked in DownloadRecords under 112. A playing marker is drawn when AppDataStore's media type,
 * source and session all point at this track and sourceName. Both click handlers find the track
 * from the row's current position, so recycled rows act on what they show.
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

/**
 * List adapter for a playlist's tracks with ads mixed in. items holds both NativeExpressAdView and
 * LocalTrack entries, and the view type decides which cast getView applies.
 */
public class SearchAlbumDetailAdapter extends BaseAdapter {

    /**
     * Used for inflating rows, Glide requests, toasts and starting SongToPlaylistActivity.
     */
    private Context context;
    /**
     * Kept by reference and never changed here, so the owner must call notifyDataSetChanged after
     * altering the list.
     */
    private List<Object> items;
    private ListView listView;
    private String sourceName;

    /**
     * listView maps a tapped row back to its position when it is clicked. sourceName is compared
     * with the playing session and handed to each download.
     */
    public SearchAlbumDetailAdapter(Context context, ListView listView, List<Object> items, String sourceName) {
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
        // Positions double as ids, so ids change whenever the list changes.
        return position;
    }

    /**
     * Must return 0 or 1, below getViewTypeCount(). Type 1 is read as an ad row and anything else
     * as a track row.
     */
    @Override
    public int getItemViewType(int position) {
        return AppUtils.isAdAt(items, position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        if(type == 1){
            AdHolder holder;
            if(convertView == null){
                // Inflated with attachToRoot false so the ListView attaches the row itself.
                convertView = LayoutInflater.from(context).inflate(R.layout.native_ads_layout, parent, false);
                holder = new AdHolder();
                holder.adContainer = (ViewGroup) convertView.findViewById(R.id.ll_ads_container);
                convertView.setTag(holder);
            }else{
                holder = (AdHolder) convertView.getTag();
            }

            // A recycled container may still hold the ad from the row it showed before.
            holder.adContainer.removeAllViews();
            NativeExpressAdView adView = (NativeExpressAdView) getItem(position);
            // The same ad view object can still sit in another row's container. addView throws
            // IllegalStateException for a child that already has a parent, so it is detached
            // first.
            if (adView.getParent() != null){
                ((ViewGroup)(adView.getParent())).removeView(adView);
            }
            // Made visible on every bind, whatever visibility the shared ad view had before.
            adView.setVisibility(View.VISIBLE);
            holder.adContainer.addView(adView);

        }else {
            // Any position not reported as an ad must hold a LocalTrack, or this cast throws
            // ClassCastException.
            final LocalTrack track = (LocalTrack) getItem(position);
            SongHolder holder;

            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.sc_playlist_detail_row, parent, false);
                holder = new SongHolder();

                holder.avatar = (ImageView) convertView.findViewById(R.id.iv_search_pl_detail_item_avatar);
                holder.title = (TextView) convertView.findViewById(R.id.tv_search_pl_detail_item_title);
                holder.author = (TextView) convertView.findViewById(R.id.tv_search_pl_detail_item_author);
                holder.duration = (TextView) convertView.findViewById(R.id.tv_search_pl_detail_item_duration);
                holder.addButton = (ImageButton) convertView.findViewById(R.id.ib_search_pl_detail_item_add_to_playlist);
                holder.downloadButton = (ImageButton) convertView.findViewById(R.id.ib_search_pl_detail_item_download);
                holder.playingIcon = (ImageView) convertView.findViewById(R.id.iv_search_pl_detail_item_playing);

                // Stored as the tag so later binds of this recycled view read the holder back.
                convertView.setTag(holder);
            }else{
                holder = (SongHolder) convertView.getTag();
            }

            // Every field is set on each bind, because a recycled row still shows the previous
            // track.
            holder.title.setText(track.getTitle());
            holder.author.setText(track.getAuthor());
            holder.duration.setText(AppUtils.formatDurationString(track.getStreamUrl()));

            // The image always comes from getFilePath(); the placeholder covers loading, the error
            // image covers a failed load, and into() replaces any earlier request on this view.
            Glide.with(context).load(track.getFilePath())
                    .placeholder(R.drawable.ic_img_song_df)
                    .error(R.drawable.ic_img_song_df)
                    .into(holder.avatar);

            // A new listener is set on every bind, replacing the one the recycled row carried.
            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(HomeConfig.fadeAnimation);
                    //find current view
                    View v = (View) view.getParent();
                    // The position is resolved from the row at click time, not taken from the
                    // captured position, so the item matches where the row sits now.
                    int curPosition = listView.getPositionForView(v);
                    LocalTrack songToAdd = (LocalTrack) getItem(curPosition);
                    Intent toPlaylistIntent = new Intent(context, SongToPlaylistActivity.class);
                    // Passed as an intent extra, so LocalTrack has to be Serializable or
                    // Parcelable for this putExtra call to compile.
                    toPlaylistIntent.putExtra("SELECTED_SONG", songToAdd);
                    context.startActivity(toPlaylistIntent);
                }
            });

            // Both branches set visibility explicitly because a recycled row keeps the state of
            // the track it last showed.
            if (!track.isDownloaded()) {
                holder.downloadButton.setVisibility(View.VISIBLE);
                // This uses the same title, author, permalink and 112 key that the click handler
                // adds. That lets a started download show the loading image on the next bind, and
                // changing either side alone breaks the match.
                boolean downloading = DownloadRecords.getInstance().contains(track.getTitle(), track
                        .getAuthor(), track.getPermalinkUrl(), 112);
                if (downloading) {
                    holder.downloadButton.setContentDescription("Gif");
                    Glide.with(context).load(AppUtils.getLoadingIcon(context, true))
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .crossFade()
                            .into(holder.downloadButton);
                } else {
                    // The static icon replaces a loading GIF left from a previous bind.
                    holder.downloadButton.setImageResource(R.drawable.ic_download_mini);
                }
            } else {
                holder.downloadButton.setVisibility(View.GONE);
            }

            // Re-attached on every bind; the handler finds the track from the row rather than
            // using the captured track.
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.startAnimation(HomeConfig.fadeAnimation);
                    //find current view
                    View parentView = (View) view.getParent();
                    // ListView knows the row's position, not the button's; for a view it cannot
                    // find, it returns -1 and getItem throws.
                    int curPosition = listView.getPositionForView(parentView);
                    //find the selected model track
                    LocalTrack songToAdd = (LocalTrack) getItem(curPosition);
                    //get track URL
                    String trackUrl = songToAdd.getPermalinkUrl();

                    //a track without URL cannot be downloaded
                    if(trackUrl == null){
                        Toast.makeText(context, R.string.msg_track_no_support_download, Toast.LENGTH_SHORT).show();
                    }else {
                        //append client id
                        trackUrl += "?client_id=" + HomeConfig.clientId;

                        //mark track as downloading
                        DownloadRecords.getInstance().add(songToAdd.getTitle(), songToAdd.getAuthor(), songToAdd
                                .getPermalinkUrl(), 112);
                        //start download
                        ImageButton button = (ImageButton) parentView.findViewById(R.id.ib_search_pl_detail_item_download);
                        // The 112 here must equal the value used with DownloadRecords above.
                        DownloadTask downloadTask = new DownloadTask(context, button, songToAdd,
                                112, sourceName);
                        // Arguments reach DownloadTask in this order: URL with the client id,
                        // title as file name, "mp3", author, and the file path that getView loads
                        // as the image.
                        downloadTask.execute(trackUrl, songToAdd.getTitle(), "mp3", songToAdd.getAuthor(),
                                songToAdd.getFilePath());
                    }

                }
            });


            // These values are cast straight from the store. A missing entry at key 4 or 5 unboxes
            // null and throws NullPointerException.
            SessionInfo currentSession = (SessionInfo) AppDataStore.getInstance().get(7);
            int mediaType = (int) AppDataStore.getInstance().get(4);
            int mediaSource = (int) AppDataStore.getInstance().get(5);

            // The icon shows only when media type is 1, source is 2 and the track matches the
            // session on all four fields. Every other path hides it, so a recycled row never keeps
            // a stale icon.
            if(mediaType == 1){
                if(mediaSource == 2){
                    if(track.getTitle().equals(currentSession.getAccessToken()) &&
                            track.getAuthor().equals(currentSession.getUserName()) &&
                            TextUtils.equals(track.getPermalinkUrl(), currentSession.getAvatarUrl()) &&
                            sourceName.equals(currentSession.getEmail())){
                        //show active
                        holder.playingIcon.setVisibility(View.VISIBLE);
                        // The animated icon is used while isLoggedIn() is true, the static
                        // inactive icon otherwise.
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
                        // Same media type and source, but a different track or source name.
                        holder.playingIcon.setVisibility(View.GONE);
                    }
                }else{
                    // Media type 1 but a source other than 2.
                    holder.playingIcon.setVisibility(View.GONE);
                }
            }else{
                // Any media type other than 1.
                holder.playingIcon.setVisibility(View.GONE);
            }
        }

        // Returns the inflated or recycled row, now bound to this position.
        return convertView;
    }

    /**
     * Two view types, one for tracks and one for ads, so a recycled view always carries the holder
     * its type expects.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Holders are kept as view tags so a recycled row skips repeated findViewById calls.
     */
    private static class AdHolder{
        ViewGroup adContainer;
    }

    /**
     * Child views of a track row, looked up once at inflation and read back from the tag on reuse.
     */
    private static class SongHolder {
        ImageView avatar;
        TextView title;
        TextView author;
        TextView duration;
        ImageButton addButton;
        ImageButton downloadButton;
        ImageView playingIcon;
    }
}
