/*
 * Displays a list that mixes LocalTrack entries with NativeExpressAdView entries, with
 * AppUtils.isAdAt choosing the row type for each position. getView builds either an ad row or a
 * track row with artwork, title, author and duration. getSongs returns the tracks alone, in list
 * order. Each track row is compared with the SessionInfo stored under key 7 in AppDataStore. A
 * match shows a playing icon, animated when isLoggedIn is true and static otherwise.
 */
package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.NativeExpressAdView;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDetailAdapter extends BaseAdapter {
    private Context context;
    private List<Object> items;

    public PlaylistDetailAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Builds a new list on each call and leaves items unchanged. Every entry is probed with a cast
     * to NativeExpressAdView, and only a thrown exception marks a track. For example, [t1, ad, t2]
     * yields [t1, t2]. A null entry passes the cast, so it is skipped. An entry of any third type
     * makes the LocalTrack cast inside catch throw out of this method.
     */
    public List<LocalTrack> getSongs() {
        List<LocalTrack> realSongs = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            // Items that fail the ad view cast are tracks
            try {
                NativeExpressAdView adsView = (NativeExpressAdView) items.get(i);
            } catch (Exception e) {
                realSongs.add((LocalTrack) items.get(i));
            }
        }
        return realSongs;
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
                PlaylistDetailAdsHolder holder;
                if (null == convertView) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.native_ads_layout, parent, false);
                    holder = new PlaylistDetailAdsHolder();
                    holder.adsContainer = (ViewGroup) convertView.findViewById(R.id.ll_ads_container);
                    convertView.setTag(holder);
                } else {
                    holder = (PlaylistDetailAdsHolder) convertView.getTag();
                }

                // Clearing first drops a recycled row's previous ad. The ad is then detached from
                // any other parent, because addView throws if the view already has one.
                holder.adsContainer.removeAllViews();
                NativeExpressAdView adView = (NativeExpressAdView) getItem(position);
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                adView.setVisibility(View.VISIBLE);
                holder.adsContainer.addView(adView);

            } else {
            LocalTrack song = (LocalTrack) getItem(position);

            PlaylistDetailHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.playlist_detail_row, parent, false);

                holder = new PlaylistDetailHolder();

                holder.image = (ImageView) convertView.findViewById(R.id.track_image_5);
                holder.title = (TextView) convertView.findViewById(R.id.track_title_5);
                holder.author = (TextView) convertView.findViewById(R.id.track_author_5);
                holder.duration = (TextView) convertView.findViewById(R.id.track_duration_5);

                holder.playingIcon = (ImageView) convertView.findViewById(R.id.button_playing_song_5);

                convertView.setTag(holder);

            } else {
                holder = (PlaylistDetailHolder) convertView.getTag();
            }
            holder.title.setText(song.getTitle());
            holder.author.setText(song.getAuthor());
            // The duration text is formatted from getStreamUrl through
            // AppUtils.formatDurationString.
            holder.duration.setText(AppUtils.formatDurationString(song.getStreamUrl()));

            // Colours are set on every bind, so a recycled row never keeps colours applied
            // elsewhere.
            holder.title.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.author.setTextColor(ContextCompat.getColor(context, R.color.gray));
            holder.duration.setTextColor(ContextCompat.getColor(context, R.color.white));


            Bitmap bitmap = song.getArtwork();

            // Without a decoded artwork bitmap, Glide loads from the track's file path, showing
            // the default song image while loading and on error.
            if (bitmap != null) {
                holder.image.setImageBitmap(bitmap);
            } else {
                Glide.with(context)
                        .load(song.getFilePath())
                        .placeholder(R.drawable.ic_img_song_df)
                        .error(R.drawable.ic_img_song_df)
                        .into(holder.image);
            }

            // Title and author are compared with equals, so a null title or author throws
            // NullPointerException. TextUtils.equals on the permalink treats two nulls as equal.
            SessionInfo sInfo = (SessionInfo) AppDataStore.getInstance().get(7);

            // Mark the track that is currently playing
            if (song.getTitle().equals(sInfo.getAccessToken())
                    && song.getAuthor().equals(sInfo.getUserName())
                    && TextUtils.equals(song.getPermalinkUrl(), sInfo.getAvatarUrl())) {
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
    private static class PlaylistDetailAdsHolder {
        ViewGroup adsContainer;
    }

    private static class PlaylistDetailHolder {
        ImageView image;
        TextView title;
        TextView author;
        TextView duration;
        ImageView playingIcon;
    }
}
