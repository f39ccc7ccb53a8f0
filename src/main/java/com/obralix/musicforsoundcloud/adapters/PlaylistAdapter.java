/*
 * Backs a ListView of playlists whose item list mixes Profile entries with NativeExpressAdView
 * entries. For each position, AppUtils.isAdAt decides whether getView builds an ad row or a
 * playlist row with image, name and delete button. The delete handler removes the playlist from
 * MusicDatabase and from the same items list the adapter reads. It then re-spaces the ads through
 * AppUtils.resetListAds and redraws, revealing empty-state views when no playlists remain. The
 * caller's list is held by reference, so changes made to it elsewhere appear on the next
 * notifyDataSetChanged.
 */
package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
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
import com.google.android.gms.ads.NativeExpressAdView;
import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.model.Profile;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.util.List;

public class PlaylistAdapter extends BaseAdapter {
    private Context context;
    private ListView listView;
    /**
     * The delete handler mutates this list in place.
     */
    private List<Object> items;

    public PlaylistAdapter(Context context, ListView listView, List<Object> items) {
        this.context = context;
        this.items = items;
        this.listView = listView;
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
        // ListView requires each view type to lie in [0, getViewTypeCount()), so isAdAt must
        // return 0 or 1, with 1 meaning an ad row. Recycled views are handed back only for a row
        // of the same type.
        return AppUtils.isAdAt(items, position);
    }

    @Override
    public int getViewTypeCount() {
            return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 1) {
                PlaylistAdsHolder holder;
                if (null == convertView) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.native_ads_layout, parent, false);
                    holder = new PlaylistAdsHolder();
                    holder.adsContainer = (ViewGroup) convertView.findViewById(R.id.ll_ads_container);
                    convertView.setTag(holder);
                } else {
                    holder = (PlaylistAdsHolder) convertView.getTag();
                }

                // Clearing first drops any ad a recycled row was showing, so the container holds
                // only this position's ad.
                holder.adsContainer.removeAllViews();

                NativeExpressAdView adView = (NativeExpressAdView) getItem(position);
                // A View can have only one parent, and addView throws IllegalStateException if the
                // ad is still attached elsewhere. Detaching first lets the same ad object move
                // between recycled rows.
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                // The delete handler may have set this ad to GONE, so it is made visible again on
                // every bind.
                adView.setVisibility(View.VISIBLE);
                holder.adsContainer.addView(adView);

            } else {

            Profile profile = (Profile) getItem(position);

            PlaylistHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false);

                holder = new PlaylistHolder();

                holder.image = (ImageView) convertView.findViewById(R.id.playlist_img);
                holder.name = (TextView) convertView.findViewById(R.id.playlist_name);

                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.button_delete_playlist);

                // The listener is attached once per inflated row and stays with the row when it is
                // recycled, so it cannot capture a position. It recovers the current one from the
                // row on each click.
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.startAnimation(HomeConfig.fadeAnimation);
                        View parent = (View) v.getParent();
                        // This assumes the button is a direct child of the row's root view. The
                        // raw list position is used as the items index, which holds only while the
                        // ListView has no header rows.
                        int pos = listView.getPositionForView(parent);
                        String playlistName = ((Profile) items.get(pos)).getName();


                        // The default playlist cannot be deleted
                        if ("Favorites".equals(playlistName)) {
                            Toast toast = Toast.makeText(context, R.string.msg_cannot_delete_default_playlist, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else {
                            // The SessionInfo stored under key 7 in AppDataStore is compared with
                            // the playlist name through getEmail. On a match, its fields are
                            // passed with 4 and -1 to MainActivity.hideFabIfSameTrack, which
                            // requires context to be a MainActivity.
                            SessionInfo sInfo = (SessionInfo) AppDataStore.getInstance().get(7);
                            if (playlistName.equals(sInfo.getEmail()))
                                ((MainActivity) context).hideFabIfSameTrack(sInfo.getAccessToken(), sInfo.getUserName(), sInfo.getAvatarUrl(), playlistName, 4, -1);

                            MusicDatabase db = MusicDatabase.getInstance(context);
                            db.deletePlaylist(playlistName);

                            // Removal shifts later entries down by one; the size checks below see
                            // the shortened list.
                            items.remove(pos);

                            if (items.size() == 0) {
                                showEmptyState(parent);
                            }
                            // With one item left, if it is an ad (for example, [Profile A, ad]
                            // after deleting A), the ad is hidden and the empty state shown. If
                            // the item is a Profile, the cast throws ClassCastException, which is
                            // swallowed, and the list is left as is.
                            if (items.size() == 1) {
                                try {
                                    NativeExpressAdView adView = (NativeExpressAdView) items.get(0);
                                    adView.setVisibility(View.GONE);
                                    showEmptyState(parent);
                                } catch (Exception ex) {
                                    // do nothing
                                }
                            }
                            // Ads are re-spaced on the shortened list before notifyDataSetChanged
                            // redraws it.
                            AppUtils.resetListAds(items);
                            notifyDataSetChanged();
                        }
                    }
                });

                convertView.setTag(holder);

            } else {
                holder = (PlaylistHolder) convertView.getTag();
            }
            // A loaded avatar bitmap wins. Otherwise Glide loads from getBio, showing the default
            // playlist image while loading and on error.
            Bitmap image = profile.getAvatar();

            if (image != null) {
                holder.image.setImageBitmap(image);
            } else {
                Glide.with(context)
                        .load(profile.getBio())
                        .placeholder(R.drawable.ic_img_playlist_default)
                        .error(R.drawable.ic_img_playlist_default)
                        .into(holder.image);
            }

            holder.name.setText(profile.getName());

            // This runs on every bind, including a recycled row. INVISIBLE keeps the button's
            // layout space, so rows do not shift when it is shown.
            holder.deleteButton.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    private void showEmptyState(View parent) {
        // Climbs three levels above the row. The ids below must exist under that ancestor, or
        // findViewById returns null and the next call throws NullPointerException.
        View emptyView = (View) parent.getParent().getParent().getParent();
        ImageView emptyImage = (ImageView) emptyView.findViewById(R.id.imgView_no_playlist);
        emptyImage.setVisibility(View.VISIBLE);
        TextView emptyText = (TextView) emptyView.findViewById(R.id.textView_no_playlist);
        emptyText.setVisibility(View.VISIBLE);
        ImageButton newPlaylistButton = (ImageButton) emptyView.findViewById(R.id.toolbar_playlist_edit);
        newPlaylistButton.setVisibility(View.GONE);
        ViewGroup adsContainer = (ViewGroup) emptyView.findViewById(R.id.ll_ads_container_empty_11);
        // The ad is attached to the empty-state container before it is made visible.
        AppUtils.attachNativeAd(adsContainer);
        adsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Cached child views for each row type, kept in the row's tag so a recycled row skips
     * findViewById.
     */
    private static class PlaylistAdsHolder {
        ViewGroup adsContainer;
    }

    private static class PlaylistHolder {
        ImageView image;
        TextView name;
        ImageButton deleteButton;
    }
}
