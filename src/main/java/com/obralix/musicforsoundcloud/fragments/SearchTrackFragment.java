/*
 * Searches for tracks through a remote request and shows the results in a swipe-refreshable list
 * with ad rows mixed in. search stores the query, builds the encoded request URL and queues a
 * JsonRequest on the shared RequestManager. The fragment gets the outcome through its
 * RequestLogger callbacks, which parse and map the tracks and pass them to showResults.
 * showResults rebuilds the list the adapter reads, switches the empty-state views and stops both
 * progress indicators. Tapping a non-ad row either opens the player or stores the list as the play
 * queue in AppDataStore, once per result set, and starts playback through MainActivity.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.activities.PlayerActivity;
import com.obralix.musicforsoundcloud.adapters.SongListAdapter;
import com.obralix.musicforsoundcloud.database.SongListProvider;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.model.SimpleTrack;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.network2.JsonParser;
import com.obralix.musicforsoundcloud.network2.JsonRequest;
import com.obralix.musicforsoundcloud.network2.RequestLogger;
import com.obralix.musicforsoundcloud.network2.RequestManager;
import com.obralix.musicforsoundcloud.network2.RequestType;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.TrackMapper;

import java.util.ArrayList;
import java.util.List;

public class SearchTrackFragment extends Fragment implements RequestLogger {
    private SwipeRefreshLayout swipeRefresh;
    private ListView listView;
    /**
     * Holds LocalTrack entries plus the ad items AppUtils.insertListAds adds. The adapter is built
     * over this same instance, so it is changed in place and never replaced.
     */
    private List<Object> tracks;
    private SongListAdapter adapter;
    private ImageView emptyImage;
    private TextView emptyText;
    private ProgressBar progressBar;
    private ViewGroup adsContainer;

    private List<LocalTrack> searchResults;

    private String query;
    /**
     * Reset to false by each successful showResults and set to true by playTrack after it stores
     * the queue, so the queue is written once per result set.
     */
    private boolean queueSet = false;

    private void reloadSearch() {
        // The Handler is created on the calling thread, so from onRefresh the search runs just
        // after the refresh callback returns. The progress bar is hidden right after search shows
        // it, so during a swipe refresh only the swipe spinner stays until showResults stops it.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                search(query);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private int pageNo;

    /**
     * onCreate reads "PAGE_NO" from getArguments() with no null check, so instances must be made
     * through this factory and not the bare constructor.
     */
    public static SearchTrackFragment newInstance(int pageNumber) {
        Bundle arguments = new Bundle();
        arguments.putInt("PAGE_NO", pageNumber);
        SearchTrackFragment fragment = new SearchTrackFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Sets the liked flag on each result whose title matches an entry in the list under key 3.
     * If that read fails or finds nothing, results stay unmarked. It only ever sets the flag,
     * never clears it.
     */
    private void markLiked(List<LocalTrack> searchResults) {
        List<LocalTrack> likedTracks = null;
        try {
            likedTracks = (List<LocalTrack>) AppDataStore.getInstance().get(3);
        } catch (Exception ignored) {}

        if (likedTracks != null) {
            for (int i = 0; i < searchResults.size(); i++) {
                LocalTrack localTrackA = searchResults.get(i);
                for (int j = 0; j < likedTracks.size(); j++) {
                    LocalTrack localTrackB = likedTracks.get(j);
                    // Matches by title alone, so different tracks with the same title are all
                    // marked. For example, 100 results against 50 liked tracks take up to 5000
                    // comparisons.
                    if (localTrackA.getTitle().equals(localTrackB.getTitle())) {
                        localTrackA.setLiked(true);
                        break;
                    }
                }
            }
        }
    }

    private void showResults(boolean status, List<LocalTrack> results) {
        // A successful response with an empty list does not take this branch; it falls to the
        // empty state below.
        if (status && results.size() > 0) {
            markLiked(results);
            tracks.clear();
            tracks.addAll(results);
            // Ads are inserted after the results, so list positions no longer equal result
            // indices, which is why clicks check for ads first.
            AppUtils.insertListAds(tracks);
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(View.GONE);
            emptyImage.setVisibility(View.GONE);
            adsContainer.setVisibility(View.GONE);
            queueSet = false;
        } else {
            // Only an empty, non-null list sets the "no song found" text. Null results (offline,
            // empty query, request error, clearSearch) keep whatever text is already there.
            if (results != null && results.size() == 0) {
                emptyText.setText(R.string.toolbar_no_song_found);
            }
            tracks.clear();
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.VISIBLE);
            adsContainer.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.GONE);
        }
        // Both indicators stop on every outcome, so neither stays spinning after a failure.
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    private void playTrack(int position) {
        MainActivity activity = (MainActivity) getActivity();
        // position is a list position that counts ad rows, so this cast relies on the click
        // handler passing only non-ad rows.
        LocalTrack localTrack = (LocalTrack) tracks.get(position);
        SessionInfo sessionInfo = (SessionInfo) AppDataStore.getInstance().get(7);
        // These casts unbox, so the entries under keys 4 and 5 must hold Integers or this throws.
        int currentType = (Integer) AppDataStore.getInstance().get(4);
        int currentMode = (Integer) AppDataStore.getInstance().get(5);
        // Tapping the track already in the session, with currentType 1 and currentMode 0, opens the
        // player instead of restarting playback.
        if (currentType == 1 && currentMode == 0
                && localTrack.getTitle().equals(sessionInfo.getAccessToken())
                && localTrack.getAuthor().equals(sessionInfo.getUserName())
                && localTrack.getPermalinkUrl().equals(sessionInfo.getAvatarUrl())) {

            Intent intent = new Intent(activity, PlayerActivity.class);
            startActivity(intent);
            AppUtils.toggleKeyboard(activity, false);

        } else {
            // Stores the same values the check above compares against, so a later tap on the
            // current track takes the open-player branch.
            AppDataStore.getInstance().put(4, 1);
            AppDataStore.getInstance().put(5, 0);
            if (!queueSet) {
                // The list passed here still contains the ad items.
                List<LocalTrack> queue = SongListProvider.castTracks(tracks);
                AppDataStore.getInstance().put(10, queue);
                queueSet = true;
            }
            activity.playTracks(localTrack, "", 1, 0);
        }
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    public void refreshAds() {
        AppUtils.attachNativeAd(adsContainer);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_search_track, container, false);
    }

    /**
     * With the query null, a later swipe refresh calls search(null), which returns early and shows
     * the empty state again.
     */
    public void clearSearch() {
        query = null;
        showResults(false, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNo = getArguments().getInt("PAGE_NO");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are found through the activity's hierarchy, not the fragment's inflated view, so
        // these ids must be reachable from the activity by now.
        progressBar = (ProgressBar) getActivity().findViewById(R.id.pb_search_track);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.colorToolbar),
                PorterDuff.Mode.MULTIPLY
        );
        emptyImage = (ImageView) getActivity().findViewById(R.id.iv_search_track_no);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_search_track_no);
        adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_2);

        tracks = new ArrayList<>();
        listView = (ListView) getActivity().findViewById(R.id.lv_search_track);
        adapter = new SongListAdapter(getActivity(), listView, tracks, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Only a 0 result from AppUtils.isAdAt plays the row; other values are ignored.
                if (AppUtils.isAdAt(tracks, pos) == 0)
                    playTrack(pos);
            }
        });
        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_search_track);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadSearch();
            }
        });
    }

    @Override
    public void logSuccess(RequestType requestType, String requestTag, String result) {
        // Responses of other request types are ignored.
        if (requestType == RequestType.SEARCH_TRACK) {
            // The response is decoded with AppUtils.decode before parsing. This local list hides
            // the tracks field in this method.
            List<SimpleTrack> tracks = JsonParser.parseTracks(AppUtils.decode(result));
            searchResults = new ArrayList<>();
            if (tracks != null) {
                SimpleTrack track;
                LocalTrack localTrack;
                for (int i = 0; i < tracks.size(); i++) {
                    track = tracks.get(i);
                    localTrack = TrackMapper.toPlaylistTrack(track);
                    // Tracks that map to null are dropped; 100 parsed with 3 unmapped show 97. If
                    // all are dropped, showResults gets an empty list and shows the "no song
                    // found" state.
                    if (localTrack != null) searchResults.add(localTrack);
                }
                showResults(true, searchResults);
            } else
                showResults(false, new ArrayList<LocalTrack>());
        }
    }

    public void search(String q) {
        query = q;
        // Offline, a null query or an empty query shows the empty state without sending a request.
        if (!AppUtils.isOnline(getActivity()) || query == null || query.isEmpty()) {
            showResults(false, null);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        String searchUrl = "https://search-proxy.example/"
                + "sapi.php?param="
                + AppUtils.encode("version=1&type=0&request=https://api.soundcloud.com/tracks?limit=100&q=" + query);

        JsonRequest<String> stringRequest = new JsonRequest<>(searchUrl, this, RequestType.SEARCH_TRACK, null);

        // Pending requests on the shared manager are cancelled first, so an older, slower search
        // should not replace newer results.
        RequestManager.getInstance(getContext()).cancelAll();
        RequestManager.getInstance(getContext()).add(stringRequest);
    }

    @Override
    public void logParseFailure(RequestType requestType, String requestTag, String response) {
        // A parse failure passes null, so the current empty-state text stays.
        if (requestType == RequestType.SEARCH_TRACK)
            showResults(false, null);
    }

    @Override
    public void logErrorResponse(RequestType requestType, String requestTag, String response) {
        if (requestType == RequestType.SEARCH_TRACK)
            showResults(false, null);
    }
}
