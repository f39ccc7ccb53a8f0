/*
 * Loads and shows the tracks of the playlist whose id arrives in SELECTED_PLAYLIST_ID. fetchTracks
 * queues a JsonRequest through RequestManager with this fragment as RequestLogger, and the
 * success, parse-failure and error callbacks all end in showResults, which fills the shared list
 * or shows the empty state. playTrackAt compares the tapped track and playlist with the current
 * session values. It then either starts playback of this playlist, storing its tracks under key 12
 * once per loaded result, or reopens PlayerActivity. The root view keeps focus so its key listener
 * can handle Back.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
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
import com.obralix.musicforsoundcloud.adapters.SearchAlbumDetailAdapter;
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

public class SearchAlbumDetailFragment extends android.support.v4.app.Fragment implements RequestLogger {
    private List<Object> tracks;
    private ListView listView;
    private String playlistId;
    private ImageView emptyImage;
    private TextView emptyText;
    private SearchAlbumDetailAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View rootView;
    private ProgressBar progressBar;

    /**
     * Set once the current results have been stored under key 12; showResults clears it on each
     * successful load, so a new list is stored again on the next play.
     */
    private boolean cached = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_search_album_detail, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root view must be focusable and focused to receive key events; refreshAndFocus
        // restores this later.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back pops up to and including the FRAG_SEARCH_ALBUM_DETAIL entry and marks the
                // preview for reload; returning true consumes the key.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    getFragmentManager().popBackStack("FRAG_SEARCH_ALBUM_DETAIL", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    SearchAlbumPreviewFragment.markForReload();

                    return true;
                }
                return false;
            }
        });
        this.rootView = view;

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments playlistId stays null and fetchTracks goes straight to the empty
            // state.
            playlistId = args.getString("SELECTED_PLAYLIST_ID");
        }

        this.progressBar = (ProgressBar) getActivity().findViewById(R.id.pb_search_album_detail);
        this.progressBar.getIndeterminateDrawable().setColorFilter(
                android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);

        this.emptyImage = (ImageView) getActivity().findViewById(R.id.iv_search_album_detail_no);
        this.emptyText = (TextView) getActivity().findViewById(R.id.tv_search_album_detail_no);

        this.tracks = new ArrayList<>();
        this.listView = (ListView) getActivity().findViewById(R.id.lv_search_album_detail);
        this.adapter = new SearchAlbumDetailAdapter(getActivity(), listView, tracks, playlistId);
        this.listView.setAdapter(adapter);

        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                fetchTracks();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Non-zero isAdAt results are skipped so playTrackAt's LocalTrack cast only sees
                // track rows.
                if (AppUtils.isAdAt(tracks, position) == 0) {
                    playTrackAt(position);
                }
            }
        });

        this.swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_search_album_detail);
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
    }

    /**
     * fetchTracks only queues the request, so the progress bar it shows is hidden again in the
     * same message, leaving the swipe indicator until showResults runs.
     */
    public void reload() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                fetchTracks();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void fetchTracks() {
        // Offline or missing id calls showResults(false, null), which shows the empty image and
        // text but leaves the text unchanged.
        if (AppUtils.isOnline(getActivity()) == false || playlistId == null || playlistId.isEmpty()) {
            showResults(false, null);
            return;
        }

        this.progressBar.setVisibility(View.VISIBLE);

        // The SoundCloud playlist tracks endpoint is encoded with AppUtils.encode and wrapped as
        // the param of a proxy URL; the reply arrives through this class's RequestLogger methods.
        String url = "https://api-proxy.example/sapi.php?" +
                "param=" + AppUtils.encode("version=1&type=0&request=" +
                "https://api.soundcloud.com/playlists/" + playlistId + "/tracks?");
        JsonRequest request = new JsonRequest<>(url, this, RequestType.SEARCH_ALBUM_DETAILs, null);

        RequestManager.getInstance(getContext()).cancelAll();
        RequestManager.getInstance(getContext()).add(request);
    }

    private void playTrackAt(int idx) {
        MainActivity activity = (MainActivity) getActivity();
        LocalTrack newTrack = (LocalTrack) tracks.get(idx);

        SessionInfo sessionInfo = (SessionInfo) AppDataStore.getInstance().get(7);
        // Keys 4 and 5 must both hold Integers, since they are unboxed here.
        int currentType = (Integer) AppDataStore.getInstance().get(4);
        int currentMode = (Integer) AppDataStore.getInstance().get(5);
        // Playback restarts unless type is 1, mode is 2, the tapped track's title, author and
        // permalink match SessionInfo's getAccessToken, getUserName and getAvatarUrl, and
        // playlistId equals getEmail. For example, the same track reached under another playlist
        // id starts new playback.
        if (currentType != 1 || currentMode != 2 ||
                !newTrack.getTitle().equals(sessionInfo.getAccessToken()) ||
                !newTrack.getAuthor().equals(sessionInfo.getUserName()) ||
                !newTrack.getPermalinkUrl().equals(sessionInfo.getAvatarUrl()) ||
                !playlistId.equals(sessionInfo.getEmail())) {

            AppDataStore.getInstance().put(4, 1);
            AppDataStore.getInstance().put(5, 2);
            // Two taps on different tracks of one loaded result store the list only on the first;
            // a new result resets cached.
            if (!cached) {
                List<LocalTrack> localTracks = SongListProvider.castTracks(this.tracks);
                AppDataStore.getInstance().put(12, localTracks);
                cached = true;
            }

            activity.playTracks(newTrack, playlistId, 1, 2);
        } else {
            startActivity(new Intent(activity, PlayerActivity.class));
            AppUtils.toggleKeyboard(activity, false);
        }
    }

    private void markSelectedTracks(List<LocalTrack> tracks) {
        List<LocalTrack> selectedTracks = null;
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

    private void showResults(boolean success, List<LocalTrack> tracks) {
        // A false success short-circuits before size(), so null is only passed with false; an
        // empty list with true still lands here.
        if (success == false || tracks.size() == 0
                || tracks == null) {
            if (tracks != null &&
                    tracks.size() == 0) {
                // Only an empty non-null list switches the text to the no-song message; a null
                // list keeps the current text.
                emptyText.setText(R.string.toolbar_no_song_found);
            }
            this.tracks.clear();
            emptyText.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.VISIBLE);
        } else {
            markSelectedTracks(tracks);

            this.tracks.clear();
            this.tracks.addAll(tracks);
            AppUtils.insertListAds(this.tracks);
            emptyText.setVisibility(View.GONE);
            emptyImage.setVisibility(View.GONE);
            cached = false;
        }

        adapter.notifyDataSetChanged();
        this.progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Redraws rows and takes focus back so the Back key listener works again after the screen
     * returns.
     */
    public void refreshAndFocus() {
        adapter.notifyDataSetChanged();
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
    }

    @Override
    public void logSuccess(RequestType type, String queryString, String response) {
        if (type == RequestType.SEARCH_ALBUM_DETAILs) {
            // A null parse result shows the no-song empty state. Tracks that TrackMapper maps to
            // null are dropped; for example, 10 parsed tracks with 2 unmappable give 8 rows before
            // ads, and 0 mappable gives the no-song state.
            List<SimpleTrack> simpleTracks = JsonParser.parseTracks(AppUtils.decode(response));
            List<LocalTrack> list = new ArrayList<>();
            if (simpleTracks != null) {
                for (int i = 0; i < simpleTracks.size(); i++) {
                    LocalTrack track = TrackMapper.toPlaylistTrack(simpleTracks.get(i));
                    if (track == null) {
                        continue;
                    }
                    list.add(track);
                }
                showResults(true, list);
            } else {
                showResults(false, new ArrayList<LocalTrack>());
            }
        }
    }

    @Override
    public void logParseFailure(RequestType type, String queryString, String response) {
        // Parse failures and error responses both end in the empty state with the text unchanged.
        if (type == RequestType.SEARCH_ALBUM_DETAILs) {
            showResults(false, null);
        }
    }

    @Override
    public void logErrorResponse(RequestType type, String queryString, String response) {
        if (type == RequestType.SEARCH_ALBUM_DETAILs) {
            showResults(false, null);
        }
    }
}
