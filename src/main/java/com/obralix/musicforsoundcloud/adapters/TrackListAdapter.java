/*
 * Shows LocalTrack rows mixed with NativeExpressAdView entries, choosing the row type for each
 * position through AppUtils.isAdAt. A track row shows artwork or a default image, title, author
 * and duration. It also has an add button that opens SongToPlaylistActivity with a copy of the
 * track, and a playing icon. The viewMode given at construction decides whether the list has a
 * header row, which offsets positions in the click handler. The playing icon appears only when
 * AppDataStore key 4 holds 3, key 5 equals this viewMode, and the track fields equal the
 * SessionInfo under key 7.
 */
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
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.activities.SongToPlaylistActivity;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.BitmapUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.util.List;

public class TrackListAdapter extends BaseAdapter {
    private Context context;
    private ListView listView;
    private int viewMode;
    /**
     * This is true only for viewMode 3. Any other value, including 0 or 4, leaves it false.
     */
    private boolean hasHeaderRow;
    private List<Object> items;

    public TrackListAdapter(Context context, ListView listView,
                            List<Object> items, int viewMode) {
        hasHeaderRow = false;
        this.context = context;
        this.listView = listView;
        this.items = items;
        this.viewMode = viewMode;
        // Only view mode 3 shows a header row above the tracks
        if (this.viewMode == 1) {
            hasHeaderRow = false;
        } else if (this.viewMode == 2) {
            hasHeaderRow = false;
        } else if (this.viewMode == 3) {
            hasHeaderRow = true;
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

    @Override
    public int getItemViewType(int position) {
        // The value must be 0 or 1 to fit the two view types; 1 selects the ad row.
        return AppUtils.isAdAt(items, position);
    }

    @Override
    public int getViewTypeCount() {
            return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 1) {
                TrackAdsHolder holder;
                if (null == convertView) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.native_ads_layout, parent, false);
                    holder = new TrackAdsHolder();
                    holder.adsContainer = (ViewGroup) convertView.findViewById(R.id.ll_ads_container);
                    convertView.setTag(holder);
                } else {
                    holder = (TrackAdsHolder) convertView.getTag();
                }

                // Clearing first drops a recycled row's previous ad. The ad is then detached from
                // any other parent, because a View may have only one.
                holder.adsContainer.removeAllViews();
                NativeExpressAdView adView = (NativeExpressAdView) getItem(position);
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                adView.setVisibility(View.VISIBLE);
                holder.adsContainer.addView(adView);

            } else {
            LocalTrack song = (LocalTrack) getItem(position);

            TrackHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.track_list_row_local, parent, false);

                holder = new TrackHolder();

                holder.image = (ImageView) convertView.findViewById(R.id.track_image_3);
                holder.title = (TextView) convertView.findViewById(R.id.track_title_3);
                holder.author = (TextView) convertView.findViewById(R.id.track_author_3);
                holder.duration = (TextView) convertView.findViewById(R.id.track_duration_3);

                holder.addButton = (ImageButton) convertView.findViewById(R.id.button_add_to_playlist_3);
                // Attached once per inflated row and kept across recycling, so the position is
                // recomputed from the row on each click rather than captured.
                holder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(HomeConfig.fadeAnimation);
                        View parent = (View) v.getParent();
                        // The header row shifts list positions by one
                        int position = hasHeaderRow ? listView.getPositionForView(parent) - 1
                                : listView.getPositionForView(parent);
                        // With a header, a row at list position 3 maps to items index 2; without
                        // one, it maps to index 3.
                        LocalTrack permanentTrack = (LocalTrack) getItem(position);
                        // The copy carries the four text fields plus true, but no artwork.
                        // putExtra accepts it only if LocalTrack is Serializable or Parcelable.
                        LocalTrack copyTrack = new LocalTrack(permanentTrack.getTitle(),
                                permanentTrack.getAuthor(),
                                permanentTrack.getStreamUrl(),
                                permanentTrack.getPermalinkUrl(), true);
                        Intent intent = new Intent(context, SongToPlaylistActivity.class);
                        intent.putExtra("SELECTED_SONG", copyTrack);
                        // Artwork travels separately as bytes from BitmapUtils.toBytes and is
                        // added only when a bitmap is present.
                        if (permanentTrack.getArtwork() != null) {
                            intent.putExtra("SELECTED_SONG_ART_DATA", BitmapUtils.toBytes(permanentTrack.getArtwork()));
                        }
                        context.startActivity(intent);
                    }
                });

                holder.playingIcon = (ImageView) convertView.findViewById(R.id.button_playing_song_3);


                convertView.setTag(holder);

            } else {
                holder = (TrackHolder) convertView.getTag();
            }
            holder.title.setText(song.getTitle());
            holder.author.setText(song.getAuthor());
            holder.duration.setText(AppUtils.formatDurationString(song.getStreamUrl()));
            Bitmap bitmap = song.getArtwork();

            // Without a bitmap, the default drawable is set directly, with no image loading.
            if (bitmap != null) {
                holder.image.setImageBitmap(bitmap);
            } else {
                holder.image.setImageResource(R.drawable.ic_img_song_df);
            }

            SessionInfo sInfo = (SessionInfo) AppDataStore.getInstance().get(7);
            // Both values are unboxed from Integer, so a missing key throws NullPointerException
            // and a non-Integer value throws ClassCastException.
            int parentType = (Integer) AppDataStore.getInstance().get(4);
            int listMode = (Integer) AppDataStore.getInstance().get(5);

            // For example, with key 4 at 3 and key 5 at 2, a matching track shows the icon in the
            // adapter whose viewMode is 2. The same track is hidden in one whose viewMode is 1.
            // The permalink is compared with equals, so a null permalink throws once the earlier
            // conditions pass.
            if (parentType == 3 && listMode == this.viewMode && song.getTitle().equals(sInfo.getAccessToken())
                    && song.getAuthor().equals(sInfo.getUserName())
                    && song.getPermalinkUrl().equals(sInfo.getAvatarUrl())) {
                holder.playingIcon.setVisibility(View.VISIBLE);
                if (sInfo.isLoggedIn()) {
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
                // Hiding the icon on every non-matching bind clears one left on a recycled row.
                holder.playingIcon.setVisibility(View.GONE);
            }
        }

        return convertView;
    }


    /**
     * Cached child views for each row type, kept in the row's tag so a recycled row skips
     * findViewById.
     */
    private static class TrackAdsHolder {
        ViewGroup adsContainer;
    }

    private static class TrackHolder {
        ImageView image;
        TextView title;
        TextView author;
        TextView duration;
        ImageButton addButton;
        ImageView playingIcon;
    }
}
