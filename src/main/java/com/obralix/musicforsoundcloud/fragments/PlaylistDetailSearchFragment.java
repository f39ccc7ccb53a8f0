/*
 * Loads the tracks of one playlist, whose id arrives in the fragment arguments, and lists them
 * with ad rows inserted. loadPlaylistTracks queues a request on the shared RequestManager.
 * logSuccess decodes and parses the answer and maps each track to a LocalTrack. showTracks then
 * marks titles found in the list stored under AppDataStore key 3 before filling the adapter.
 * Tapping a non-ad row either starts playback through MainActivity, storing a queue copy once per
 * loaded list, or opens PlayerActivity when that same track is already playing.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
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
import com.obralix.musicforsoundcloud.adapters.PlaylistDetailTabAdapter;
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

public class PlaylistDetailSearchFragment extends Fragment implements RequestLogger {

    private ListView listView;
    private TextView emptyText;
    private ProgressBar progressBar;
    private ImageView emptyIcon;
    /**
     * The adapter's backing list of LocalTrack entries mixed with ad entries; showTracks clears
     * and refills it in place.
     */
    private List<Object> tracks;
    private PlaylistDetailTabAdapter adapter;
    private String playlistId;
    private SwipeRefreshLayout refreshLayout;
    /**
     * True once the current list has been stored under key 13. A successful load resets it so the
     * next tap stores the new list, while a failed load leaves it unchanged.
     */
    private boolean queueSet = false;
    /**
     * Kept so refreshList can return focus to the view whose key listener handles back.
     */
    private View rootView;

    private void loadPlaylistTracks() {
        // With no network, or with no playlist id from the arguments, no request is sent and the
        // empty state shows with its text unchanged.
        if (AppUtils.isOnline(getActivity()) && playlistId != null && !playlistId.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            String searchUrl = "https://api.soundcloud.com/playlists/" +
                    playlistId +
                    "/tracks?";
            String serviceUrl = "https://webservice.example/sapi.php?param="
                    + AppUtils.encode(
                    "version=1&type=0&request="
                            + searchUrl
            );
            JsonRequest<String> stringRequest = new JsonRequest<>(
                    serviceUrl, this, RequestType.SEARCH_PLAYLIST_DETAIL, null
            );
            // cancelAll comes before add, so the request added next is not among those it cancels.
            RequestManager
                    .getInstance(getContext())
                    .cancelAll();
            RequestManager
                    .getInstance(getContext())
                    .add(stringRequest);
        } else {
            showTracks(false, null);
        }
    }

    private void playTrack(int position) {
        MainActivity activity = (MainActivity) getActivity();
        LocalTrack track = (LocalTrack) tracks.get(position);

        SessionInfo previousTrack = (SessionInfo) AppDataStore.getInstance().get(7);
        // These casts unbox, so keys 4 and 5 must hold Integer values. previousTrack is only
        // dereferenced once both values equal 1 and 3.
        int currentType = (int) AppDataStore.getInstance().get(4);
        int currentMode = (int) AppDataStore.getInstance().get(5);
        // Anything but the track of this playlist that is already playing starts a new playback
        if (currentType != 1
                || currentMode != 3
                || !track.getTitle().equals(previousTrack.getAccessToken())
                || !track.getAuthor().equals(previousTrack.getUserName())
                || !track.getPermalinkUrl().equals(previousTrack.getAvatarUrl())
                || !playlistId.equals(previousTrack.getEmail())) {
            // The pair written here matches the pair tested above and the pair passed to
            // playTracks.
            AppDataStore.getInstance().put(4, 1);
            AppDataStore.getInstance().put(5, 3);
            if (!queueSet) {
                // tracks still holds ad entries here, so castTracks builds the stored list, and
                // only on the first tap after a load.
                List<LocalTrack> copy = SongListProvider.castTracks(tracks);
                AppDataStore.getInstance().put(13, copy);
                queueSet = true;
            }
            activity.playTracks(track, playlistId, 1, 3);
        } else {
            // When the same track of the same playlist is already playing, the player screen opens
            // and playback is not restarted.
            startActivity(new Intent(activity, PlayerActivity.class));
            AppUtils.toggleKeyboard(activity, false);
        }
    }

    /**
     * Sets downloaded on each track whose title is in the stored list. Matching is by title
     * alone, so different tracks sharing a title are all marked. Flags are only ever set, never
     * cleared. Example: 100 tracks against 50 stored entries take at most 5,000 comparisons.
     */
    private void markCurrentTracks(List<LocalTrack> playlist) {
        List<LocalTrack> liked = null;
        // A non-List value throws here and is swallowed, which leaves liked null, so nothing is
        // marked. Element types are not checked by this cast, so a wrong element would fail later,
        // outside the try.
        try {
            liked = (List<LocalTrack>) AppDataStore.getInstance().get(3);
        } catch (Exception e) {
        }
        if (liked == null) {
            return;
        }
        for (int i = 0; i < playlist.size(); i++) {
            LocalTrack track = playlist.get(i);
            for (int j = 0; j < liked.size(); j++) {
                if (track.getTitle().equals(liked.get(j).getTitle())) {
                    track.setDownloaded(true);
                    break;
                }
            }
        }
    }

    private void showTracks(boolean success, List<LocalTrack> searchedTracks) {
        // success true requires a non-null list; the marks are set on searchedTracks before they
        // are copied into tracks.
        if (success && searchedTracks.size() > 0) {
            markCurrentTracks(searchedTracks);
            tracks.clear();
            tracks.addAll(searchedTracks);
            AppUtils.insertListAds(tracks);
            emptyText.setVisibility(View.GONE);
            emptyIcon.setVisibility(View.GONE);
            queueSet = false;
        } else {
            // Only an empty list from a parse sets the no-song text; null from the error callbacks
            // or the offline path keeps the current text.
            if (searchedTracks != null && searchedTracks.size() == 0) {
                emptyText.setText(R.string.toolbar_no_song_found);
            }
            tracks.clear();
            emptyText.setVisibility(View.VISIBLE);
            emptyIcon.setVisibility(View.VISIBLE);
        }
        // This runs after both branches, so the list view drops stale rows on failure too.
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
    }

    public void refreshList() {
        adapter.notifyDataSetChanged();
        // Gives focus back to the root view so its key listener keeps receiving the back key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_search_playlist_detail, container, false);
    }

    public void reloadPlaylist() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadPlaylistTracks();
                // Hides the bar that loadPlaylistTracks just showed, leaving the swipe spinner
                // until showTracks stops it.
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view takes focus so the key listener set below receives the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Pops every entry above and including FRAG_SEARCH_PLAYLIST_DETAIL. Returning
                    // true consumes the key, so the activity does not handle it as well.
                    getFragmentManager().popBackStack("FRAG_SEARCH_PLAYLIST_DETAIL", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    SearchPlaylistPreviewFragment.requestSearch();
                    return true;
                }
                return false;
            }
        });

        rootView = view;

        // This is read before the adapter is built, because the adapter receives playlistId.
        Bundle args = getArguments();
        if (args != null) {
            playlistId = args.getString("SELECTED_PLAYLIST_ID");
        }

        progressBar = (ProgressBar) getActivity().findViewById(R.id.pb_search_pl_detail);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);
        emptyIcon = (ImageView) getActivity().findViewById(R.id.iv_search_pl_detail_no);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_search_pl_detail_no);

        tracks = new ArrayList<>();

        listView = (ListView) getActivity().findViewById(R.id.lv_search_pl_detail);
        adapter = new PlaylistDetailTabAdapter(getActivity(), listView, tracks, playlistId);
        listView.setAdapter(adapter);

        // Posted so the load runs after this method returns, because showTracks, reached at once
        // when offline, needs refreshLayout, which is assigned further down.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadPlaylistTracks();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(AppUtils.isAdAt(tracks, position) == 0) {
                    playTrack(position);
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_search_pl_detail);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadPlaylist();
            }
        });
    }

    @Override
    public void logSuccess(RequestType requestType, String feature, String response) {
        if (requestType == RequestType.SEARCH_PLAYLIST_DETAIL) {
            response = AppUtils.decode(response);
            List<SimpleTrack> playlistTracks = JsonParser.parseTracks(response);
            List<LocalTrack> finalTracks = new ArrayList<>();
            // Tracks mapped to null are dropped. For example, 3 parsed tracks with 1 null show 2.
            // If every track maps to null, the empty list fails the size check in showTracks and
            // the no-song text shows.
            if (playlistTracks != null) {
                for (int i = 0; i < playlistTracks.size(); i++) {
                    LocalTrack localTrack = TrackMapper.toPlaylistTrack(playlistTracks.get(i));
                    if (localTrack != null) {
                        finalTracks.add(localTrack);
                    }
                }
                showTracks(true, finalTracks);
            } else {
                // A null parse is treated as zero results, not as an error.
                showTracks(false, new ArrayList<LocalTrack>());
            }
        }
    }

    @Override
    public void logParseFailure(RequestType requestType, String feature, String response) {
        if (requestType == RequestType.SEARCH_PLAYLIST_DETAIL) {
            showTracks(false, null);
        }
    }

    @Override
    public void logErrorResponse(RequestType requestType, String feature, String response) {
        if (requestType == RequestType.SEARCH_PLAYLIST_DETAIL) {
            showTracks(false, null);
        }
    }
}
