/*
 * Shows the track list cached under AppDataStore key 6, which TopHitFragment fills after each
 * successful chart render, and lets the user tick tracks to add. onViewCreated builds the adapter
 * over the items list and posts loadCachedTracks to the main looper; a swipe refresh posts the
 * same load again. The selected array runs parallel to items and is replaced on every load, so
 * earlier choices are dropped. getSelectedTracks reads the flags back in list order.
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
import com.obralix.musicforsoundcloud.adapters.AddSongImageAdapter;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.network.AppDataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * This class covers logic for tab SoundCloud in add song popup
 */
public class AddSongFragment extends Fragment {
    /**
     * Handed to the adapter once, then cleared and refilled in place rather than replaced, so the
     * adapter keeps reading the same object.
     */
    private List<LocalTrack> items;
    private AddSongImageAdapter adapter;
    private int pageNo;
    /**
     * One flag per entry in items, at the same index; null before the first load and whenever the
     * cache was empty.
     */
    private boolean[] selected;
    private ImageView emptyImage;
    private TextView emptyText;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Posts the load instead of calling it, so it runs on a later pass of the main looper after
     * the swipe callback has returned.
     */
    private void onRefreshRequested() {
        Handler h = new Handler();
        h.post(new Runnable() {
            public void run() {
                loadCachedTracks();
            }
        });
    }

    private void loadCachedTracks() {
        // Key 6 holds the last list TopHitFragment showed successfully; both a null and an empty
        // list lead to the empty state.
        List<LocalTrack> cache = (List<LocalTrack>) AppDataStore.getInstance().get(6);
        if(cache != null && cache.size() > 0) {
            // A fresh all-false array sized to the cache, so a reload clears every earlier tick; a
            // 12-track cache gives 12 unticked rows.
            selected = new boolean[cache.size()];
            items.clear();
            items.addAll(cache);
            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        }
        else {
            items.clear();
            selected = null;
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        }
        // Runs on both branches, so the adapter's selection is reset together with the array
        // before the list redraws.
        adapter.initSelection();
        adapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    public static AddSongFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", page);
        AddSongFragment fragment = new AddSongFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_song_soundcloud_frag, container, false);
    }

    /**
     * Walks the flags by index and returns the matching items in list order, or an empty list, not
     * null, when nothing was loaded; flags [true, false, true] pick items 0 and 2.
     */
    public List<LocalTrack> getSelectedTracks() {
        List<LocalTrack> results = new ArrayList<>();
        if(selected != null) {
            for (int i = 0; i < selected.length; i++) {
                if (selected[i]) {
                    results.add(items.get(i));
                }
            }
        }
        return results;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        pageNo = args.getInt("PAGE_NO");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        items = new ArrayList<>();
        // Views are looked up through the activity rather than the inflated view, so they must
        // already be in the activity's hierarchy when this runs.
        ListView lv = (ListView)  getActivity().findViewById(R.id.track_list_view_8);
        adapter = new AddSongImageAdapter(getActivity(), items);
        lv.setAdapter(adapter);
        emptyImage = (ImageView) getActivity().findViewById(R.id.imgView_add_song_no_song_2);
        emptyText = (TextView) getActivity().findViewById(R.id.textview_add_song_no_song_2);
        Handler h = new Handler();
        h.post(new Runnable() {
            public void run() {
                loadCachedTracks();
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the flag for the tapped row and mirrors the new value into the adapter, so
                // the row redraws ticked or unticked.
                if(selected[position]) {
                    selected[position] = false;
                    adapter.setSelected(position, false);
                }
                else {
                    selected[position] = true;
                    adapter.setSelected(position, true);
                }
                adapter.notifyDataSetChanged();
            }
        });

        refreshLayout = (SwipeRefreshLayout)getActivity().findViewById(R.id.list_swipe_refresh_layout_8);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                onRefreshRequested();
            }
        });
    }
}
