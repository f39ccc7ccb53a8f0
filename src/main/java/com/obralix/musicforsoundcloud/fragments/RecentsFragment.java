/*
 * Shows the recently played tracks stored in MusicDatabase as a list tab, with a toolbar for
 * settings, favorites, clearing and delete mode. onViewCreated builds the adapter over the shared
 * tracks list and posts loadRecents. loadRecents reads the database, marks tracks that appear in
 * the AppDataStore list under key 3, mixes in list ads, and switches between the list and an
 * empty-state view. Tapping a non-ad row goes through playTrackAt, which either starts playback
 * through MainActivity or reopens PlayerActivity when the tapped track matches the current
 * session. The deleteMode flag is shared by the edit button, the scroll listener and swipe
 * refresh, which resets it.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.activities.PlayerActivity;
import com.obralix.musicforsoundcloud.activities.SettingsActivity;
import com.obralix.musicforsoundcloud.adapters.RecentsAdapter;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.util.ArrayList;
import java.util.List;

public class RecentsFragment extends android.support.v4.app.Fragment {
    private ListView listView;
    private ImageButton cleanButton;
    private ImageButton editButton;
    private RecentsAdapter adapter;
    /**
     * Backing list shared by reference with RecentsAdapter; it holds LocalTrack objects plus
     * entries added by AppUtils.insertListAds, so each change is followed by
     * adapter.notifyDataSetChanged and reads by position must allow for non-track entries.
     */
    private List<Object> tracks;
    private boolean deleteMode = false;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView emptyImage;
    private TextView emptyText;
    private ViewGroup adsContainer;

    private int pageNo;

    /**
     * Stores the page index under PAGE_NO; onCreate reads it back, so instances must come from
     * this factory, since a bare constructor leaves getArguments() null there.
     */
    public static RecentsFragment newInstance(int pageNo) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        RecentsFragment fragment = new RecentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public RecentsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_recents, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.pageNo = getArguments().getInt("PAGE_NO");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar();
        tracks = new ArrayList<>();
        listView = (ListView) getActivity().findViewById(R.id.track_list_view_2);
        adapter = new RecentsAdapter(getActivity(), listView, tracks);
        listView.setAdapter(adapter);

        this.emptyImage = (ImageView) getActivity().findViewById(R.id.imgView_recent_no_song);
        this.emptyText = (TextView) getActivity().findViewById(R.id.textView_recent_no_song);
        this.adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_6);

        // Defers the first database load to a later main-thread message instead of running it
        // inside onViewCreated.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadRecents();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Only a zero result from AppUtils.isAdAt leads to playback, so flagged rows never
                // reach the LocalTrack cast in playTrackAt.
                if (AppUtils.isAdAt(tracks, position) == 0) {
                    playTrackAt(position);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // While delete mode is on, each scroll reapplies visible delete buttons, because
                // rows that scroll into view were not laid out when setDeleteButtonsVisible last
                // ran.
                if (deleteMode) {
                    setDeleteButtonsVisible(true);
                }
            }
        });

        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.list_swipe_refresh_layout_2);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh leaves delete mode and reloads through a posted message;
                // loadRecents stops the spinner.
                deleteMode = false;
                refreshRecents();
            }
        });
    }

    /**
     * Runs loadRecents synchronously on the caller's thread and touches views, so it must be
     * called on the main thread.
     */
    public void reload() {
        loadRecents();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_recents);
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageButton settingsButton = (ImageButton) toolbar.findViewById(R.id.toolbar_recents_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);
                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                startActivityForResult(settingsIntent, 50);
            }
        });

        ImageButton favoriteButton = (ImageButton) toolbar.findViewById(R.id.toolbar_recents_favorite);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);
                // The Favorites playlist is created on first use so the detail screen opened below
                // has a playlist with that title.
                if (MusicDatabase.getInstance(getActivity()).getPlaylist("Favorites") == null) {
                    MusicDatabase.getInstance(getActivity()).createPlaylist("Favorites");
                }

                MainActivity mainActivity = (MainActivity) getActivity();
                // Switches MainActivity to tab 4, then swaps a PlaylistDetailFragment into
                // fragment_container; the back-stack entry lets Back restore the previous
                // fragment.
                mainActivity.setCurrentTab(4);
                android.support.v4.app.Fragment newFragment = new PlaylistDetailFragment();
                Bundle extras = new Bundle();
                extras.putString("SELECTED_PLAYLIST_TITLE", "Favorites");
                newFragment.setArguments(extras);
                android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, newFragment, "FRAG_DETAIL");
                transaction.addToBackStack("FRAG_DETAIL");
                transaction.commit();
            }
        });

        cleanButton = (ImageButton) toolbar.findViewById(R.id.toolbar_recents_clean);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                builder.setMessage(R.string.msg_clear_all_recent_song);
                builder.setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Database rows go first, then each in-memory track is passed to
                        // MainActivity.hideFabIfSameTrack with the same empty id, 2 and -1 that
                        // playTrackAt passes to playTracks.
                        MusicDatabase.getInstance(getActivity()).clearRecentTracks();

                        for (int i = 0; i < tracks.size(); i++) {
                            LocalTrack track = null;
                            // Entries that are not LocalTrack fail the cast and are skipped.
                            try {
                                track = (LocalTrack) tracks.get(i);
                            } catch (Exception e) {
                                continue;
                            }

                            ((MainActivity) getActivity()).hideFabIfSameTrack(track.getTitle(), track.getAuthor(),
                                    track.getPermalinkUrl(), "", 2, -1);
                        }

                        // Puts the screen in the same empty state that loadRecents shows for an
                        // empty database, without querying it again.
                        tracks.clear();
                        cleanButton.setVisibility(View.GONE);
                        editButton.setVisibility(View.GONE);
                        emptyImage.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.VISIBLE);
                        adsContainer.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                });
                builder.create().show();
            }
        });

        editButton = (ImageButton) toolbar.findViewById(R.id.toolbar_recents_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);
                toggleDeleteMode();
            }
        });
    }

    /**
     * Unlike reload, defers loadRecents to the next main-thread message, so the refresh callback
     * returns before the database read.
     */
    private void refreshRecents() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadRecents();
            }
        });
    }

    private void loadRecents() {
        // Rebuilds the whole list on each call; getRecentTracks must return a non-null list, since
        // size() is called on it directly.
        List<LocalTrack> list = MusicDatabase.getInstance(getActivity()).getRecentTracks();
        if (list.size() > 0) {
            markSelectedTracks(list);
            tracks.clear();
            tracks.addAll(list);
            // Ads are inserted into the adapter's list after the copy, so row positions no longer
            // match indexes in the database result.
            AppUtils.insertListAds(tracks);

            cleanButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            adsContainer.setVisibility(View.GONE);
        } else {
            this.tracks.clear();
            cleanButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            adsContainer.setVisibility(View.VISIBLE);
        }

        adapter.notifyDataSetChanged();
        // Stops the swipe indicator on both branches, whichever path triggered the load.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Only rows currently laid out change at once; rows that scroll in later are updated by the
     * scroll listener while the flag is on.
     */
    private void toggleDeleteMode() {
        deleteMode = !deleteMode;
        setDeleteButtonsVisible(deleteMode);
    }

    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    public void refreshAds() {
        AppUtils.attachNativeAd(this.adsContainer);
        adapter.notifyDataSetChanged();
    }

    public void reloadRecents() {
        loadRecents();
    }

    /**
     * Sets the downloaded flag on each track whose title equals the title of any stored track
     * under key 3; unmatched tracks keep their flag. For example, 20 recents against 5 stored
     * tracks take at most 100 title comparisons.
     */
    private void markSelectedTracks(List<LocalTrack> tracks) {
        List<LocalTrack> selectedTracks = null;
        // Any exception while reading key 3 leaves selectedTracks null, which the check below
        // turns into a no-op.
        try {
            selectedTracks = (List<LocalTrack>) AppDataStore.getInstance().get(3);
        } catch (Exception e) {
        }

        if (selectedTracks == null) {
            return;
        }

        for (int i = 0; i < tracks.size(); i++) {
            LocalTrack track = tracks.get(i);

            for (int idx = 0; idx < selectedTracks.size(); idx++) {
                if (track.getTitle().equals(selectedTracks.get(idx).getTitle())) {
                    track.setDownloaded(true);
                    break;
                }
            }
        }
    }

    /**
     * Loops up to the adapter count, but getChildAt returns null past the children currently laid
     * out, so only on-screen rows change. INVISIBLE rather than GONE keeps row layouts from
     * shifting when buttons hide.
     */
    private void setDeleteButtonsVisible(boolean visible) {
        for (int i = 0; i < listView.getCount(); i++) {
            View v = listView.getChildAt(i);
            if (v != null) {
                ImageButton btn = (ImageButton) v.findViewById(R.id.button_delete);
                if (btn == null) {
                    continue;
                }
                if (visible) {
                    btn.setVisibility(View.VISIBLE);
                } else {
                    btn.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void playTrackAt(int idx) {
        MainActivity activity = (MainActivity) getActivity();
        LocalTrack newTrack = (LocalTrack) tracks.get(idx);
        SessionInfo sessionInfo = (SessionInfo) AppDataStore.getInstance().get(7);
        int currentType = (int) AppDataStore.getInstance().get(4);
        // Starts new playback unless the type under key 4 is already 2 and the track's title,
        // author and permalink equal getAccessToken, getUserName and getAvatarUrl of the
        // SessionInfo under key 7. Tapping the current track again only reopens PlayerActivity.
        // Key 4 must hold an Integer for the unboxing.
        if (currentType != 2 ||
                !newTrack.getTitle().equals(sessionInfo.getAccessToken()) ||
                !newTrack.getAuthor().equals(sessionInfo.getUserName()) ||
                !newTrack.getPermalinkUrl().equals(sessionInfo.getAvatarUrl())) {

            AppDataStore.getInstance().put(4, 2);
            activity.playTracks(newTrack, "", 2, -1);
        } else {
            startActivity(new Intent(activity, PlayerActivity.class));
            AppUtils.toggleKeyboard(activity, false);
        }
    }
}
