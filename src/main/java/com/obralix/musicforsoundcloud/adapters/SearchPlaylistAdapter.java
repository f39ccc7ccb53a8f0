/*
 * Backs a ListView whose rows are either ad views or playlist entries, both drawn from one shared
 * list of Objects. getItemViewType asks AppUtils.isAdAt what kind of item sits at a position.
 * getView uses that type to pick the layout, the holder class and the cast for the item. Ad rows
 * move the ad view object held in the list into the row's container. Playlist rows load the
 * artwork with Glide and set the title and username. The caller's list is stored as is, so its
 * owner must call notifyDataSetChanged after changing it.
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

/**
 * List of playlists with ads mixed in. items holds NativeExpressAdView and TrackInfo entries,
 * distinguished by the view type.
 */
public class SearchPlaylistAdapter extends BaseAdapter {

    private Context context;
    private List<Object> items;

    /**
     * Keeps the caller's list reference rather than a copy, so rows change only when the owner
     * edits that list and notifies.
     */
    public SearchPlaylistAdapter(Context context, List<Object> items) {
        this.context = context;
        this.items = items;
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so a row's id shifts whenever items or ads are inserted
        // before it.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Must return 0 or 1, below getViewTypeCount(). Type 1 is treated as an ad.
        return AppUtils.isAdAt(items, position);
    }

    @Override
    public int getViewTypeCount() {
        // Separate types keep ad and playlist rows from being recycled into each other, so the tag
        // casts hold.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        // Only type 1 takes the ad layout; every other value goes to the playlist branch and its
        // TrackInfo cast.
        if(type == 1){
            PlaylistAdHolder holder;
            // A null convertView means no row is being recycled, so the layout is inflated and the
            // container lookup is cached in a holder tag.
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.native_ads_layout, parent, false);
                holder = new PlaylistAdHolder();
                holder.adContainer = (ViewGroup) convertView.findViewById(R.id.ll_ads_container);
                convertView.setTag(holder);
            }else{
                holder = (PlaylistAdHolder) convertView.getTag();
            }

            // The recycled container may still show the previous ad.
            holder.adContainer.removeAllViews();
            NativeExpressAdView adView = (NativeExpressAdView) getItem(position);
            // One ad view object may still be attached to another container. addView throws
            // IllegalStateException unless it is detached first.
            if (adView.getParent() != null){
                ((ViewGroup)(adView.getParent())).removeView(adView);
            }
            adView.setVisibility(View.VISIBLE);
            holder.adContainer.addView(adView);

        }else {

            // The cast holds here because isAdAt did not report 1 for this position.
            TrackInfo playlist = (TrackInfo) getItem(position);
            PlaylistHolder holder;

            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.sc_playlist_row, parent, false);
                holder = new PlaylistHolder();

                holder.avatar = (ImageView) convertView.findViewById(R.id.iv_sc_playlist_avatar);
                holder.name = (TextView) convertView.findViewById(R.id.tv_sc_playlist_name);
                holder.username = (TextView) convertView.findViewById(R.id.tv_sc_playlist_username);

                convertView.setTag(holder);
            }else{
                holder = (PlaylistHolder) convertView.getTag();
            }

            // The URL is passed to Glide unchanged. The default playlist image replaces whatever a
            // recycled row showed until the load finishes, and it stays if the load fails.
            Glide.with(context).load(playlist.getArtworkUrl())
                    .placeholder(R.drawable.ic_img_playlist_default)
                    .error(R.drawable.ic_img_playlist_default)
                    .into(holder.avatar);

            holder.name.setText(playlist.getTitle());
            holder.username.setText(playlist.getUsername());
        }

        return convertView;
    }

    /**
     * Holders stored as tags avoid repeated view lookups on recycled rows.
     */
    private static class PlaylistAdHolder{
        ViewGroup adContainer;
    }

    private static class PlaylistHolder {
        ImageView avatar;
        TextView name;
        TextView username;
    }
}
