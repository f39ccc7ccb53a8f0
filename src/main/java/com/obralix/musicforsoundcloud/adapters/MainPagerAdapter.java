package com.obralix.musicforsoundcloud.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obralix.musicforsoundcloud.fragments.FavoritesFragment;
import com.obralix.musicforsoundcloud.fragments.LocalTabFragment;
import com.obralix.musicforsoundcloud.fragments.RecentsFragment;
import com.obralix.musicforsoundcloud.fragments.SearchFragment;
import com.obralix.musicforsoundcloud.fragments.TopHitFragment;
import com.obralix.musicforsoundcloud.util.HomeConfig;

/**
 * The page index maps to fields as follows: 0 recentFragment, 1 localTracksFragment, 2
 * searchFragment, 3 playlistsFragment, 4 favoritesFragment.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    private TopHitFragment recentFragment;
    private SearchFragment localTracksFragment;
    private RecentsFragment searchFragment;
    private LocalTabFragment playlistsFragment;
    private FavoritesFragment favoritesFragment;
    private Context context;

    /**
     * This count must match the cases in getItem(int). getPageTitle(position) indexes HomeConfig.topTabTitles
     * directly, so that array needs at least five entries.
     */
    private final int pageCount = 5;

    public MainPagerAdapter(FragmentManager fm, Context appContext) {
        super(fm);
        context = appContext;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return HomeConfig.topTabTitles[position];
    }

    /**
     * Each refresh method does nothing until the fragment for its page has been created.
     */
    public void refreshFirstTab() {
        if (recentFragment != null) {
            recentFragment.reload();
        }
    }

    public void refreshThirdTab() {
        if (searchFragment != null) {
            searchFragment.reload();
        }
    }

    public void refreshFourthTab() {
        if (playlistsFragment != null) {
            playlistsFragment.refreshAllPages();
        }
    }

    @Override
    public Fragment getItem(int position) {
        // Every call builds a new fragment and overwrites the field for that page. The fields
        // therefore point at the most recently created instance. Positions outside 0 to 4 return
        // null.
        Fragment fragment = null;
        switch (position) {
            case 0:
                recentFragment = TopHitFragment.newInstance(0);
                fragment = recentFragment;
                break;
            case 1:
                localTracksFragment = SearchFragment.newInstance(1);
                fragment = localTracksFragment;
                break;
            case 2:
                searchFragment = RecentsFragment.newInstance(2);
                fragment = searchFragment;
                break;
            case 3:
                playlistsFragment = LocalTabFragment.newInstance(3);
                    fragment = playlistsFragment;
                    break;
            case 4:
                    favoritesFragment = FavoritesFragment.newInstance(4);
                    fragment = favoritesFragment;
                    break;
            }
            return fragment;
            }

            /**
             * The caller passes the page index being shown. The call does nothing for an index
             * outside 0 to 4 or for a page whose fragment does not exist yet.
             */
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        if (recentFragment != null) {
                            recentFragment.notifyAdapter();
                        }
                        break;
                    case 1:
                        if (localTracksFragment != null) {
                            localTracksFragment.refreshCurrentList();
                        }
                        break;
                    case 2:
                        if (searchFragment != null) {
                            searchFragment.refreshList();
                        }
                        break;
                    case 3:
                        if (playlistsFragment != null) {
                            playlistsFragment.refreshCurrentPage();
                        }
                        break;
                    case 4:
                        if (favoritesFragment != null) {
                            favoritesFragment.notifyChildrenChanged();

                        }
                        break;

                    default:
                        break;
                }
            }

            /**
             * This is the counterpart for the page being left, and each page runs its own method.
             * The same null and range rules apply as in onPageSelected.
             */
            public void onPageDeselected(int position) {
                switch (position) {
                    case 0:
                        if (recentFragment != null) {
                            recentFragment.refreshAdapter();
                        }
                        break;
                    case 1:
                        if (localTracksFragment != null) {
                            localTracksFragment.refreshCurrentAds();
                        }
                        break;
                    case 2:
                        if (searchFragment != null) {
                            searchFragment.refreshAds();
                        }
                        break;
                    case 3:
                        if (playlistsFragment != null) {
                            playlistsFragment.clearCurrentPage();
                        }
                        break;
                    case 4:
                        if (favoritesFragment != null) {
                            favoritesFragment.refreshChildrenData();
                        }
                        break;
                    default:
                        break;
                }
            }


            /**
             * viewMode picks the page by the same 0 to 4 index. tab is used only for page 3.
             * Nothing happens if that page's fragment has not been created.
             */
            public void updateTab(int viewMode, int tab) {
                if (viewMode == 0 && recentFragment != null) {
                    recentFragment.reload();
                } else if (viewMode == 1 && localTracksFragment != null) {
                    localTracksFragment.repeatLastSearch();
                } else if (viewMode == 2 && searchFragment != null) {
                    searchFragment.reload();
                } else if (viewMode == 3 && playlistsFragment != null) {
                    playlistsFragment.refreshPage(tab);
                } else if (viewMode == 4 && favoritesFragment != null) {
                    favoritesFragment.reloadChildren();
                }
            }


        }
