package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.NativeExpressAdView;
import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.activities.SongToPlaylistActivity;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.fragments.LocalDownloadedFragment;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.Profile;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.BitmapUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Backs the downloaded-tracks list. items mixes LocalTrack rows with NativeExpressAdView entries,
 * and every handler casts according to getItemViewType.
 */
public class LocalTrackAdapter extends BaseAdapter {
    // adapter is used on downloaded list
    private LocalDownloadedFragment callback;
    private Context context;
    private ListView listView;
    private List<Object> items;
    private ViewGroup listContainer;
    private ImageButton addButton;

    public LocalTrackAdapter(
        Context context, LocalDownloadedFragment callback, ListView listView,
        List<Object> items, ViewGroup listContainer, ImageButton addButton
    ) {
        this.context = context;
        this.items = items;
        this.listView = listView;
        this.listContainer = listContainer;
        this.addButton = addButton;
        this.callback = callback;
    }

    /**
     * Assumes context is a MainActivity. Any other Context throws ClassCastException here, and in
     * stopIfPlaying too.
     */
    private void refreshMainTabs() {
        MainActivity activity = (MainActivity) context;
        activity.updateItemAt(3, 1); // update albums list
        activity.updateItemAt(3, 2); // update artists list
    }

    private void showEmptyState(View v, int listSize) {
        // Walks exactly three parents up from the given view to reach the root, so it depends on
        // how the downloaded list layout is nested.
        View rootView = (View) v.getParent().getParent().getParent();
        rootView.findViewById(R.id.imgView_local_no_song_2).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.textview_local_no_song_2).setVisibility(View.VISIBLE);
        callback.resetDeleteMode();

        // The list container and add button are hidden only when the stored download list is empty
        // too, not merely when no rows remain.
        if (listSize == 0) {
            listContainer.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);

