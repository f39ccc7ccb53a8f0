/*
 * Shows the library in two tabs and lets the user tick tracks to add to the playlist named by the
 * SELECTED_PLAYLIST_TITLE extra. Saving reads the selection only from the tab currently on screen,
 * inserts those tracks through MusicDatabase and closes. Leaving by the back key or the toolbar
 * back button asks FavoritesFragment to refresh and tells MainActivity to skip its next refresh,
 * while a successful save only requests the FavoritesFragment refresh. Tab headers are custom
 * views that configureTab rebuilds on every page change, so the selected tab gets the selected
 * icon and colour.
 */
package com.obralix.musicforsoundcloud.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.adapters.LibraryPagerAdapter;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.fragments.FavoritesFragment;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.util.List;

public class PlaylistAddSongActivity extends AppCompatActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Stays null when the intent has no SELECTED_PLAYLIST_TITLE extra, and is passed as is to
     * insertPlaylistTracks on save.
     */
    private String playlistTitle;

    //create tab layout
    private void configureTab(View tabView, int index, boolean isSelected) {
        // A null view means first setup, so a fresh header is inflated; on page changes the
        // existing custom view is passed in and restyled in place. The index selects entries in
        // the HomeConfig title and icon arrays, so those arrays need an entry for every tab.
        if (tabView == null)
            tabView = getLayoutInflater().inflate(R.layout.title_tab_layout, null);

        TextView title = (TextView) tabView.findViewById(R.id.textView_tab_title);
        title.setText(HomeConfig.sourceTitles[index]);
        ImageView icon = (ImageView) tabView.findViewById(R.id.imageView_tab_icon);

        if (isSelected) {
            icon.setImageResource(HomeConfig.sourceIconsSelected[index]);
            title.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorToolbar));
        } else {
            icon.setImageResource(HomeConfig.sourceIconsUnselected[index]);
            title.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.colorToolbarInactive));
        }

        // getTabAt only finds a tab after setupWithViewPager has created the tabs, which is why
        // setupTabs runs after it in onCreate.
        tabLayout.getTabAt(index).setCustomView(tabView);
    }

    private void setupToolbar() {
        //Back button
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_pl_add_song);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageButton backBtn = (ImageButton) toolbar.findViewById(R.id.toolbar_pl_add_song_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);

                // Both flags are set before finish() so they are in place when the previous screen
                // resumes.
                FavoritesFragment.requestRefresh();
                MainActivity.setSkipNextRefresh();

                PlaylistAddSongActivity.this.finish();
            }
        });

        ImageButton saveBtn = (ImageButton) toolbar.findViewById(R.id.toolbar_pl_add_song_save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);

                // Only the visible tab's selection is saved. If tracks are ticked on tab 0 and the
                // user then swipes to tab 1 and saves, only tab 1's choices are inserted.
                int currPos = viewPager.getCurrentItem();
                LibraryPagerAdapter adapter = (LibraryPagerAdapter) viewPager.getAdapter();
                List<LocalTrack> chosenTracks;
                if (currPos == 0)
                    chosenTracks = adapter.getFirstFragment().getSelectedTracks();
                else
                    chosenTracks = adapter.getSecondFragment().getSelectedTracks();

                // With nothing selected, a centred toast is shown and the activity stays open so
                // the user can pick tracks.
                if (chosenTracks.size() > 0) {
                    MusicDatabase.getInstance(PlaylistAddSongActivity.this).insertPlaylistTracks(chosenTracks, playlistTitle);
                    Toast.makeText(PlaylistAddSongActivity.this, R.string.msg_add_song_to_playlist_ok, Toast.LENGTH_SHORT).show();

                    // Unlike the back paths, this path does not call
                    // MainActivity.setSkipNextRefresh.
                    FavoritesFragment.requestRefresh();

                    PlaylistAddSongActivity.this.finish();
                } else {
                    Toast toast = Toast.makeText(PlaylistAddSongActivity.this, R.string.msg_add_at_least_one_song, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
    }

    private void setupTabs() {
        // Tab 0 starts highlighted to match the pager's initial page.
        configureTab(null, 0, true);
        configureTab(null, 1, false);
    }

    @Override
    public void onBackPressed() {
        FavoritesFragment.requestRefresh();
        MainActivity.setSkipNextRefresh();

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null discards any saved state, so the screen always starts fresh.
        super.onCreate(null);
        setContentView(R.layout.activity_playlist_add_song);

        //Add toolbar
        setupToolbar();

        //Playlist title
        TextView title = (TextView) findViewById(R.id.txtView_pl_add_song_selected);
        // A TextView must be selected for marquee ellipsizing to scroll long playlist titles.
        title.setSelected(true);
        Intent data = getIntent();
        if (data != null)
            playlistTitle = data.getStringExtra("SELECTED_PLAYLIST_TITLE");
        // A null title displays as empty text.
        title.setText(playlistTitle);

        //Add tab layout
        viewPager = (ViewPager) findViewById(R.id.viewpager_pl_add_song);
        viewPager.setAdapter(new LibraryPagerAdapter(getSupportFragmentManager(), this));
        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs_pl_add_song);
        // setupWithViewPager creates one tab per adapter page; these tabs must exist before
        // setupTabs attaches custom views to them.
        tabLayout.setupWithViewPager(viewPager);

        //Setup tabs title
        setupTabs();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                //change tab title color
                View parentView;
                // Every tab is restyled on each change. For example, selecting page 1 sets tab 0
                // to unselected and tab 1 to selected.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    parentView = tabLayout.getTabAt(i).getCustomView();
                    configureTab(parentView, i, position == i);
                }
            }
        });
    }
}
