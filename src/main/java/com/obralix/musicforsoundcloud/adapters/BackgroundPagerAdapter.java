/*
 * Supplies a pager with one page per drawable in backgrounds. Each page is an inflated
 * item_background view showing that drawable. The inflated view is also the key object returned by
 * instantiateItem, so isViewFromObject compares identity and destroyItem removes that same view.
 */
package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obralix.musicforsoundcloud.R;

public class BackgroundPagerAdapter extends PagerAdapter {
    /**
     * Array order is page order, and getCount returns its length, so an added entry adds a page.
     */
    public static final int[] backgrounds = {
            R.drawable.bg1,
            R.drawable.bg2,
            R.drawable.bg3,
            R.drawable.bg4,
            R.drawable.bg5,
            R.drawable.bg6,
            R.drawable.bg7,
            R.drawable.bg8,
            R.drawable.bg9
    };
    Context context;
    LayoutInflater inflater;

    public BackgroundPagerAdapter(Context ctx) {
        context = ctx;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View itemView = inflater.inflate(R.layout.item_background, container, false);
        ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_background);
        imageView.setImageResource(backgrounds[position]);

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires item_background's root to be a RelativeLayout; any other root type
        // throws ClassCastException here.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return backgrounds.length;
    }

}