            // show ads banner
            callback.showAds();
            ViewGroup container = (ViewGroup) rootView.findViewById(R.id.ll_ads_container_empty_7);
            AppUtils.attachNativeAd(container);
            container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rewrites downloaded_authors.txt without the lines whose title field equals the argument.
     * Errors are printed and swallowed.
     */
    private void removeAuthorFromFile(String title) {
        // delete matching lines from the list of downloaded authors
        BufferedReader br = null;
        BufferedWriter bw = null;
        try {
            String downDirPath = context.getExternalFilesDir(null) + "/downloaded";
            File authorsFile = new File(downDirPath + "/" + "downloaded_authors.txt");
            if (!authorsFile.exists()) {
                // An empty file lets the reader below open it without FileNotFoundException.
                authorsFile.createNewFile();
            }

            // create a temp file for the lines to keep
            File temp = new File(authorsFile.getAbsolutePath() + ".tmp");
            // Not appended to, so a .tmp file left by an unfinished rewrite is started afresh.
            bw = new BufferedWriter(new FileWriter(temp), 1024);

            // copy lines from original file into temp file
            br = new BufferedReader(new FileReader(authorsFile));
            String line;
            while ((line = br.readLine()) != null) {
                if (!line.split("\t")[0].equals(title)) {
                    bw.write(line);
                    bw.newLine();
                }
            }

            // done, close files
            br.close();
            // Both streams are closed before delete and rename so the written data is flushed. The
            // repeat close in finally then has no effect.
            bw.close();

            // delete original file, rename temp file to replace it
            authorsFile.delete();
            temp.renameTo(authorsFile);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(br != null) { br.close(); }
                if(bw != null) { bw.close(); }
            } catch (IOException ignored) {}
        }
    }

    private void stopIfPlaying(String title, String author, String streamUrl) {
        MainActivity act = (MainActivity) context;
        act.hideFabIfSameTrack(title, author, streamUrl, "", 3, 0);
    }

    /**
     * Removes only the first entry equal in title, author and permalink. The list is written back
     * to store key 3 only when a match was found.
     */
    private void removeTrack(
        List<LocalTrack> downloaded, LocalTrack item
    ) {
        int removeIndex = -1;
        LocalTrack compare;
        for (int j = 0; j < downloaded.size(); j++) {
            compare = downloaded.get(j);
            if (compare.getTitle().equals(item.getTitle()) && compare.getAuthor().equals(item.getAuthor()) && compare.getPermalinkUrl().equals(item.getPermalinkUrl())) {
                removeIndex = j;
                break;
            }
        }

        // write updated download list to app data store
        if (removeIndex >= 0) {
            downloaded.remove(removeIndex);
            AppDataStore.getInstance().put(3, downloaded);
        }
    }

    /**
     * The same string is matched against recents and against each playlist, with one delete call
     * per playlist.
     */
    private void removeTrackFromPlaylists(String title) {
        // remove the track from the recents list and all playlists
        MusicDatabase.getInstance(context).removeRecentTrack(title);
        List<Profile> profiles = MusicDatabase.getInstance(context).getPlaylists();
        for (int j = 0; j < profiles.size(); j++) {
            MusicDatabase.getInstance(context).deletePlaylistTrack(title, profiles.get(j).getName());
        }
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

    // - two custom layouts
    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns. Type 1 is an ad row, and any other value
        // is a track row.
        return 2;
    }

    // - determine which layout to use for the row
    @Override
    public int getItemViewType(int position) {
        // A result of 1 means the item is cast to NativeExpressAdView. Anything else is cast to
        // LocalTrack.
        return AppUtils.isAdAt(items, position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // create ads view if needed
        if (getItemViewType(position) == 1) {

            LocalTrackAdsHolder adsHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.native_ads_layout, parent, false);

                adsHolder = new LocalTrackAdsHolder();
                adsHolder.adContainer = (ViewGroup) convertView.findViewById(R.id.ll_ads_container);
                convertView.setTag(adsHolder);

            } else {
                adsHolder = (LocalTrackAdsHolder) convertView.getTag();
            }

            // Clears whatever ad a recycled container held before this one is attached.
            adsHolder.adContainer.removeAllViews();
            NativeExpressAdView adView = (NativeExpressAdView) getItem(position);

            // remove current parent
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            // add to new parent
            adView.setVisibility(View.VISIBLE);
            // A View may have only one parent, so the ad must first be detached from its previous
            // row. Otherwise addView throws IllegalStateException.
            adsHolder.adContainer.addView(adView);
        }
        // show standard local track
        else {

            // data for the layout
            LocalTrack track = (LocalTrack) getItem(position);
            LocalTrackViewHolder viewHolder;

            // recycle view?
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.track_list_row_downloaded, parent, false);

                // create viewholder, wrap views needing updates
                viewHolder = new LocalTrackViewHolder();
                // Final copy so the delete listener can reach this row's button. Listeners are
                // attached once per inflated row and survive recycling, so they look up the
                // position at click time.
                final LocalTrackViewHolder rowHolder = viewHolder;
                viewHolder.image = (ImageView) convertView.findViewById(R.id.track_image_2);
                viewHolder.title = (TextView) convertView.findViewById(R.id.track_title_2);
                viewHolder.author = (TextView) convertView.findViewById(R.id.track_author_2);
                viewHolder.duration = (TextView) convertView.findViewById(R.id.track_duration_2);
                viewHolder.addToPlaylistButton = (ImageButton) convertView.findViewById(R.id.button_add_to_playlist_2);
                viewHolder.addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // load message to add to selected playlist
                        v.startAnimation(HomeConfig.fadeAnimation);
                        View parentRow = (View) v.getParent();
                        // Subtracts one, which assumes one list row comes before the items. With
                        // that row at position 0, items[0] is at list position 1.
                        int position = listView.getPositionForView(parentRow) - 1;
                        LocalTrack item = (LocalTrack) getItem(position);
                        LocalTrack add = new LocalTrack( // the original track object has a local file path for its permalink url
                            item.getTitle(), item.getAuthor(), item.getStreamUrl(), item.getPermalinkUrl(), true
                        );

                        // launch the next activity to finish adding the song
                        Intent intent = new Intent(context, SongToPlaylistActivity.class);
                        intent.putExtra("SELECTED_SONG", add);
                        if (item.getArtwork() != null) {
                            // The artwork travels as bytes because the new LocalTrack built above
                            // carries no Bitmap.
                            intent.putExtra("SELECTED_SONG_ART_DATA", BitmapUtils.toBytes(item.getArtwork()));
                        }
                        context.startActivity(intent);
                    }
                });
                viewHolder.deleteButton = (ImageButton) convertView.findViewById(R.id.button_delete);
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // delete the selected song from the list
                        view.startAnimation(HomeConfig.fadeAnimation);
                        // Hidden first, so the button cannot be tapped again while this row is
                        // being removed.
                        rowHolder.deleteButton.setVisibility(View.GONE);

                        View rootView = (View) view.getParent();
                        try {
                            // Any exception from here on, such as a bad position or a non-track
                            // item, silently ends the delete wherever it has got to.
                            int position = listView.getPositionForView(rootView) - 1;
                            LocalTrack item = (LocalTrack) getItem(position);

                            // delete the file
                            File file = new File(item.getPermalinkUrl());
                            if (file.exists()) {
                                file.delete();
                            }

                            // remove author from list of downloaded authors
                            removeAuthorFromFile(item.getTitle());

                            // remove item from list and update list view
                            items.remove(position);

                            // remove from download list
                            List<LocalTrack> downloaded = (List<LocalTrack>) AppDataStore.getInstance().get(3);
                            // Store key 3 must hold a List<LocalTrack>. A null there throws inside
                            // removeTrack and is swallowed by the catch below.
                            removeTrack(downloaded, item);

                            // update UI
                            if (items.size() == 0) {
                                // there are no downloaded songs left, show empty state message
                                showEmptyState(rootView, downloaded.size());
                            }
                            // With one item left, that item is expected to be an ad. If the cast
                            // fails, this branch shows no empty state.
                            if (items.size() == 1) {
                                try {
                                    // there is only one ad left in the list, remove it too
                                    ((NativeExpressAdView) items.get(0)).setVisibility(View.GONE);
                                    showEmptyState(rootView, downloaded.size());
                                } catch (Exception ignored) {}
                            }

                            // download list items have changed, must reset Ad objects
                            AppUtils.resetListAds(items);
                            // Runs after the ads are reset so the redraw uses the updated items.
                            notifyDataSetChanged();

                            // remove the track from the recents list and all playlists
                            removeTrackFromPlaylists(item.getTitle());
                            refreshMainTabs();

                            stopIfPlaying(item.getTitle(), item.getAuthor(), item.getPermalinkUrl());
                        } catch (Exception ignored) {}
                    }
                });
                viewHolder.playingIcon = (ImageView) convertView.findViewById(R.id.button_playing_song_2);
                convertView.setTag(viewHolder);

            } else {
                // we're being recycled, grab viewholder from tag
                viewHolder = (LocalTrackViewHolder) convertView.getTag();
            }

            // update with current track data
            viewHolder.title.setText(track.getTitle());
            viewHolder.author.setText(track.getAuthor());
            if (track.getStreamUrl() != null) {
                // When the stream URL is null, a recycled row keeps its previous duration text.
                viewHolder.duration.setText(AppUtils.formatDurationString(track.getStreamUrl()));
            }

            // set album artwork
            Bitmap image = track.getArtwork();
            if (image != null) {
                viewHolder.image.setImageBitmap(image);
            } else {
                // use a default
                viewHolder.image.setImageResource(R.drawable.ic_img_song_df);
            }
            // Every bind hides the delete button, so a recycled row never shows one carried over
            // from another track.
            viewHolder.deleteButton.setVisibility(View.GONE);

            // highlight the currently playing song
            SessionInfo info = (SessionInfo) AppDataStore.getInstance().get(7);
            // Entries 4 and 5 must hold Integers, since a null unboxes to a NullPointerException.
            int parentType = (int) AppDataStore.getInstance().get(4);
            int parentSubType = (int) AppDataStore.getInstance().get(5);
            // The row is highlighted only when entries 4 and 5 hold 3 and 0, and the track's
            // title, author and permalink equal the session's access token, user name and avatar
            // URL. Entry 7 must be non-null whenever the first test passes.
            if (parentType == 3 && parentSubType == 0) {
                // check and compare other data
                if (track.getTitle().equals(info.getAccessToken()) &&
                    track.getAuthor().equals(info.getUserName()) &&
                    track.getPermalinkUrl().equals(info.getAvatarUrl())) {

                    // show the playing icon
                    viewHolder.playingIcon.setVisibility(View.VISIBLE);
                    if (info.isLoggedIn()) {
                        // show the animated image
                        viewHolder.playingIcon.setContentDescription("Gif");
                        Glide
                            .with(context)
                            .load(R.raw.playing_icon)
                            .asGif()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .crossFade()
                            .into(viewHolder.playingIcon);
                    } else {
                        // static image
                        viewHolder.playingIcon.setImageResource(R.drawable.playing_icon_inactive);
                    }
                } else {
                    viewHolder.playingIcon.setVisibility(View.GONE);
                }
            } else {
                // Every path sets the icon's visibility, because a recycled row may still show it
                // from another track.
                viewHolder.playingIcon.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /******************************************************************
     * This is the view holder class, which allows us
     * to keep references to the views we inflate
     ******************************************************************/
    private static class LocalTrackViewHolder{
        ImageView image;
        TextView title;
        TextView author;
        TextView duration;
        ImageButton addToPlaylistButton;
        ImageButton deleteButton;
        ImageView playingIcon;
    }

    private static class LocalTrackAdsHolder {
        ViewGroup adContainer;
    }
}
