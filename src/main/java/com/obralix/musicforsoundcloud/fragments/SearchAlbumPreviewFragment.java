/*
 * Runs the album search tab. search stores the query, checks connectivity and input, and sends one
 * proxied request after cancelling everything queued in the RequestManager. The RequestLogger
 * callbacks route SEARCH_ALBUM responses to showResults. showResults refills the shared albums
 * list, inserts ads, and switches between the result list and the empty state with its own ad
 * container. Pull-to-refresh and the static reload flag both re-run the stored query. Every view
 * is looked up on the activity in onViewCreated, so search, showResults and the callbacks all need
 * that method to have run first.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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

import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.adapters.ScPlaylistAdapter;
import com.obralix.musicforsoundcloud.model.TrackInfo;
import com.obralix.musicforsoundcloud.network2.JsonParser;
import com.obralix.musicforsoundcloud.network2.JsonRequest;
import com.obralix.musicforsoundcloud.network2.RequestLogger;
import com.obralix.musicforsoundcloud.network2.RequestManager;
import com.obralix.musicforsoundcloud.network2.RequestType;
import com.obralix.musicforsoundcloud.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Album search tab. The albums list holds TrackInfo rows with ads inserted by AppUtils, so any
 * position must pass AppUtils.isAdAt before it is cast.
 */
public class SearchAlbumPreviewFragment extends Fragment implements RequestLogger {

    //region Fields
    private static boolean reloadPending = false;
    /**
     * Created in onViewCreated and null before it; the adapter reads this same instance.
     */
    private List<Object> albums;
    private ScPlaylistAdapter albumAdapter;
    private ProgressBar progressBar;
    private TextView emptyText;
    private ImageView emptyImage;
    private ViewGroup adsContainer;
    /**
     * The last text given to search, kept even when no request went out; reloadSearch and a
     * pending reload both reuse it.
     */
    private String query;
    private SwipeRefreshLayout swipeRefresh;
    //endregion

    //region Constructor
    public static SearchAlbumPreviewFragment newInstance(){
        return new SearchAlbumPreviewFragment();
    }

    public SearchAlbumPreviewFragment(){
    }

    /**
     * The flag is static, so it is shared by every instance. The next onViewCreated of any
     * instance runs search(query) once and then clears the flag.
     */
    public static void markForReload(){
        reloadPending = true;
    }

    //endregion

    //region Private methods

    private void reloadSearch(){
        // The Handler is bound to the calling thread's looper. search shows the progress bar and
        // the runnable hides it right after, so during pull-to-refresh only the swipe spinner is
        // visible.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // When search returns early it has already called showResults, which hides the bar
                // and stops the swipe spinner, so the extra GONE then changes nothing.
                search(query);
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void openAlbumDetail(int position){
        SearchAlbumDetailFragment frag = new SearchAlbumDetailFragment();
        Bundle extras = new Bundle();

        // The cast holds only for non-ad positions, and the click listener checks that first. The
        // album's getTrackId is passed under the playlist id key.
        TrackInfo selectedAlbum = (TrackInfo) albums.get(position);
        extras.putString("SELECTED_PLAYLIST_ID", selectedAlbum.getTrackId());
        frag.setArguments(extras);

        // The detail page replaces the content of search_album_container and is pushed onto the
        // back stack under the same name, so back returns to this list.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.search_album_container, frag, "FRAG_SEARCH_ALBUM_DETAIL");
        ft.addToBackStack("FRAG_SEARCH_ALBUM_DETAIL");
        ft.commit();
    }

    /**
     * A true success flag with a non-empty list shows results; any other input clears the list and
     * shows the empty views. Example: a parse that yields 3 albums leaves albums holding those 3
     * rows plus whatever ads insertListAds adds, and hides the empty text, image and empty-state
     * ad container.
     */
    private void showResults(boolean success, List<TrackInfo> result){
        // This branch needs a non-null, non-empty result. Ads are inserted into the same list
        // instance the adapter was built on, after the results are added.
        if(success && result.size()>0){
            albums.clear();
            albums.addAll(result);
            AppUtils.insertListAds(albums);
            albumAdapter.notifyDataSetChanged();

            emptyText.setVisibility(View.GONE);
            emptyImage.setVisibility(View.GONE);
            adsContainer.setVisibility(View.GONE);
        }
        else{
            // clear results
            if(result != null && result.size() == 0){
                // The text changes only for an empty list, which means a successful parse with no
                // match. A null result, from offline, an error or an empty query, leaves the
                // current text as it is.
                emptyText.setText(R.string.toolbar_no_album_found);
            }
            albums.clear();
            albumAdapter.notifyDataSetChanged();

            emptyText.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.VISIBLE);
            adsContainer.setVisibility(View.VISIBLE);
            emptyImage.setVisibility(View.GONE);
        }
        // Both spinners stop on every path, whether the call came from a search, a refresh, a
        // clear or a callback.
        progressBar.setVisibility(View.GONE);
        swipeRefresh.setRefreshing(false);
    }

