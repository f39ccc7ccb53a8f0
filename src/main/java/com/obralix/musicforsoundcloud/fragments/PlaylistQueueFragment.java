/*
 * Fills a list view with the play queue only once. setSongs copies the tracks into queue, lets
 * AppUtils.insertSecondaryAds add ad entries and sets loaded; after that, further setSongs or
 * loadQueue calls do nothing. onCreateView creates queue and its adapter, so it has to run before
 * setSongs or loadQueue. Taps on rows that are not ads go to the activity's listener, which
 * onCreate obtains by casting the activity.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.adapters.PlaylistDetailAdapter;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the play queue with ad entries mixed in. The object returned by getActivity() must implement
 * PlaylistListener.
 */
public class PlaylistQueueFragment extends Fragment {
    private List<Object> queue;
    public interface PlaylistListener {
        void onTrackSelected(LocalTrack value);
    }
    private PlaylistListener listener;
    private PlaylistDetailAdapter queueAdapter;
    private boolean loaded = false;

    public void loadQueue() {
        // Passes the adapter's own song list back into setSongs, which has an effect only before
        // the first load.
        setSongs(queueAdapter.getSongs());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedState) {
        View view = inflater.inflate(R.layout.frag_playing_playlist, container, false);
        ListView lv = (ListView) view.findViewById(R.id.lv_playlist);

        queue = new ArrayList<>();
        queueAdapter = new PlaylistDetailAdapter(getActivity(), queue);
        lv.setAdapter(queueAdapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ad rows are ignored; other positions index queue directly, which holds the
                // tracks with the ads mixed in.
                if(AppUtils.isAdAt(queue, position) == 0) {
                    listener.onTrackSelected((LocalTrack) queue.get(position));
                }
            }
        });

        return view;
    }

    public void refreshAdapter() {
        queueAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            listener = (PlaylistListener) getActivity();
        }
        catch(ClassCastException e) {
            // Rethrows with the activity named, so a host that does not implement PlaylistListener
            // fails as soon as the fragment is created.
            throw new ClassCastException(getActivity().toString() + " must implement PlaylistListener");
        }
    }

    public void setSongs(List<LocalTrack> songs) {
        if (loaded == false && songs != null) {
            queue.clear();
            queue.addAll(songs);

            AppUtils.insertSecondaryAds(queue);

            queueAdapter.notifyDataSetChanged();
            loaded = true;
        }
    }
}
