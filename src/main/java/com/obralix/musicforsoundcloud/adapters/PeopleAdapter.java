/*
 * Feeds a ListView from a mixed list in which each entry is either a NativeExpressAdView or a
 * User, choosing one of two row layouts per position through AppUtils.isAdAt. getView reuses
 * recycled rows through holder objects stored in each row's tag. It moves ad views into the ad
 * container, and fills user rows with an avatar loaded by Glide, the username and a formatted
 * follower count. The adapter keeps the caller's list reference, so later changes to that list
 * show on the next count or bind.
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
import com.obralix.musicforsoundcloud.model.User;
import com.obralix.musicforsoundcloud.util.AppUtils;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class PeopleAdapter extends BaseAdapter {

    private Context context;
    /**
     * Entries of view type 1 must be NativeExpressAdView and every other entry a User, or the
     * casts in getView fail.
     */
    private List<Object> items;

    public PeopleAdapter(Context context, List<Object> items) {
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
        // Ids are plain positions, so an id follows the slot rather than the item when the list
        // shifts.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // getView treats 1 as an ad row and any other value as a user row; the value must stay
        // within 0..1 to match getViewTypeCount.
        return AppUtils.isAdAt(items, position);
    }

    @Override
    public int getViewTypeCount() {
        // With two types the ListView only hands back a recycled row of the same type, which keeps
        // the tag casts to PeopleAdHolder or UserHolder valid.
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        if(type == 1){
            PeopleAdHolder holder;
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.native_ads_layout, parent, false);
                holder = new PeopleAdHolder();
                holder.adContainer = (ViewGroup) convertView.findViewById(R.id.ll_ads_container);
                convertView.setTag(holder);
            }else{
                holder = (PeopleAdHolder) convertView.getTag();
            }

            // A recycled container may still hold the ad it showed at another position, so it is
            // emptied first.
            holder.adContainer.removeAllViews();
            NativeExpressAdView adView = (NativeExpressAdView) getItem(position);
            // A view can have only one parent and Android rejects adding one that still has a
            // parent, so the ad is detached from any earlier row first.
            if (adView.getParent() != null){
                ((ViewGroup)(adView.getParent())).removeView(adView);
            }
            adView.setVisibility(View.VISIBLE);
            holder.adContainer.addView(adView);

        }else {
            User user = (User) getItem(position);
            UserHolder holder;

            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.sc_people_row, parent, false);

                holder = new UserHolder();
                holder.avatar = (ImageView) convertView.findViewById(R.id.iv_sc_people_avatar);
                holder.name = (TextView) convertView.findViewById(R.id.tv_sc_people_name);
                holder.followers = (TextView) convertView.findViewById(R.id.tv_sc_people_followers);

                convertView.setTag(holder);
            }else{
                holder = (UserHolder) convertView.getTag();
            }

            Glide.with(context).load(user.getAvatarUrl())
                    .placeholder(R.drawable.ic_user)
                    .error(R.drawable.ic_user)
                    .into(holder.avatar);

            holder.name.setText(user.getUsername());
            // The follower count is a string that must parse as a long, else NumberFormatException
            // is thrown; for example "1234567" is shown as "1,234,567" because Locale.US groups
            // thousands with commas.
            holder.followers.setText(NumberFormat.getNumberInstance(Locale.US).format(Long.parseLong
                    (user.getFollowersCount())));
        }

        return convertView;
    }

    /**
     * Keeps the ad row's container so recycled ad rows skip findViewById.
     */
    private static class PeopleAdHolder{
        ViewGroup adContainer;
    }

    private static class UserHolder {
        ImageView avatar;
        TextView name;
        TextView followers;
    }
}
