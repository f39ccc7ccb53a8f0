package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.fragments.AlbumContainerFragment;
import com.obralix.musicforsoundcloud.fragments.ArtistContainerFragment;
import com.obralix.musicforsoundcloud.fragments.LocalDeviceFragment;
import com.obralix.musicforsoundcloud.fragments.LocalDownloadedFragment;
import com.obralix.musicforsoundcloud.util.HomeConfig;

/**
 * Fragments sit in static fields, so every instance shares them. They outlive a new adapter until
 * getItem(position) replaces them.
 */
public class LocalTabsAdapter extends android.support.v4.app.FragmentPagerAdapter {
    private static LocalDownloadedFragment downloadedFragment = null;
    private static LocalDeviceFragment deviceFragment = null;
    private static AlbumContainerFragment albumsFragment = null;
    private static ArtistContainerFragment artistsFragment = null;
    private final int pageCount = 4;
    private Context context;
    private TextView titleView;
    private ImageButton actionButton;

    public LocalTabsAdapter(android.support.v4.app.FragmentManager fm, Context context, TextView titleView, ImageButton actionButton) {
        super(fm);
        // store instance data
        this.context = context;
        this.titleView = titleView;
        this.actionButton = actionButton;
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
            // first tab
            case 0:
                downloadedFragment = LocalDownloadedFragment.newInstance(0, actionButton);
                return downloadedFragment;

            // second tab
            case 1:
                albumsFragment = AlbumContainerFragment.newInstance(1, titleView);
                return albumsFragment;

            // third tab
            case 2:
                artistsFragment = ArtistContainerFragment.newInstance(2, titleView);
                return artistsFragment;

            // fourth tab
            case 3:
                deviceFragment = LocalDeviceFragment.newInstance(3);
                return deviceFragment;

            default:
                return null;
        }
    }

    /**
     * Get the current number of tracks in the downloaded tab.
     *
     * @return  the current track count, 0 if the tab has not been created
     */
    public int getCurrentTrackCount() {
        return downloadedFragment != null ? downloadedFragment.getTrackCount() : 0;
    }

    // page title for each tab
    @Override
    public CharSequence getPageTitle(int position) {
        // localTabTitles must have at least pageCount (4) entries.
        return HomeConfig.localTabTitles[position];
    }

    /**
     * Toggle delete mode when the downloaded tab is given.
     *
     * @param position the index of the page
     */
    public void toggleDeleteMode(int position) {
        // Only page 0 does anything, and its fragment must already have been created.
        if (position == 0) {
            downloadedFragment.toggleDeleteMode();
        }
    }

    /**
     * Refreshes the content of the fragment at the given page index.
     *
     * @param position the page index
     */
    public void refreshPage(int position) {
        // Like startPage, stopPage and getTabTitle, this uses the page's fragment without a null
        // check. Call it only after getItem(position) has created that page. Other positions do nothing.
        switch (position) {
            case 0:
                downloadedFragment.refreshTracks();
                break;
            case 1:
                albumsFragment.reloadAll();
                break;
            case 2:
                artistsFragment.reloadAll();
                break;
            case 3:
                deviceFragment.performSearch();
                break;
        }
    }

    public void startPage(int position) {
        switch (position) {
            case 0:
                downloadedFragment.refreshList();
                break;
            case 1:
                albumsFragment.refreshDetail();
                break;
            case 2:
                artistsFragment.refreshDetail();
                break;
            case 3:
                deviceFragment.refreshList();
                break;
        }
    }

    public void stopPage(int position) {
        switch (position) {
            case 0:
                downloadedFragment.showAds();
                break;
            case 1:
                albumsFragment.refreshPreview();
                break;
            case 2:
                artistsFragment.refreshPreview();
                break;
            case 3:
                deviceFragment.refreshAds();
                break;
        }
    }

    /**
     * Positions 0 and 3 use fixed strings, and 1 and 2 ask their fragment. Any other position
     * gives an empty string.
     */
    public String getTabTitle(int position) {
        switch (position) {
            case 0:
                return context.getResources().getString(R.string.toolbar_local_downloaded);
            case 1:
                return albumsFragment.getTitle();
            case 2:
                return artistsFragment.getTitle();
            case 3:
                return context.getResources().getString(R.string.toolbar_local_device);
        }

        return "";
    }
}