    public void clearResults(){
        // Clearing the query means a later pending reload shows the empty state and sends no
        // request.
        query = null;
        showResults(false, null);
    }

    /**
     * Attaches a native ad to the empty-state container again and redraws the list rows.
     */
    public void refreshAdContainer(){
        AppUtils.attachNativeAd(adsContainer);
        albumAdapter.notifyDataSetChanged();
    }

    //endregion

    //region Overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_search_album_preview, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views are found on the activity rather than on the fragment's view, so these ids
        // must exist in the activity's current hierarchy when this runs.
        progressBar = (ProgressBar) getActivity().findViewById(R.id.pb_search_album);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.colorToolbar),
                PorterDuff.Mode.MULTIPLY);

        emptyImage = (ImageView) getActivity().findViewById(R.id.iv_search_album_no);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_search_album_no);
        adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_4);

        // The adapter keeps this exact list instance. showResults mutates it in place and then
        // calls notifyDataSetChanged, so the list must not be reassigned.
        albums = new ArrayList<>();
        ListView listView = (ListView) getActivity().findViewById(R.id.lv_search_album);
        albumAdapter = new ScPlaylistAdapter(getActivity(), albums);
        listView.setAdapter(albumAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 0 marks a regular album row, not an ad
                if(AppUtils.isAdAt(albums, position) == 0){
                    openAlbumDetail(position);
                }
            }
        });


        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_search_album);
        // A refresh re-runs the stored query; with a null or empty query it only shows the empty
        // state and stops the spinner through showResults.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadSearch();
            }
        });


        // Before any search the stored query is null, so a pending reload on a fresh view shows
        // the empty state and sends nothing.
        if(reloadPending){
            search(query);
            reloadPending = false;
        }
    }
    //endregion

    //region RequestLogger
    @Override
    public void logSuccess(RequestType requestType, String artistId, String response) {
        // Callbacks for other request types reach this logger but are ignored.
        if (requestType == RequestType.SEARCH_ALBUM) {
            // The response is decoded before parsing. A null parse result becomes an empty list,
            // which shows the "no album found" text.
            response = AppUtils.decode(response);
            List<TrackInfo> result = JsonParser.parseAlbums(response);

            if(result != null)
                showResults(true, result);
            else
                showResults(false, new ArrayList<TrackInfo>());
        }
    }

    @Override
    public void logParseFailure(RequestType requestType, String artistId, String response) {
        // Parse failures and error responses both pass null, so the empty-state text keeps
        // whatever it last said.
        if(requestType == RequestType.SEARCH_ALBUM) {
            showResults(false, null);
        }
    }

    @Override
    public void logErrorResponse(RequestType requestType, String artistId, String response) {
        if(requestType == RequestType.SEARCH_ALBUM) {
            showResults(false, null);
        }
    }
    //endregion

    //region Public methods
    public void search(String search){
        // The query is stored before the checks, so a later reload or markForReload retries it
        // even when this call sent nothing.
        query = search;

        // Offline, null or empty input shows the empty state and returns without a request.
        if(!AppUtils.isOnline(getActivity()) || (search == null || search.isEmpty())){
            showResults(false, null);
            return;
        }

        // Only showResults, or the runnable in reloadSearch, hides the bar again.
        progressBar.setVisibility(View.VISIBLE);
        // The search text is appended as given, with no encoding applied here.
        String searchUrl = "https://api-proxy.example/sapi.php?param="
                + AppUtils.encode("version=1&type=0&request=https://api.soundcloud.com/playlists?limit=100_X_playlist_type=album&q="
                + search);

        // This fragment is passed as the RequestLogger, and SEARCH_ALBUM is the type the callbacks
        // check before acting.
        JsonRequest albumRequestTask
                = new JsonRequest<>(searchUrl, this, RequestType.SEARCH_ALBUM, null);
        // cancelAll runs before add; in the reverse order the new request would be cancelled too.
        RequestManager.getInstance(getContext()).cancelAll();
        RequestManager.getInstance(getContext()).add(albumRequestTask);
    }
    //endregion
}
