/*
 * Binds a ListView of playlists mixed with native ad views held in one List<Object>.
 * getItemViewType sorts each position into an ad row (type 1) or a playlist row, and getView
 * inflates or reuses the matching layout through a holder kept in the view's tag. Ad rows
 * re-parent the ad view held in the list, and playlist rows show artwork, title and username from
 * a TrackInfo.
 */
package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.NativeExpressAdView;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.model.TrackInfo;
import com.obralix.musicforsoundcloud.util.AppUtils;

import java.util.List;

public class ScPlaylistAdapter extends BaseAdapter {

    private static class ScPlaylistAdHolder {
        ViewGroup adContainer;
    }

    private static class ScPlaylistRowHolder {
        ImageView avatar;
        TextView name;
        TextView userName;
    }

    private Context context;
    private List<Object> items;

    public ScPlaylistAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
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
        // getView treats a result of 1 as an ad row and any other value as a TrackInfo row.
        return AppUtils.isAdAt(items, position);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of values getItemViewType can return, or the ListView's recycler
        // can reuse a view of the wrong type.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            ScPlaylistAdHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.native_ads_layout, parent, false);
                holder = new ScPlaylistAdHolder();
                holder.adContainer = (ViewGroup) convertView.findViewById(R.id.ll_ads_container);
                convertView.setTag(holder);
            } else {
                holder = (ScPlaylistAdHolder) convertView.getTag();
            }

            // A recycled container may still hold a previous ad, so it is emptied first.
            holder.adContainer.removeAllViews();
            NativeExpressAdView mAdView = (NativeExpressAdView) getItem(position);
            // The ad view may still belong to an older row, and Android allows only one parent, so
            // it is detached before addView.
            if (mAdView.getParent() != null) {
                ViewGroup adParent = (ViewGroup) mAdView.getParent();
                adParent.removeView(mAdView);
            }

            mAdView.setVisibility(View.VISIBLE);
            holder.adContainer.addView(mAdView);

        } else {

            TrackInfo playlist = (TrackInfo) getItem(position);
            ScPlaylistRowHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.sc_playlist_row, parent, false);

                holder = new ScPlaylistRowHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.iv_sc_playlist_avatar);
                holder.name = (TextView) convertView.findViewById(R.id.tv_sc_playlist_name);
                holder.userName = (TextView) convertView.findViewById(R.id.tv_sc_playlist_username);

                convertView.setTag(holder);
            } else {
                holder = (ScPlaylistRowHolder) convertView.getTag();
            }

            // The default album image covers both loading and a failed or missing artwork URL, so
            // a recycled row never keeps the previous playlist's picture.
            Glide.with(context)
                    .load(playlist.getArtworkUrl())
                    .placeholder(R.drawable.ic_img_album_default)
                    .error(R.drawable.ic_img_album_default)
                    .into(holder.avatar);

            // Set playlist title
            holder.name.setText(playlist.getTitle());
            // Set playlist user
            holder.userName.setText(playlist.getUsername());
        }

        return convertView;
    }
}
