/*
 * Hosts the local library screen: a toolbar with settings, favorites and delete buttons above a
 * ViewPager of LocalTabsAdapter pages, paired with an icon-only TabLayout. onViewCreated must run
 * setupToolbar first, because the title view and delete button it finds are handed to the adapter.
 * On each page change the tab icons are swapped, the title is taken from the adapter, and the
 * delete button is shown only on page 0 when it has tracks. The adapter's startPage and then
 * stopPage are called for the selected page. The public refresh methods forward page indexes to
 * the adapter.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.activities.SettingsActivity;
import com.obralix.musicforsoundcloud.adapters.LocalTabsAdapter;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.util.HomeConfig;

public class LocalTabFragment extends android.support.v4.app.Fragment {
    private int pageNo;
    private final int startPage = 0;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Kept from onCreateView because tab views are inflated later, in onViewCreated and in the
     * page listener.
     */
    private LayoutInflater inflater;
    /**
     * Toolbar button shared with the pages; LocalDownloadedFragment also changes its visibility.
     */
    private ImageButton deleteButton;

    public LocalTabFragment() {
    }

    private TextView titleText;


    private void setupToolbar() {
        /*Use custom toolbar*/
        Toolbar toolbar =
                (Toolbar) getActivity().findViewById(R.id.toolbar_local);
        android.support.v7.app.AppCompatActivity appCompatActivity = (android.support.v7.app.AppCompatActivity) getActivity();
        appCompatActivity.setSupportActionBar(toolbar);
        appCompatActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        titleText = (TextView) toolbar.findViewById(R.id.toolbar_local_title);

        ImageButton settings = (ImageButton) toolbar.findViewById(R.id.toolbar_local_settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // The result comes back to this fragment's onActivityResult with request code 50.
                startActivityForResult(intent, 50);
            }
        });

        ImageButton favorite = (ImageButton) toolbar.findViewById(R.id.toolbar_local_favorite);
        favorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                // Creates the "Favorites" playlist on first use so the detail screen has one to
                // open.
                if (MusicDatabase.getInstance(getActivity()).getPlaylist("Favorites") == null) {
                    MusicDatabase.getInstance(getActivity()).createPlaylist("Favorites");
                }
                ((MainActivity) getActivity()).setCurrentTab(4);
                PlaylistDetailFragment detailFragment = new PlaylistDetailFragment();
                Bundle playlistNameBundle = new Bundle();
                playlistNameBundle.putString("SELECTED_PLAYLIST_TITLE", "Favorites");
                detailFragment.setArguments(playlistNameBundle);
                android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, detailFragment, "FRAG_DETAIL");
                transaction.addToBackStack("FRAG_DETAIL");
                transaction.commit();
            }
        });

        deleteButton =
                (ImageButton) toolbar.findViewById(R.id.btn_show_delete);
        deleteButton.setVisibility(View.VISIBLE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                // Delete mode belongs to a page; the adapter routes the toggle to the page at the
                // current index.
                int currentTab = viewPager.getCurrentItem();
                LocalTabsAdapter adapter = (LocalTabsAdapter) viewPager.getAdapter();
                adapter.toggleDeleteMode(currentTab);
            }
        });
    }

    public static LocalTabFragment newInstance(int pageNo) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        LocalTabFragment fragment = new LocalTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Four tabs, indexes 0 to 3, with the first shown as selected to match the pager's start page.
     * tabLayout must already be set up with the pager so getTabAt returns these tabs.
     */
    private void addTabs(LayoutInflater inflater) {
        setTabIcon(inflater, null, 0, true);
        setTabIcon(inflater, null, 1, false);
        setTabIcon(inflater, null, 2, false);
        setTabIcon(inflater, null, 3, false);
    }

    /**
     * Passing null inflates a fresh tab view, while the page listener passes the existing one so
     * only the icon changes. Icons come from HomeConfig's selected and unselected arrays at the
     * tab's index, and the text title is hidden, leaving icon-only tabs.
     */
    private void setTabIcon(LayoutInflater inflater, View customView, int index, boolean selected) {
        if (customView == null) {
            customView = inflater.inflate(R.layout.title_tab_layout, null);
        }
        TextView tabTitle = (TextView) customView.findViewById(R.id.textView_tab_title);
        tabTitle.setVisibility(View.GONE);
        ImageView imageView = (ImageView) customView.findViewById(R.id.imageView_tab_icon);
        if (selected) {
            imageView.setImageResource(HomeConfig.localTabIconsSelected[index]);
        } else {
            imageView.setImageResource(HomeConfig.localTabIconsUnselected[index]);
        }
        tabLayout.getTabAt(index).setCustomView(customView);
    }

    public void clearCurrentPage() {
        LocalTabsAdapter adapter = (LocalTabsAdapter) viewPager.getAdapter();
        adapter.stopPage(viewPager.getCurrentItem());
    }

    /**
     * Refreshes pages 0 to 2 but not page 3. When another page is current, the flag makes the
     * downloaded list's reload keep the shared delete button hidden, matching onPageSelected,
     * which shows it only on page 0.
     */
    public void refreshAllPages() {
        LocalTabsAdapter adapter = (LocalTabsAdapter) viewPager.getAdapter();
        adapter.refreshPage(0);
        adapter.refreshPage(1);
        adapter.refreshPage(2);
        if (viewPager.getCurrentItem() != 0) {
            LocalDownloadedFragment.setHideDeleteOnReload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.tab_local, container, false);
        this.inflater = inflater;
        return view;
    }

    public void refreshCurrentPage() {
        LocalTabsAdapter adapter = (LocalTabsAdapter) viewPager.getAdapter();
        adapter.startPage(viewPager.getCurrentItem());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNo = getArguments().getInt("PAGE_NO");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
        viewPager = (ViewPager) getActivity().findViewById(R.id.viewpager_local);
        // A limit of 3 on each side keeps all four pages alive, so their fragments and state
        // survive tab switches.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new LocalTabsAdapter(getChildFragmentManager(), getActivity(), titleText, deleteButton));
        tabLayout = (TabLayout) getActivity().findViewById(R.id.sliding_tabs_local);
        tabLayout.setupWithViewPager(viewPager);
        addTabs(inflater);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    View currentView = tabLayout.getTabAt(i).getCustomView();
                    boolean selected = position == i;
                    setTabIcon(inflater, currentView, i, selected);
                }
                LocalTabsAdapter adapter = (LocalTabsAdapter) viewPager.getAdapter();
                titleText.setText(adapter.getTabTitle(position));
                // The delete button appears only on page 0, and only when the adapter reports
                // tracks there.
                if (position == 0) {
                    if (adapter.getCurrentTrackCount() > 0) {
                        deleteButton.setVisibility(View.VISIBLE);
                    } else {
                        deleteButton.setVisibility(View.GONE);
                    }
                } else {
                    deleteButton.setVisibility(View.GONE);
                }
                refreshCurrentPage();
                clearCurrentPage();
            }
        });
    }

    /**
     * Forwards a single page index to the adapter.
     */
    public void refreshPage(int pageInd) {
        LocalTabsAdapter adapter = (LocalTabsAdapter) viewPager.getAdapter();
        adapter.refreshPage(pageInd);
    }
}
