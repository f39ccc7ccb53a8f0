/*
 * Supplies the five pages of the main screen's view pager and keeps a field for each fragment as
 * getItem builds it, so the host can later forward events to that page. Page selection and
 * deselection calls, the tab refresh calls and updateTab all route by the same 0–4 index to the
 * matching fragment. Each call is skipped while that fragment's field is still null. Because only
 * getItem fills the fields, these forwarding methods do nothing for a page the pager has not
 * created through this adapter. Page titles come from HomeConfig.topTabTitles by the same index.
 */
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
 * The page index maps to fields as follows: 0 topHitFragment, 1 searchFragment, 2
 * recentsFragment, 3 localTabFragment, 4 favoritesFragment.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    /**
     * Assigned only in getItem and null until then, which is why every caller below checks for
     * null first.
     */
    private TopHitFragment topHitFragment;
    private SearchFragment searchFragment;
    private RecentsFragment recentsFragment;
    private LocalTabFragment localTabFragment;
    private FavoritesFragment favoritesFragment;
    private Context context;

    /**
     * This count must match the cases in getItem(int). getPageTitle(position) indexes HomeConfig.topTabTitles
     * directly, so that array needs at least five entries.
     */
    private final int pageCount = 5;

    /**
     * Nothing is built here; fragments are created on demand when FragmentPagerAdapter asks
     * getItem for a position.
     */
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
        // A position outside the bounds of topTabTitles throws ArrayIndexOutOfBoundsException
        // rather than returning a default title.
        return HomeConfig.topTabTitles[position];
    }

    /**
     * Has an effect only once getItem(0) has run; an earlier call is silently ignored.
     */
    public void refreshFirstTab() {
        if (topHitFragment != null) {
            topHitFragment.reload();
        }
    }

    public void refreshThirdTab() {
        if (recentsFragment != null) {
            recentsFragment.reload();
        }
    }

    /**
     * Page 3 is refreshed through refreshAllPages, unlike pages 0 and 2, which use reload.
     */
    public void refreshFourthTab() {
        if (localTabFragment != null) {
            localTabFragment.refreshAllPages();
        }
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls getItem only when its FragmentManager holds no fragment for
        // the position. A fragment the manager restores on its own never passes through here, and
        // its field stays null. Each case creates a new instance and overwrites the field, so the
        // field points at the latest instance built for that index. Any position outside 0–4
        // returns null.
        Fragment fragment = null;
        switch (position) {
            case 0:
                topHitFragment = TopHitFragment.newInstance(0);
                fragment = topHitFragment;
                break;
            case 1:
                searchFragment = SearchFragment.newInstance(1);
                fragment = searchFragment;
                break;
            case 2:
                recentsFragment = RecentsFragment.newInstance(2);
                fragment = recentsFragment;
                break;
            case 3:
                localTabFragment = LocalTabFragment.newInstance(3);
                    fragment = localTabFragment;
                    break;
            case 4:
                    favoritesFragment = FavoritesFragment.newInstance(4);
                    fragment = favoritesFragment;
                    break;
            }
            return fragment;
            }

            /**
             * This does not override anything, so the host must call it with the index of the page
             * just shown. Each index calls a different method on its fragment, and indices outside
             * 0–4 reach default and do nothing.
             */
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        if (topHitFragment != null) {
                            topHitFragment.notifyAdapter();
                        }
                        break;
                    case 1:
                        if (searchFragment != null) {
                            searchFragment.refreshCurrentList();
                        }
                        break;
                    case 2:
                        if (recentsFragment != null) {
                            recentsFragment.refreshList();
                        }
                        break;
                    case 3:
                        if (localTabFragment != null) {
                            localTabFragment.refreshCurrentPage();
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
             * This is the counterpart of onPageSelected for the page being left. For a move from
             * page 1 to page 3, passing 1 here calls searchFragment.refreshCurrentAds, and passing
             * 3 to onPageSelected calls localTabFragment.refreshCurrentPage.
             */
            public void onPageDeselected(int position) {
                switch (position) {
                    case 0:
                        if (topHitFragment != null) {
                            topHitFragment.refreshAdapter();
                        }
                        break;
                    case 1:
                        if (searchFragment != null) {
                            searchFragment.refreshCurrentAds();
                        }
                        break;
                    case 2:
                        if (recentsFragment != null) {
                            recentsFragment.refreshAds();
                        }
                        break;
                    case 3:
                        if (localTabFragment != null) {
                            localTabFragment.clearCurrentPage();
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
             * viewMode picks the page by the same 0–4 index, and tab is used only when viewMode is
             * 3. If the matching fragment is null, the chain falls through without trying another
             * page, so nothing happens.
             */
            public void updateTab(int viewMode, int tab) {
                if (viewMode == 0 && topHitFragment != null) {
                    topHitFragment.reload();
                } else if (viewMode == 1 && searchFragment != null) {
                    searchFragment.repeatLastSearch();
                } else if (viewMode == 2 && recentsFragment != null) {
                    recentsFragment.reload();
                } else if (viewMode == 3 && localTabFragment != null) {
                    localTabFragment.refreshPage(tab);
                } else if (viewMode == 4 && favoritesFragment != null) {
                    favoritesFragment.reloadChildren();
                }
            }


        }
