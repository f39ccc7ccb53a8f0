/*
 * Supplies a two-page pager, with page 0 a PlaylistQueueFragment and page 1 a NowPlayingFragment,
 * and keeps each fragment that getItem builds. setSong and setPlaying act only for index 1, either
 * reaching the fragment directly or waiting in pending fields. Each refresh method takes the
 * current page and acts only when that page is its own and its fragment exists. setSongs forwards
 * to the queue fragment and is dropped if that fragment has not been built.
 */
package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obralix.musicforsoundcloud.fragments.NowPlayingFragment;
import com.obralix.musicforsoundcloud.fragments.PlaylistQueueFragment;
import com.obralix.musicforsoundcloud.model.LocalTrack;

import java.util.List;

/**
 * Page 0 is the queue and page 1 is now playing. A song or flag sent to page 1 before its fragment
 * exists is held and applied when getItem builds it.
 */
public class SongPagerAdapter extends FragmentPagerAdapter {
    /**
     * Declared final with constant initializers, so they are compile-time constants and can serve
     * as the case labels in getItem.
     */
    private final int firstPage = 0;
    private final int secondPage = 1;
    private PlaylistQueueFragment songsFragment;
    private NowPlayingFragment nowPlayingFragment;
    private LocalTrack pendingSong;
    private boolean pendingFlag;
    private Context context;

    public SongPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case firstPage:
                songsFragment = new PlaylistQueueFragment();
                fragment = songsFragment;
                break;
            case secondPage:
                nowPlayingFragment = new NowPlayingFragment();
                // Apply the song and flag that arrived before the fragment existed
                if (pendingSong != null) {
                    nowPlayingFragment.setSong(context, pendingSong);
                    pendingSong = null;
                    nowPlayingFragment.setSpinning(pendingFlag);
                }
                fragment = nowPlayingFragment;
                break;
        }
        // Any position other than 0 or 1 returns null.
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    public void refreshFirstPage(int currentPage) {
        if (currentPage == firstPage && songsFragment != null) {
            songsFragment.refreshAdapter();
        }
    }

    public void refreshSecondPage(int currentPage) {
        if (currentPage == secondPage && nowPlayingFragment != null) {
            nowPlayingFragment.refresh();
        }
    }

    /**
     * Only the latest song is kept; a second call before page 1 exists overwrites the first. Any
     * index other than 1 is ignored.
     */
    public void setSong(int pageIndex, LocalTrack song) {
        if (pageIndex == secondPage) {
            if (nowPlayingFragment != null) {
                nowPlayingFragment.setSong(context, song);
            } else {
                pendingSong = song;
            }
        }
    }

    public void setPlaying(int pageIndex, boolean flag) {
        if (pageIndex == secondPage) {
            if (nowPlayingFragment != null) {
                nowPlayingFragment.setSpinning(flag);
            } else {
                pendingFlag = flag;
            }
        }
    }

    /**
     * Nothing is held back here, so songs sent before page 0 is built are lost.
     */
    public void setSongs(List<LocalTrack> songs) {
        if (songsFragment != null) {
            songsFragment.setSongs(songs);
        }
    }

}
