/*
 * Feeds a RecyclerView with a mixed list of ad views and album entries. getItemViewType asks
 * AppUtils.isAdAt about each position. Both onCreateViewHolder and onBindViewHolder switch on that
 * same value, so the holder built for a type is the one bind casts to. Ad entries are the live
 * view objects themselves, so each bind moves the ad into the recycled holder's container. Album
 * rows get artwork, title and path.
 */
package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.NativeExpressAdView;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.model.DownloadItem;
import com.obralix.musicforsoundcloud.util.AppUtils;

import java.util.List;

/**
 * Each entry in items is either a NativeExpressAdView (view type 1) or a DownloadItem album (any other type).
 */
public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference, not copied; changes the caller makes show up once the adapter is
     * notified.
     */
    private List<Object> items;
    private Context context;

    public AlbumAdapter(Context ctx, List<Object> items) {
        this.items = items;
        this.context = ctx;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it identifies an entry only while the list stays unchanged.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return AppUtils.isAdAt(items, position);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 1:
                AdViewHolder adsHolder = (AdViewHolder) holder;
                ViewGroup adsParentView = (ViewGroup) adsHolder.itemView;
                // Clears any ad left by an earlier bind of this recycled holder before the current
                // one is added.
                adsParentView.removeAllViews();
                NativeExpressAdView adView = (NativeExpressAdView) items.get(position);

                // An Android view can have only one parent, and addView throws
                // IllegalStateException if the ad is still attached to another holder's container.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }

                adsParentView.addView(adView);

                break;

            default:
                AlbumViewHolder albumHolder = (AlbumViewHolder) holder;
                DownloadItem album = (DownloadItem) items.get(position);
                // The literal title check picks a fixed drawable and skips the image load.
                if(album.getTitle().equals("SoundCloud"))
                {
                    albumHolder.artwork.setImageResource(R.drawable.ic_img_album_downloaded);
                }
                else {
                    // Glide loads the URI asynchronously and shows the default album image while
                    // loading and on failure. A new request on the same ImageView replaces the one
                    // from the holder's previous bind.
                    Glide.with(context)
                            .load(album.getUri())
                            .placeholder(R.drawable.ic_img_album_default)
                            .error(R.drawable.ic_img_album_default)
                            .into(albumHolder.artwork);
                }
                albumHolder.name.setText(album.getTitle());
                albumHolder.info.setText(album.getPath());
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.native_ads_layout_2, parent, false);
                holder = new AdViewHolder(view);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
                holder = new AlbumViewHolder(view);
                break;
        }

        return holder;
    }

    /**
     * Looks up the three views once per inflated row, so binds only set their content.
     */
    protected static class AlbumViewHolder extends RecyclerView.ViewHolder {

        ImageView artwork;
        TextView name;
        TextView info;
        public AlbumViewHolder(View itemView) {
            super(itemView);
            artwork = (ImageView) itemView.findViewById(R.id.iv_item_album_art);

            name = (TextView) itemView.findViewById(R.id.tv_item_album_name);
            info = (TextView) itemView.findViewById(R.id.tv_item_album_info);

        }
    }

    protected static class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(View itemView) {
            super(itemView);
        }
    }

}
