/*
 * Shows one person's playlists in an expandable list, loaded in two stages. onViewCreated requests
 * the playlist list, and showPlaylists fills the groups and sends one track request per playlist.
 * Each track response reaches showTracks under the playlist id that was sent as the request tag.
 * The playlists list and the playlistTracks map are shared with the adapter, changed in place and
 * then notified. A child tap either reopens the player for the current track or stores the
 * playlist as the queue and starts playback through MainActivity. The back key pops the detail
 * page and calls PeopleSearchFragment.markPendingSearch.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.activities.PlayerActivity;
import com.obralix.musicforsoundcloud.adapters.PlaylistExpandableAdapter;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.model.SimpleTrack;
import com.obralix.musicforsoundcloud.model.TrackInfo;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.network2.JsonParser;
import com.obralix.musicforsoundcloud.network2.JsonRequest;
import com.obralix.musicforsoundcloud.network2.RequestLogger;
import com.obralix.musicforsoundcloud.network2.RequestManager;
import com.obralix.musicforsoundcloud.network2.RequestType;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.TrackMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows the playlists of the person whose id arrives under "SELECTED_PEOPLE_ID", as groups with
 * each playlist's tracks as children. The tracks of each playlist are requested under its id as
 * the request tag.
 */
public class SearchPeopleDetailFragment extends Fragment implements RequestLogger {
    private String userId;
    private List<TrackInfo> playlists;
    /**
     * Keyed by playlist id. A group with no entry has had no successful track response yet.
     */
    private HashMap<String, List<LocalTrack>> playlistTracks;
    private PlaylistExpandableAdapter adapter;
    private ProgressBar progressBar;
    private TextView emptyText;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_search_people_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view must hold focus for its key listener to receive the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The back key pops this page, and anything above it, inclusively. It then calls
        // markPendingSearch and returns true so the event is consumed; all other keys pass
        // through.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getFragmentManager().popBackStack("FRAG_SEARCH_PEOPLE_DETAIL", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    PeopleSearchFragment.markPendingSearch();
                    return true;
                }
                return false;
            }
        });
        rootView = view;
        // A null or empty id sends no request and goes straight to the empty state below.
        userId = getArguments().getString("SELECTED_PEOPLE_ID");

        progressBar = (ProgressBar) getActivity().findViewById(R.id.pb_search_people_detail);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_search_people_detail_no);

        playlists = new ArrayList<>();
        playlistTracks = new HashMap<>();
        ExpandableListView listView = (ExpandableListView) getActivity().findViewById(R.id.elv_search_people_detail);
        // The user id is the parent key of what plays from here, so the adapter matches it.
        adapter = new PlaylistExpandableAdapter(getActivity(), playlists, playlistTracks, userId);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int group, int child, long id) {
                playTrack(group, child);
                // Returning true marks the child click as handled.
                return true;
            }
        });

        if (AppUtils.isOnline(getActivity()) && userId != null && !userId.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            request("https://api.soundcloud.com/users/" + userId + "/playlists?", RequestType.SEARCH_PEOPLE_PLAYLIST, null);
        } else {
            showPlaylists(null);
        }
    }

    /**
     * Every request goes through the same proxy, with the target URL wrapped by AppUtils.encode.
     * The tag given here is what logSuccess later reads back as the playlist id.
     */
    private void request(String url, RequestType type, String tag) {
        String serviceUrl = "https://webservice.example/sapi.php?param="
                + AppUtils.encode("version=1&type=0&request=" + url);
        RequestManager.getInstance(getContext()).add(new JsonRequest<String>(serviceUrl, this, type, tag));
    }

    /**
     * A null list (offline, error) keeps the empty text as it is; an empty one says so. Each
     * playlist found then asks for its tracks.
     */
    private void showPlaylists(List<TrackInfo> found) {
        // Both collections are cleared first so that a repeated call never keeps the tracks of
        // earlier playlists.
        playlists.clear();
        playlistTracks.clear();
        if (found != null) {
            if (found.isEmpty()) emptyText.setText(R.string.toolbar_no_playlist_found);
            playlists.addAll(found);
            // Example: 3 playlists found means 3 separate track requests, answered in any order.
            // Until its answer arrives, a playlist has no entry in the map.
            for (TrackInfo playlist : found) {
                request("https://api.soundcloud.com/playlists/" + playlist.getTrackId() + "/tracks?",
                        RequestType.SEARCH_PEOPLE_PLAYLIST_TRACK, playlist.getTrackId());
            }
        }
        emptyText.setVisibility(playlists.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * An empty playlist gets the "NO_EXP_TRACK" placeholder row. Tracks whose title is in the
     * downloaded list (key 3) are marked downloaded, which hides their download button.
     */
    private void showTracks(String playlistId, List<SimpleTrack> found) {
        // A null value under this key means no track is marked as downloaded.
        List<LocalTrack> downloaded = (List<LocalTrack>) AppDataStore.getInstance().get(3);
        List<LocalTrack> tracks = new ArrayList<>();
        for (int i = 0; found != null && i < found.size(); i++) {
            LocalTrack track = TrackMapper.toPlaylistTrack(found.get(i));
            // Tracks the mapper turns into null are dropped, so a group can show fewer children
            // than the response held.
            if (track == null) continue;
            for (int j = 0; downloaded != null && j < downloaded.size(); j++) {
                // The inner loop keeps scanning after a match, which only repeats
                // setDownloaded(true).
                if (track.getTitle().equals(downloaded.get(j).getTitle())) track.setDownloaded(true);
            }
            tracks.add(track);
        }
        if (tracks.isEmpty()) {
            LocalTrack none = new LocalTrack();
            none.setTitle("NO_EXP_TRACK");
            tracks.add(none);
        }
        // A second response for the same playlist replaces its earlier list.
        playlistTracks.put(playlistId, tracks);
        adapter.notifyDataSetChanged();
    }

    private void playTrack(int group, int child) {
        LocalTrack track = (LocalTrack) adapter.getChild(group, child);
        // The placeholder row never plays; the tap is consumed and nothing happens.
        if (track.getTitle().equals("NO_EXP_TRACK")) return;
        MainActivity activity = (MainActivity) getActivity();
        // All six checks in the condition below must pass for the player to reopen; any mismatch
        // starts fresh playback instead.
        SessionInfo session = (SessionInfo) AppDataStore.getInstance().get(7);
        // The same track from this person, already the session's, opens the player instead.
        if ((Integer) AppDataStore.getInstance().get(4) == 1 && (Integer) AppDataStore.getInstance().get(5) == 1
                && track.getTitle().equals(session.getAccessToken())
                && track.getAuthor().equals(session.getUserName())
                && track.getPermalinkUrl().equals(session.getAvatarUrl())
                && userId.equals(session.getEmail())) {
            startActivity(new Intent(activity, PlayerActivity.class));
            AppUtils.toggleKeyboard(activity, false);
        } else {
            // Example: tapping child 2 of group 0 stores the track list of playlists.get(0)'s id
            // as the queue, then passes the third entry and the person id to playTracks.
            AppDataStore.getInstance().put(4, 1);
            AppDataStore.getInstance().put(5, 1);
            // The tapped track's playlist is the queue.
            AppDataStore.getInstance().put(11, playlistTracks.get(playlists.get(group).getTrackId()));
            activity.playTracks(track, userId, 1, 1);
        }
    }

    /**
     * Focus is requested again so the back-key listener keeps receiving keys after the refresh.
     */
    public void refreshAndFocus() {
        adapter.notifyDataSetChanged();
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
    }

    @Override
    public void logSuccess(RequestType requestType, String tag, String response) {
        if (requestType == RequestType.SEARCH_PEOPLE_PLAYLIST) {
            List<TrackInfo> found = JsonParser.parsePlaylists(AppUtils.decode(response));
            // A null parse becomes an empty list, so the "no playlist found" text replaces the old
            // wording.
            showPlaylists(found != null ? found : new ArrayList<TrackInfo>());
        } else if (requestType == RequestType.SEARCH_PEOPLE_PLAYLIST_TRACK) {
            // Because the tag is the playlist id, the tracks land under the right group whatever
            // order the responses arrive in.
            showTracks(tag, JsonParser.parseTracks(AppUtils.decode(response)));
        }
    }

    @Override
    public void logParseFailure(RequestType requestType, String tag, String response) {
        // Failures of single track requests are ignored, so that playlist never gets a child list.
        if (requestType == RequestType.SEARCH_PEOPLE_PLAYLIST) showPlaylists(null);
    }

    @Override
    public void logErrorResponse(RequestType requestType, String tag, String response) {
        if (requestType == RequestType.SEARCH_PEOPLE_PLAYLIST) showPlaylists(null);
    }
}
