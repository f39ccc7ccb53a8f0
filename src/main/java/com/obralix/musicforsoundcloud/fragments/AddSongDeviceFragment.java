/*
 * Lists the tracks held under key 2 of AppDataStore, lets the user toggle rows by tapping, and
 * hands back fresh copies of the chosen tracks. onViewCreated builds the list and adapter and
 * posts the first load; a pull-to-refresh posts another load. The selected array runs parallel to
 * tracks and is reallocated on every load, so a reload clears all selections. The adapter keeps
 * its own selection state, which the tap handler updates in step with selected.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.adapters.AddSongAdapter;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.network.AppDataStore;

import java.util.ArrayList;
import java.util.List;

public class AddSongDeviceFragment extends Fragment {
    /**
     * The same list object is given to the adapter, so it is cleared and refilled in place rather
     * than replaced.
     */
    private List<LocalTrack> tracks;
    private AddSongAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView emptyImage;
    private TextView emptyText;
    private int pageNo;
    /**
     * One flag per index of tracks. It is null until the first load runs, so getSelectedTracks and
     * taps need that load to have happened.
     */
    private boolean[] selected;

    /**
     * Posts loadTracks to a Handler on the calling thread's looper, so the reload runs after the
     * refresh callback has returned.
     */
    private void scheduleLoad(){
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadTracks();
            }
        });
    }

    private void loadTracks(){
        // Unchecked cast: whatever AppDataStore holds under key 2 must be a List of LocalTrack.
        List<LocalTrack> deviceTracks = (List<LocalTrack>) AppDataStore.getInstance().get(2);
        // The array is sized from the source list, so indexes match tracks after the copy below;
        // for example, 5 device tracks give 5 flags, all false.
        selected = new boolean[deviceTracks.size()];
        if (deviceTracks.size() > 0){
            tracks.clear();
            tracks.addAll(deviceTracks);
            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        } else {
            tracks.clear();
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        }
        // Resets the adapter's own selection to match the freshly cleared flags.
        adapter.initSelection();
        adapter.notifyDataSetChanged();
        // Stops the refresh indicator on both branches, for the first load as well as for a
        // pull-to-refresh.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * The page number is passed through arguments under "PAGE_NO", where onCreate reads it back.
     */
    public static AddSongDeviceFragment newInstance(int pageNo){
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        AddSongDeviceFragment fragment = new AddSongDeviceFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Inflates the fragment layout.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_song_device_frag,container, false);
    }

    /**
     * Walks the flags in index order and builds a new LocalTrack for each selected row, copying
     * title, author, stream and permalink URLs and artwork, and marking it downloaded. For
     * example, flags {false, true, true} return copies of tracks 1 and 2; no selection returns an
     * empty list.
     */
    public List<LocalTrack> getSelectedTracks(){
        List<LocalTrack> localTracks = new ArrayList<>();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                LocalTrack localTrack = new LocalTrack();
                LocalTrack deviceTrack = tracks.get(i);
                localTrack.setTitle(deviceTrack.getTitle());
                localTrack.setAuthor(deviceTrack.getAuthor());
                localTrack.setStreamUrl(deviceTrack.getStreamUrl());
                localTrack.setPermalinkUrl(deviceTrack.getPermalinkUrl());
                localTrack.setArtwork(deviceTrack.getArtwork());
                localTrack.setDownloaded(true);
                localTracks.add(localTrack);
            }
        }
        return  localTracks;
    }

    // Reads the page number from the arguments.
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // getArguments is only non-null when the fragment was made through newInstance.
        this.pageNo = getArguments().getInt("PAGE_NO");
    }

    // Sets up the list, empty views and refresh handling once the view exists.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        tracks = new ArrayList<>();
        // Views are looked up in the activity, not in the fragment's own view, so these ids must
        // be found in the activity's hierarchy.
        ListView listView = (ListView) getActivity().findViewById(R.id.track_list_view_7);
        adapter = new AddSongAdapter(getActivity(), tracks);
        listView.setAdapter(adapter);
        emptyImage = (ImageView) getActivity().findViewById(R.id.imgView_add_song_no_song);
        emptyText = (TextView) getActivity().findViewById(R.id.textview_add_song_no_song);
        // The first load is posted rather than run here because loadTracks uses swipeRefresh,
        // which is only assigned further down in this method.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadTracks();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles the flag and mirrors the new value into the adapter, so both copies of
                // the selection stay equal.
                if (selected[position]){
                    selected[position] = false;
                    adapter.setSelected(position, false);
                } else {
                    selected[position] = true;
                    adapter.setSelected(position, true);
                }
                adapter.notifyDataSetChanged();
            }
        });
        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.list_swipe_refresh_layout_7);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                scheduleLoad();
            }
        });
    }
}
