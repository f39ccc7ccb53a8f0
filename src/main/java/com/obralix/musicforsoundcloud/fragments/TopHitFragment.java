/*
 * Shows the top chart for the country saved in the COUNTRY_PREF preferences, loaded over the
 * network, with tap to play and swipe to reload. For COUNTRY_ALL one worldwide request is sent and
 * its callback renders directly. For any other country five page requests are sent, and a Timer
 * polls trackLoadCount until all five have reported, then renders topTracks on the UI thread. The
 * RequestLogger callbacks feed both paths, told apart by RequestType, and showTracks fills the
 * list, toggles the failure views and caches the result under AppDataStore key 6. With no saved
 * country or no connection the failure state is shown.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.activities.PlayerActivity;
import com.obralix.musicforsoundcloud.activities.SettingsActivity;
import com.obralix.musicforsoundcloud.adapters.TopTrackListAdapter;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.database.SongListProvider;
import com.obralix.musicforsoundcloud.model.CollectionResponse;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.model.Track;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.network2.JsonParser;
import com.obralix.musicforsoundcloud.network2.JsonRequest;
import com.obralix.musicforsoundcloud.network2.RequestLogger;
import com.obralix.musicforsoundcloud.network2.RequestManager;
import com.obralix.musicforsoundcloud.network2.RequestType;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;
import com.obralix.musicforsoundcloud.util.TrackMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TopHitFragment extends Fragment implements RequestLogger {
    /**
     * Set on the posted pass just before the first load and never reset in this class; being
     * static, it is shared by every instance.
     */
    public static boolean isLoaded = false;
    /**
     * Collects country pages in page order; each country load replaces it with a new list rather
     * than clearing it.
     */
    private List<LocalTrack> topTracks;
    private TopTrackListAdapter trackAdapter;
    private int pageNo;
    private ListView listView;
    /**
     * Backs the adapter and holds tracks with ads inserted, so positions must be checked with
     * AppUtils.isAdAt before casting.
     */
    private List<Object> tracks;
    private SwipeRefreshLayout refreshLayout;
    private ImageView failImage;
    private TextView failText;
    private ViewGroup adsContainer;
    /**
     * Counts country page requests that have reported back, whether by success, parse failure or
     * error. The polling timer renders once it reaches 5; a reload during a load also counts the
     * earlier load's late pages, so it can pass 5 between two polls.
     */
    private int trackLoadCount;
    /** Tracks added so far by each country page (1 to 5), so the pages keep their order. */
    private int[] pageSizes;
    /** Polls for the country pages; cancelled once they are shown or when the view goes. */
    private Timer timer;
    /**
     * True once this tab's list has been sent as the play queue under key 1; showTracks resets it
     * after each successful render, so the first tap on the new list sends it again.
     */
    private boolean queueSent = false;
    private ProgressBar progressBar;

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_tophit);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Sets up listeners for each toolbar button
        ImageButton settingsBtn = (ImageButton) toolbar.findViewById(R.id.toolbar_tophit_settings);
        settingsBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivityForResult(intent, 50);
            }
        });

        ImageButton favBtn = (ImageButton) toolbar.findViewById(R.id.toolbar_tophit_favorite);
        favBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);
                // Creates the Favorites playlist on first use, so the detail screen opened below
                // finds it.
                if (MusicDatabase.getInstance(getActivity()).getPlaylist("Favorites") == null) {
                    MusicDatabase.getInstance(getActivity()).createPlaylist("Favorites");
                }
                MainActivity activity = (MainActivity) getActivity();
                // Tab 4 is selected before the detail fragment replaces the container, and the
                // FRAG_DETAIL back-stack entry lets the back key return here.
                activity.setCurrentTab(4);
                PlaylistDetailFragment detailFragment = new PlaylistDetailFragment();
                Bundle bundle = new Bundle();
                bundle.putString("SELECTED_PLAYLIST_TITLE", "Favorites");
                detailFragment.setArguments(bundle);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, detailFragment, "FRAG_DETAIL");
                transaction.addToBackStack("FRAG_DETAIL");
                transaction.commit();
            }
        });
    }

    private void refreshTopHits() {
        Handler h = new Handler();
        // Posted so the swipe callback returns before the reload starts; the progress bar is
        // hidden once loadSavedCountry has returned.
        h.post(new Runnable() {
            public void run() {
                loadSavedCountry();
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void loadSavedCountry() { // Loads top hit with saved country

        SharedPreferences pref = getActivity().getSharedPreferences("com.obralix.musicforsoundcloud.COUNTRY_PREF", Context.MODE_PRIVATE);
        // Null when no country was ever saved, which leads to the failure state rather than to any
        // default chart.
        final String country = pref.getString("COUNTRY_SEL", null);

        if (country == null) {
            // Passing false also clears any list already on screen.
            showTracks(false, null);
        }
        else {
            loadCountryCharts(country);
        }
    }

    public static TopHitFragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", page);
        TopHitFragment fragment = new TopHitFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void loadCountryCharts(String country) {
        if (AppUtils.isOnline(getActivity())) {
            progressBar.setVisibility(View.VISIBLE);
            if (country.equals("COUNTRY_ALL")) { // Worldwide music
                // The encoded string goes out as a single query parameter; the response returns
                // through the RequestLogger callbacks as TOP_TRACK_ALL.
                String url = AppUtils.encode("version=1&type=0&request=https://api-v2.soundcloud.com/charts?kind=top_X_genre=soundcloud%3Agenres%3Aall-music_X_limit=200_X_");
                JsonRequest<String> request = new JsonRequest<>(
                        "https://backend.example/sapi.php?param=" + url,
                        this, RequestType.TOP_TRACK_ALL, null
                );
                RequestManager manager = RequestManager.getInstance(getContext());
                manager.cancelAll();
                RequestManager.getInstance(getContext()).add(request);
            }
            else { // Top hits of 1 particular country
                // Country charts come as pages 1 to 5. These fields are reset here because the
                // callbacks add to topTracks in page order and increment trackLoadCount.
                trackLoadCount = 0;
                topTracks = new ArrayList<>();
                // Sized 6 so pages 1 to 5 index directly; slot 0 stays unused and is always zero.
                pageSizes = new int[6];
                for(int pn = 1; pn <= 5; pn++) {
                    // The page number travels inside the encoded parameter and also as the request
                    // key, which logSuccess parses to place the page's tracks.
                    String url = AppUtils.encode("version=1&type=2&p="+pn+"&cn=" + country);
                    JsonRequest<String> request = new JsonRequest<>(
                            "https://backend.example/sapi.php?param=" + url,
                            this, RequestType.TOP_TRACK_COUNTRY, "" + pn);
                    RequestManager manager = RequestManager.getInstance(getContext());
                    manager.cancelAll();
                    manager.add(request);
                }
                // Polls every 100 ms, starting after 100 ms, until all 5 pages have reported.
                // Rendering then moves to the UI thread and is skipped when getActivity() returns null.
                final Timer timer = new Timer();
                // Kept in the field so onDestroyView can cancel it.
                this.timer = timer;
                timer.schedule(new TimerTask() {
                    public void run() {
                        // Failed or empty pages also count, so one bad page still lets the other
                        // four render; if all five fail, topTracks is empty and showTracks takes
                        // the failure branch.
                        if(trackLoadCount >= 5) {
                            timer.cancel();
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        showTracks(true, topTracks);
                                    }
                                });
                            }
                        }
                    }
                }, 100, 100);
            }
        }
        else {
            // Offline goes straight to the failure views and sends no request.
            showTracks(false, null);
        }
    }

    /**
     * Sets liked on each track whose title matches an entry in the list stored under key 3. If that
     * list is missing or has the wrong type, tracks stay unchanged. For example, 200 tracks
     * against 50 downloaded tracks take at most 10,000 title comparisons.
     */
    private void markDownloaded(List<LocalTrack> tracks) {
        List<LocalTrack> downloaded = null;
        try {
            downloaded = (List<LocalTrack>) AppDataStore.getInstance().get(3);
        } catch (Exception e) {
            // Just in case something went wrong
        }
        if(downloaded == null) return;

        // Check if tracks are already downloaded
        for(int i = 0; i < tracks.size(); i++) {
            LocalTrack track = tracks.get(i);
            for(int j = 0; j < downloaded.size(); j++) {
                LocalTrack downloadedTrack = downloaded.get(j);
                // Matching is by title alone, and the inner loop stops at the first match because
                // one is enough to set liked.
                if (track.getTitle().equals(downloadedTrack.getTitle())) {
                    track.setLiked(true);
                    break;
                }
            }
        }
    }

    private void showTracks(boolean success, List<LocalTrack> tks) {
        // Calls with success false pass null, and the short-circuit keeps size() from being called
        // on it; an empty list with success true also falls to the failure branch.
        if(success && tks.size() > 0) {
            markDownloaded(tks);
            tracks.clear();
            tracks.addAll(tks);
            // Ads go into the displayed list only; tks stays free of ads and is the list that gets
            // cached.
            AppUtils.insertSwappedAds(tracks);
            trackAdapter.notifyDataSetChanged();
            failText.setVisibility(View.GONE);
            failImage.setVisibility(View.GONE);
            // The native ad container belongs to the empty state, so it is hidden here and shown
            // again with the failure views below.
            adsContainer.setVisibility(View.GONE);
            // The displayed list has changed, so the next tap must send it again as the queue.
            queueSent = false;

            // Track content cached for future use
            AppDataStore.getInstance().put(6, tks);
        }
        else {
            // Do not keep old data when loading fails
            tracks.clear();
            trackAdapter.notifyDataSetChanged();
            failText.setVisibility(View.VISIBLE);
            failImage.setVisibility(View.VISIBLE);

            adsContainer.setVisibility(View.VISIBLE);
        }

        // Runs on both branches, so every load that reaches showTracks ends with both spinners
        // hidden.
        progressBar.setVisibility(View.GONE);
        refreshLayout.setRefreshing(false);
    }

    /**
     * If tab 0 is already playing this exact track, with the same title, artist and link as the
     * session, only the player screen opens. Otherwise playback restarts with this tab recorded as
     * the source. The index must not point at an ad.
     */
    private void onTrackClicked(int index) {
        MainActivity activity = (MainActivity) getActivity();
        LocalTrack track = (LocalTrack) tracks.get(index);
        SessionInfo sessionInfo = (SessionInfo) AppDataStore.getInstance().get(7);
        int curTab = (Integer) AppDataStore.getInstance().get(4);
        if(curTab == 0 && track.getTitle().equals(sessionInfo.getAccessToken()) && track.getAuthor().equals(sessionInfo.getUserName())
                && track.getPermalinkUrl().equals(sessionInfo.getAvatarUrl()) ) {
            startActivity(new Intent(activity, PlayerActivity.class));
            AppUtils.toggleKeyboard(activity, false);
        }
        else {
            // Recording tab 0 before playTracks is what lets the check above match this track on
            // the next tap.
            AppDataStore.getInstance().put(4, 0);
            // Send queue (content of this tab)
            if(!queueSent) {
                // Sent only on the first tap after each render; later taps leave the queue already
                // stored under key 1 in place.
                List<LocalTrack> queue = SongListProvider.castTracks(tracks);
                AppDataStore.getInstance().put(1, queue);
                queueSent = true;
            }

            // Passes an empty source title, tab 0 and type -1, where the album screen passes its
            // title, tab 3 and type 1.
            activity.playTracks(track, "", 0, -1);
        }
    }

    public void reload() {
        loadSavedCountry();
    }

    public void refreshAdapter() {
        // Loads the native ad into the empty-state container again before the rows redraw.
        AppUtils.attachNativeAd(adsContainer);
        trackAdapter.notifyDataSetChanged();
    }

    public void showTopTracks() {
        // Renders whatever topTracks holds as a success, without sending a new request.
        showTracks(true, topTracks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_tophit, container, false);

        this.setHasOptionsMenu(true);

        return rootView;
    }

    public void notifyAdapter() {
        trackAdapter.notifyDataSetChanged();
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
        setupToolbar();

        // All views here are found through the activity, so the tab layout must be attached to it
        // before this runs.
        progressBar = (ProgressBar)getActivity().findViewById(R.id.pbLoading2);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);

        failText = (TextView) getActivity().findViewById(R.id.textView_tab_song_fail_2);
        failImage = (ImageView) getActivity().findViewById(R.id.imgView_tab_song_fail_2);
        adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty);
        // Loaded once up front, so the empty state already has an ad if the first load fails.
        AppUtils.attachNativeAd(adsContainer); // Initial ad loading

        refreshLayout = (SwipeRefreshLayout)getActivity().findViewById(R.id.list_swipe_refresh_layout_10);

        tracks = new ArrayList<>();
        listView = (ListView) getActivity().findViewById(R.id.track_list_view_10);
        trackAdapter = new TopTrackListAdapter(getActivity(), listView, tracks);
        listView.setAdapter(trackAdapter);
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                isLoaded = true;
                loadSavedCountry();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Don't respond to clicks on ads
                if(AppUtils.isAdAt(tracks, position) == 0) {
                    onTrackClicked(position);
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                refreshTopHits();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the poller so it does not render into views that are gone; inside the timer task,
        // the getActivity check covers a detached fragment.
        if (timer != null) timer.cancel();
    }

    @Override
    public void logSuccess(RequestType type, String key, String response) {
        // Decoded before parsing; for a country page, a null result still counts as a reported
        // page.
        String content = AppUtils.decode(response);
        // Parsing
        if(type == RequestType.TOP_TRACK_COUNTRY) {
            if(content != null) {
                List<Track> rawTracks = JsonParser.parseGenres(content);
                if(rawTracks != null) {
                    // A page's tracks go after everything earlier pages have added: if pages 1 and
                    // 2 added 40 and 38 tracks, page 3 starts at 78, and 45 mapped tracks fill 78
                    // to 122. A page that arrives early is pushed back later, because inserts from
                    // lower pages shift it right.
                    int page = Integer.parseInt(key), at = 0;
                    for(int p = 1; p < page; p++) at += pageSizes[p];
                    for(int i = 0; i < rawTracks.size(); i++) {
                        LocalTrack track = TrackMapper.toTrack(rawTracks.get(i));
                        // Tracks that TrackMapper rejects are skipped and not counted in
                        // pageSizes, so offsets follow only what was actually added.
                        if(track != null) {
                            topTracks.add(at + pageSizes[page]++, track);
                        }
                    }
                }
            }
            // Counted whether or not anything parsed, so a page with bad content still counts
            // toward the five the timer waits for.
            trackLoadCount++;
        }
        else if(type == RequestType.TOP_TRACK_ALL) {
            // The worldwide path renders straight from this callback, with no timer involved.
            CollectionResponse all = JsonParser.parseTrackInfo(content);
            if(all != null) {
                List<CollectionResponse.CollectionItem> rawTracks = all.getCollection();
                List<LocalTrack> tracks = new ArrayList<>();
                for (int i = 0; i < rawTracks.size(); i++) {
                    LocalTrack track = TrackMapper.toAlbumTrack(rawTracks.get(i));
                    if (track != null) {
                        tracks.add(track);
                    }
                }
                // A chart in which no track maps still reaches showTracks, which then shows the
                // failure state.
                showTracks(true, tracks);
            }
            else {
                showTracks(false, null);
            }
        }
    }

    @Override
    public void logParseFailure(RequestType type, String key, String response) {
        // A failed country page only adds to the count, leaving the timer to render the other
        // pages; a failed worldwide request shows the failure state at once.
        if(type == RequestType.TOP_TRACK_COUNTRY) {
            trackLoadCount++;
        }
        else if(type == RequestType.TOP_TRACK_ALL) {
            showTracks(false, null);
        }
    }

    @Override
    public void logErrorResponse(RequestType type, String key, String response) {
        // Same split as for parse failures: a country page that errors counts toward the five, and
        // a worldwide error blanks the list straight away.
        if(type == RequestType.TOP_TRACK_COUNTRY) {
            trackLoadCount++;
        }
        else if(type == RequestType.TOP_TRACK_ALL) {
            showTracks(false, null);
        }
    }
}
