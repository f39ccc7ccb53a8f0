/*
 * Supplies four search tabs to a pager and keeps a reference to each fragment as it is created, so
 * one call can search, clear, refresh or refresh ads across the live pages. getItem fills the
 * fields. search and clearResults skip pages not yet built, while refreshList and most of
 * refreshAds need the page to exist already. Page titles come from HomeConfig.searchTabTitles by
 * position.
 */
package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obralix.musicforsoundcloud.fragments.SearchAlbumFragment;
import com.obralix.musicforsoundcloud.fragments.SearchPeopleTabFragment;
import com.obralix.musicforsoundcloud.fragments.SearchPlaylistFragment;
import com.obralix.musicforsoundcloud.fragments.SearchTrackFragment;
import com.obralix.musicforsoundcloud.util.HomeConfig;

/**
 * Pager with four fixed search pages. Each created fragment is kept in a field so search and
 * refresh calls can reach it.
 */
public class SearchPagerAdapter extends FragmentPagerAdapter {
    private Context context;
    /**
     * Must match the cases 0–3 in getItem(int) and the length of HomeConfig.searchTabTitles.
     */
    private final int pageCount = 4;

    /**
     * Set only in getItem, so each of these stays null until the pager first asks for that page.
     */
    private SearchTrackFragment trackListFragment;
    private SearchPeopleTabFragment userListFragment;
    private SearchAlbumFragment albumFragment;
    private SearchPlaylistFragment playlistFragment;

    public SearchPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    /**
     * A new fragment is made for positions 0–3 and stored in its field, replacing any earlier one.
     * Any other position returns null.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                trackListFragment = SearchTrackFragment.newInstance(position);
                fragment = trackListFragment;
                break;
            case 1:
                userListFragment = SearchPeopleTabFragment.newInstance(position);
                fragment = userListFragment;
                break;
            case 2:
                albumFragment = SearchAlbumFragment.newInstance(position);
                fragment = albumFragment;
                break;
            case 3:
                playlistFragment = SearchPlaylistFragment.newInstance(position);
                fragment = playlistFragment;
                break;
        }
        // FragmentPagerAdapter calls getItem only when it holds no fragment for a page, so a
        // fragment restored by the FragmentManager is never stored in these fields.
        return fragment;
    }

    /**
     * Pages whose fragment has not been created yet are skipped.
     */
    public void search(String keyword){
        // Each page type receives the keyword through its own method.
        if(trackListFragment != null) trackListFragment.search(keyword);
        if(userListFragment != null) userListFragment.searchPreview(keyword);
        if(albumFragment != null) albumFragment.showPreview(keyword);
        if(playlistFragment != null) playlistFragment.search(keyword);
    }

    @Override
    public int getCount() {
        // Fixed at 4; getItem and getPageTitle rely on positions staying below it.
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexed directly, so searchTabTitles needs at least pageCount entries.
        return HomeConfig.searchTabTitles[position];
    }

    /**
     * Resets every page already created and skips the rest.
     */
    public void clearResults(){
        if(trackListFragment != null) trackListFragment.clearSearch();
        if(userListFragment != null) userListFragment.resetPages();
        if(albumFragment != null) albumFragment.resetFragments();
        if(playlistFragment != null) playlistFragment.resetPreview();
    }

    /**
     * Fields are used without null checks here. Call this only for a page whose fragment already
     * exists, or it throws NullPointerException.
     */
    public void refreshList(int position){
        // Positions outside 0–3 do nothing.
        switch (position){
            case 0:
                trackListFragment.refreshAdapter();
                break;
            case 1:
                userListFragment.refreshDetailPage();
                break;
            case 2:
                albumFragment.refreshDetail();
                break;
            case 3:
                playlistFragment.refreshDetail();
                break;
        }
    }

    /**
     * Only position 0 is guarded. Positions 1–3 require their fragment to exist already.
     */
    public void refreshAds(int position){
        switch (position){
            case 0:
                if(trackListFragment != null) trackListFragment.refreshAds();
                break;
            case 1:
                userListFragment.refreshPreviewPage();
                break;
            case 2:
                albumFragment.refreshPreview();
                break;
            case 3:
                playlistFragment.refreshPreview();
                break;
        }
    }
}
