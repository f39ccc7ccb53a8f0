/*
 * Searches SoundCloud playlists through a proxy URL and shows the results in a list with ad
 * entries mixed in. search stores the query, builds the request and queues it; the RequestLogger
 * callbacks parse the reply and pass the result to showPlaylists. showPlaylists either fills the
 * list or shows the empty text and ad container, and it always stops both progress indicators. The
 * static searchPending flag lets a search be requested before the view exists; onViewCreated runs
 * it once. Tapping a non-ad row replaces this fragment with a detail fragment on the back stack.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.adapters.SearchPlaylistAdapter;
import com.obralix.musicforsoundcloud.model.TrackInfo;
import com.obralix.musicforsoundcloud.network2.JsonParser;
import com.obralix.musicforsoundcloud.network2.JsonRequest;
import com.obralix.musicforsoundcloud.network2.RequestLogger;
import com.obralix.musicforsoundcloud.network2.RequestManager;
import com.obralix.musicforsoundcloud.network2.RequestType;
import com.obralix.musicforsoundcloud.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchPlaylistPreviewFragment extends Fragment implements RequestLogger {
    /**
     * Typed as Object because AppUtils.insertListAds adds ad entries between the TrackInfo items;
     * the same list is shared with the adapter.
     */
    private List<Object> playlists;
    private SearchPlaylistAdapter adapter;
    private ImageView emptyImage;
    private TextView emptyText;
    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar progressBar;
    private ViewGroup adsContainer;
    /**
     * The last query given to search, reused by pull-to-refresh; clearResults sets it back to
     * null.
     */
    private String query;
    /**
     * Static, so it is shared by every instance: requestSearch sets it and the next onViewCreated
     * clears it after searching.
     */
    private static boolean searchPending = false;

    public static void requestSearch(){
        searchPending = true;
    }

    /**
     * search shows the progress bar when it sends a request; hiding it straight after leaves only
     * the swipe indicator during a pull-to-refresh.
     */
    private void retrySearch(){
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                search(query);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    public static SearchPlaylistPreviewFragment newInstance(){
        return new SearchPlaylistPreviewFragment();
    }

    /**
     * The row at position must be a TrackInfo, which the click handler ensures by skipping ad
     * rows. Its id goes to the detail fragment as "SELECTED_PLAYLIST_ID", and the back stack
     * entry's name is the one SearchPlaylistFragment pops.
     */
    private void openPlaylistDetail(int position){
        Bundle args = new Bundle();
        PlaylistDetailSearchFragment playlistDetailFragment = new PlaylistDetailSearchFragment();
        args.putString("SELECTED_PLAYLIST_ID", ((TrackInfo) playlists.get(position)).getTrackId());
        playlistDetailFragment.setArguments(args);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.search_playlist_container, playlistDetailFragment, "FRAG_SEARCH_PLAYLIST_DETAIL");
        transaction.addToBackStack("FRAG_SEARCH_PLAYLIST_DETAIL");
        transaction.commit();
    }

    /**
     * Success with at least one playlist fills the list and hides the empty views. Any other case
     * clears the list and shows the empty text and ad container. The text changes to "no playlist
     * found" only for a non-null empty list, as logSuccess passes when parsing yields null. For
     * (false, null) the previous text stays.
     */
    private void showPlaylists(boolean success, List<TrackInfo> foundPlaylists){
        if (success && foundPlaylists.size() > 0){
            playlists.clear();
            playlists.addAll(foundPlaylists);
            AppUtils.insertListAds(playlists);
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(View.GONE);
            emptyImage.setVisibility(View.GONE);
            adsContainer.setVisibility(View.GONE);
        } else {
            if (foundPlaylists != null && foundPlaylists.size() == 0){
                emptyText.setText(R.string.toolbar_no_playlist_found);
            }
            playlists.clear();
            adapter.notifyDataSetChanged();
            emptyText.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.VISIBLE);
            adsContainer.setVisibility(View.VISIBLE);
            // emptyImage was made visible just above; this line hides it again, so in the empty
            // state it ends up hidden.
            emptyImage.setVisibility(View.GONE);
        }
        // Reached on every path, so neither progress indicator keeps spinning after a result, an
        // error or a clear.
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    public void clearResults(){
        this.query = null;
        showPlaylists(false, null);
    }

    /**
     * Re-attaches a native ad in the empty-state container and redraws the list rows.
     */
    public void refreshAds(){
        AppUtils.attachNativeAd(adsContainer);
        adapter.notifyDataSetChanged();
    }

    // Inflates the fragment layout.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_search_playlist_preview,container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    // Sets up the views, list and refresh handling once the view exists.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        progressBar = (ProgressBar) getActivity().findViewById(R.id.pb_search_playlist);
        // Tints the indeterminate spinner with the toolbar colour.
        progressBar.getIndeterminateDrawable().setColorFilter(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.colorToolbar), PorterDuff.Mode.MULTIPLY);
        emptyImage = (ImageView) getActivity().findViewById(R.id.iv_search_playlist_no);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_search_playlist_no);
        adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_5);
        playlists = new ArrayList<Object>();
        ListView playlistList = (ListView) getActivity().findViewById(R.id.lv_search_playlist);
        adapter = new SearchPlaylistAdapter(getActivity(), playlists);
        playlistList.setAdapter(adapter);
        playlistList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows for which isAdAt returns 0 open a detail; taps on other rows are
                // ignored.
                if (AppUtils.isAdAt(playlists, position) == 0){
                    openPlaylistDetail(position);
                }
            }
        });
        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_search_playlist);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                retrySearch();
            }
        });
        // Runs at most one pending search per request, using the current query field, then clears
        // the shared flag.
        if (searchPending){
            search(query);
            searchPending = false;
        }
    }

    @Override
    public void logSuccess(RequestType requestType, String url, String response) {
        if (requestType == RequestType.SEARCH_PLAYLIST){
            // The response is decoded before parsing; a null parse result counts as zero
            // playlists, which makes showPlaylists show the "no playlist found" text.
            List<TrackInfo> searchedPlaylists = JsonParser.parsePlaylists(AppUtils.decode(response));
            if (searchedPlaylists != null)
                showPlaylists(true, searchedPlaylists);
            else
                showPlaylists(false, new ArrayList<TrackInfo>());
        }
    }

    @Override
    public void logParseFailure(RequestType requestType, String url, String response) {
        if (requestType == RequestType.SEARCH_PLAYLIST){
            showPlaylists(false, null);
        }
    }

    @Override
    public void logErrorResponse(RequestType requestType, String url, String response) {
        if (requestType == RequestType.SEARCH_PLAYLIST){
            showPlaylists(false, null);
        }
    }

    public void search(String query){
        // The query is stored before the checks, so a pull-to-refresh after going offline retries
        // the same query.
        this.query = query;
        // A search needs a network connection and a non-null, non-empty query; otherwise the empty
        // state is shown at once.
        if (AppUtils.isOnline(getActivity()) && query != null && !query.isEmpty()){
            progressBar.setVisibility(View.VISIBLE);
            // The SoundCloud request is nested inside the param string, and the whole param string
            // goes through AppUtils.encode before being appended to the proxy URL.
            String request = "https://api.soundcloud.com/playlists?limit=100&q=" + query;
            String param = "version=1&type=0&request=" + request;
            String url = "https://musiconline.example/sapi.php?param=" + AppUtils.encode(param);
            JsonRequest<String> requester = new JsonRequest<>(url, this, RequestType.SEARCH_PLAYLIST, null);
            // Earlier requests are dropped through cancelAll before this one is queued, so a
            // slower old search is not left pending beside the new one.
            RequestManager.getInstance(getContext()).cancelAll();
            RequestManager.getInstance(getContext()).add(requester);
        } else {
            showPlaylists(false, null);
        }
    }
}
