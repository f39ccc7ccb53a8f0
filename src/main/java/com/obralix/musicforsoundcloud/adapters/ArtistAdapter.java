/*
 * Feeds a RecyclerView with ad views and artist entries held as Artwork objects, using
 * AppUtils.isAdAt to choose the view type for each position. Creation and binding switch on the
 * same type value, so the holder cast in bind matches the one created. Ads are moved into the
 * recycled container on each bind. Artist rows reuse the album row layout and its view ids,
 * showing the bitmap, name and URL.
 */
package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.model.Artwork;
import com.obralix.musicforsoundcloud.util.AppUtils;

import java.util.List;

/**
 * Uses the same ad/content split as AlbumAdapter: type 1 entries are NativeExpressAdView, all
 * others are Artwork.
 */
public class ArtistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference; the caller's later edits appear after a notify call.
     */
    private List<Object> items;
    private Context context;

    public ArtistAdapter(Context ctx, List<Object> items) {
        this.items = items;
        this.context = ctx;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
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
                // Empties the recycled container before the current ad is added to it.
                adsParentView.removeAllViews();
                NativeExpressAdView adView = (NativeExpressAdView) items.get(position);

                // addView throws if the ad still belongs to another container, so it is detached
                // first.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }

                adsParentView.addView(adView);

                break;

            default:
                ArtistViewHolder artistViewHolder = (ArtistViewHolder) holder;
                Artwork artist = (Artwork) items.get(position);
                Bitmap artwork = artist.getBitmap();
                // Both branches set the image, so a recycled row never keeps the previous artist's
                // bitmap; a null bitmap gets the default artist drawable.
                if (artwork != null) {
                    artistViewHolder.artwork.setImageBitmap(artwork);
                } else {
                    artistViewHolder.artwork.setImageResource(R.drawable.ic_img_artist_default);
                }
                artistViewHolder.name.setText(artist.getName());
                artistViewHolder.info.setText(artist.getUrl());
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
                // Same item_album layout as the album list; ArtistViewHolder reads the album view
                // ids from it.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
                holder = new ArtistViewHolder(view);
                break;
        }

        return holder;
    }

    protected static class ArtistViewHolder extends RecyclerView.ViewHolder {

        ImageView artwork;
        TextView name;
        TextView info;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            artwork = (ImageView) itemView.findViewById(R.id.iv_item_album_art);

            name = (TextView) itemView.findViewById(R.id.tv_item_album_name);
            info = (TextView) itemView.findViewById(R.id.tv_item_album_info);

        }
    }

    /**
     * Holds only the container; the ad view itself is added during bind.
     */
    protected static class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(View itemView) {
            super(itemView);
        }
    }

}
