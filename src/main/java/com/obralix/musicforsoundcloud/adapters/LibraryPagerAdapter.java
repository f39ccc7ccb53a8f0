package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;

import com.obralix.musicforsoundcloud.fragments.AddSongDeviceFragment;
import com.obralix.musicforsoundcloud.fragments.AddSongFragment;
import com.obralix.musicforsoundcloud.util.HomeConfig;

/***************************************************************************
 * The pager adapter provides page instances to display in the pager view
 ***************************************************************************/

public class LibraryPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
    /**
     * Each call creates a new fragment and overwrites the field, so the getters return the most
     * recent one.
     */
    private Context context;
    private AddSongFragment firstFragment = null;
    private AddSongDeviceFragment secondFragment = null;
    private final int pageCount = 2;

    public LibraryPagerAdapter(android.support.v4.app.FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    // number of pages
    @Override
    public int getCount() {
        return pageCount;
    }

    // creates the fragment for the given page
    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        switch (position) {
            case 0:
                firstFragment = AddSongFragment.newInstance(0);
                return firstFragment;

            case 1:
                secondFragment = AddSongDeviceFragment.newInstance(1);
                return secondFragment;

            default:
                return null;
        }
    }

    /**
     * Get the first fragment from the pager adapter, creating it if needed.
     *
     * @return the first fragment instance
     */
    public AddSongFragment getFirstFragment() {
        // May create an instance the pager has not shown. A later getItem(0) then replaces the field
        // with a different instance.
        if (firstFragment == null) {
            firstFragment = AddSongFragment.newInstance(0);
        }
        return firstFragment;
    }

    // page title for each tab
    @Override
    public CharSequence getPageTitle(int position) {
        // sourceTitles must have at least pageCount (2) entries.
        return HomeConfig.sourceTitles[position];
    }

    public AddSongDeviceFragment getSecondFragment() {
        if (secondFragment == null) {
            secondFragment = AddSongDeviceFragment.newInstance(1);
        }
        return secondFragment;
    }
}
