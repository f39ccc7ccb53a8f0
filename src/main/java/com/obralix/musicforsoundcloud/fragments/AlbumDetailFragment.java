/*
 * Lists the tracks of one album, named by the SELECTED_ALBUM_TITLE argument, and plays a tapped
 * track. The title SoundCloud is special: its tracks come from AppDataStore key 3, while any other
 * title is queried from SongListProvider. loadTracks runs only from posted runnables, first from
 * onViewCreated and then from swipe refresh or requestReload. Ads are mixed into albumTracks, so
 * list positions are checked with AppUtils.isAdAt before playTrack indexes into it. The root view
 * holds focus so its key listener can pop the FRAG_ALBUM_DETAIL back-stack entry.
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

public class AlbumDetailFragment extends Fragment {
    private ListView listView;
    /**
     * Holds tracks and ad entries together, which is why it is typed Object; the adapter reads
     * this same instance.
     */
    private List<Object> albumTracks;
    private TrackListAdapter adapter;
    private String albumTitle;
    private SwipeRefreshLayout refreshLayout;
    private View rootView;

    private void loadTracks() {
        List<LocalTrack> tracks;
        // The literal title SoundCloud reads the shared list under key 3, the same key
        // TopHitFragment reads as its downloaded list.
        if(albumTitle.equals("SoundCloud")) {
            tracks = (List<LocalTrack>) AppDataStore.getInstance().get(3);
        }
        else {
            tracks = SongListProvider.getSongsByAlbum(albumTitle);
        }
        // An empty album leaves the list untouched and pops the "FRAG_ALBUM_DETAIL"
        // tag, the same call the back key makes.
        if(tracks.size() == 0 && getFragmentManager() != null) {
            getFragmentManager().popBackStack("FRAG_ALBUM_DETAIL", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }
        albumTracks.clear();
        albumTracks.addAll(tracks);
        // Ads are inserted after the tracks are copied, so positions in albumTracks no longer
        // match track indices.
        AppUtils.insertListAds(albumTracks);
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    private void playTrack(int index) {
        MainActivity activity = (MainActivity) getActivity();
        // The cast holds only because the click listener filters out ad positions before calling
        // this.
        LocalTrack track = (LocalTrack) albumTracks.get(index);

        SessionInfo sessionInfo = (SessionInfo) AppDataStore.getInstance().get(7);
        int curTab = (Integer) AppDataStore.getInstance().get(4);
        int curType = (Integer) AppDataStore.getInstance().get(5);
        // Tab 3 with type 1 is exactly what the else branch records, so a second tap on the track
        // already sent from this screen only opens the player; the compared values are those of
        // the SessionInfo stored under key 7.
        if(curTab == 3 && curType == 1
                && track.getTitle().equals(sessionInfo.getAccessToken()) && track.getAuthor().equals(sessionInfo.getUserName())
                && track.getPermalinkUrl().equals(sessionInfo.getAvatarUrl())) {
            startActivity(new Intent(activity, PlayerActivity.class));
            AppUtils.toggleKeyboard(activity, false);
        }
        else {// send data again
            // Keys 4 and 5 are written before playTracks, so the check above recognises this track
            // on the next tap.
            AppDataStore.getInstance().put(4, 3);
            AppDataStore.getInstance().put(5, 1);
            activity.playTracks(track, albumTitle, 3, 1);
        }
    }

    /**
     * Redraws the rows and gives focus back to the root view, which must have focus for the
     * back-key listener to receive events.
     */
    public void restoreFocusAndRefresh() {
        adapter.notifyDataSetChanged();
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
    }

    /**
     * Posts loadTracks instead of running it inline, so a caller on the main thread returns before
     * the list changes.
     */
    public void requestReload() {
        Handler h = new Handler();
        h.post(new Runnable() {
            public void run() {
                loadTracks();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_album_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Handle the back key for this fragment
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean result = false;
                // Only the back key is consumed; every other key returns false and is passed on.
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    getFragmentManager().popBackStack("FRAG_ALBUM_DETAIL", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    result = true;
                }

                return result;
            }
        });
        // Kept so restoreFocusAndRefresh can request focus again after other views have taken it.
        rootView = view;
        Bundle args = getArguments();
        if(args != null) {
            albumTitle = args.getString("SELECTED_ALBUM_TITLE");
        }
        albumTracks = new ArrayList<>();
        // Looked up through the activity, so the album layout must already be attached when
        // onViewCreated runs.
        listView = (ListView)  getActivity().findViewById(R.id.rv_album_detail);
        adapter = new TrackListAdapter(getActivity(), listView, albumTracks, 1);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Don't respond to clicks on ads
                if(AppUtils.isAdAt(albumTracks, position) == 0) {
                    playTrack(position);
                }
            }
        });
        // Posting lets the fragment finish attaching before loadTracks runs, which may pop this
        // fragment when the album is empty.
        Handler h = new Handler();
        h.post(new Runnable() {
            public void run() {
                loadTracks();
            }
        });

        refreshLayout = (SwipeRefreshLayout)getActivity().findViewById(R.id.srl_album_detail);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                requestReload();
            }
        });
    }
}
