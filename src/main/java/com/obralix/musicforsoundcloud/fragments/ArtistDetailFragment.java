/*
 * Lists the local songs of one artist, named by the SELECTED_ARTIST_TITLE argument, with ads
 * inserted, and plays the tapped song. onViewCreated sets up the list, the listeners and Back-key
 * handling, then posts loadSongs. loadSongs queries SongListProvider.findByArtist and either fills
 * the songs list the adapter reads or pops this page off the back stack when nothing is found.
 * playSong reads and writes shared state in AppDataStore before starting playback through
 * MainActivity.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.activities.PlayerActivity;
import com.obralix.musicforsoundcloud.adapters.TrackListAdapter;
import com.obralix.musicforsoundcloud.database.SongListProvider;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ArtistDetailFragment extends Fragment {
    private ListView listView;
    private TrackListAdapter songAdapter;
    private List<Object> songs;
    private SwipeRefreshLayout refreshLayout;
    private String artistName;
    private View rootView;

    public ArtistDetailFragment() {
    }

    /**
     * An empty result pops the back stack inclusively under the FRAG_ARTIST_DETAIL name, removing
     * this page and returning to the artist list.
     */
    private void loadSongs() {
        List<LocalTrack> lstResult = SongListProvider.findByArtist(artistName);
        // When getFragmentManager() returns null, an empty result falls through to the else branch and the list is
        // shown empty.
        if (lstResult.size() == 0 && getFragmentManager() != null) {
            getFragmentManager().popBackStack("FRAG_ARTIST_DETAIL", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            songs.clear();
            songs.addAll(lstResult);
            AppUtils.insertListAds(songs);
            songAdapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * The cast relies on the click listener having ruled out an ad at this position. The player
     * screen opens and AppUtils.toggleKeyboard is called with false only when keys 4 and 5 hold 3
     * and 2, and the track's title, author and permalink equal the access token, user name and
     * avatar URL of the SessionInfo under key 7. Otherwise keys 4 and 5 are set to 3 and 2, and
     * playTracks receives the track and the artist name.
     */
    private void playSong(int position) {
        MainActivity mainActivity = (MainActivity) getActivity();
        LocalTrack playInfo = (LocalTrack) songs.get(position);
        SessionInfo mSessionInfo = (SessionInfo) AppDataStore.getInstance().get(7);
        int curTab = (Integer) AppDataStore.getInstance().get(4);
        int curType = (Integer) AppDataStore.getInstance().get(5);

        if (curTab == 3 && curType == 2
                && playInfo.getTitle().equals(mSessionInfo.getAccessToken())
                && playInfo.getAuthor().equals(mSessionInfo.getUserName())
                && playInfo.getPermalinkUrl().equals(mSessionInfo.getAvatarUrl())) {
            startActivity(new Intent(mainActivity, PlayerActivity.class));
            AppUtils.toggleKeyboard(mainActivity, false);
        } else {
            AppDataStore.getInstance().put(4, 3);
            AppDataStore.getInstance().put(5, 2);
            mainActivity.playTracks(playInfo, artistName, 3, 2);
        }
    }

    /**
     * Focus is requested again because the Back-key listener set in onViewCreated only receives
     * key events while this view holds focus.
     */
    public void refreshList() {
        songAdapter.notifyDataSetChanged();
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_artist_detail, container, false);
    }

    public void reloadSongs() {
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view must be focusable in touch mode and focused for its OnKeyListener to see
        // the Back key. Returning true consumes the key, so the activity's own Back handling does
        // not also run.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getFragmentManager().popBackStack("FRAG_ARTIST_DETAIL", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return true;
                }
                return false;
            }
        });
        rootView = view;

        Bundle bundle = getArguments();
        // Without arguments, artistName stays null and is passed to findByArtist as is.
        if (bundle != null) {
            artistName = bundle.getString("SELECTED_ARTIST_TITLE");
        }

        songs = new ArrayList<>();
        listView = (ListView) getActivity().findViewById(R.id.rv_artist_detail);

        songAdapter = new TrackListAdapter(getActivity(), listView, songs, 2);
        listView.setAdapter(songAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (AppUtils.isAdAt(songs, position) == 0)
                    playSong(position);
            }
        });

        // Posting delays loadSongs until after this method returns. By then refreshLayout below
        // has been assigned, which matters because loadSongs calls setRefreshing on it.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_artist_detail);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadSongs();
            }
        });
    }
}
