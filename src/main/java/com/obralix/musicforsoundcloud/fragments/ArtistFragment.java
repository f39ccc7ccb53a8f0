/*
 * Shows the artists of the locally stored tracks as a three-column grid, with ad entries from
 * AppUtils mixed in, and opens a detail fragment for a tapped artist. onViewCreated wires the
 * grid, the adapter, the empty-state views, the toolbar title and swipe-to-refresh, then schedules
 * loadArtists. loadArtists rebuilds the entries through buildArtistList and refills the one list
 * the adapter draws from. Swipe-to-refresh and reloadArtists schedule the same rebuild.
 * loadArtists, openArtistDetail and refreshAds use fields that only onViewCreated assigns, so they
 * must not run before it.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.adapters.ArtistAdapter;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.database.SongListProvider;
import com.obralix.musicforsoundcloud.model.Artwork;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.ItemClickSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ArtistFragment extends android.support.v4.app.Fragment {

    private TextView titleView;
    /**
     * Shared by reference with artistAdapter and holds Artwork entries plus whatever
     * insertEveryNineAds adds, so grid positions index this list with ads included. loadArtists
     * refills it in place; it is replaced only when the view is set up again.
     */
    private List<Object> artists;
    private ArtistAdapter artistAdapter;
    private ImageView emptyImage;
    private TextView emptyText;
    private ViewGroup emptyContainer;
    /**
     * The getUrl() value of the last artist opened; null until one is opened.
     */
    private String selectedArtist;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Static, so it is shared by all instances for the life of the process: only the first view
     * setup waits before loading, and every later one loads on a posted message.
     */
    private static boolean firstLoad = true;
    /** Holds the first load's 3000 ms wait, which is dropped when the view goes. */
    private final Handler delayHandler = new Handler();

    public String getSelectedArtist() {
        return selectedArtist;
    }

    /**
     * titleView is set here, or found when a recreated fragment sets up its view. It is read when
     * the view is set up and when an artist is opened.
     */
    public static ArtistFragment newInstance(TextView titleView) {
        ArtistFragment fragment = new ArtistFragment();
        fragment.titleView = titleView;
        return fragment;
    }

    /**
     * A non-empty result replaces the shared list and hides the empty-state views; an empty one
     * clears the list and shows them. Either way the adapter redraws and any refresh spinner
     * stops.
     */
    private void loadArtists() {
        List<Artwork> list = buildArtistList();
        if (list.size() > 0) {
            artists.clear();
            artists.addAll(list);
            // Ads are inserted only into a non-empty list, so an empty library shows the
            // empty-state views and no grid items.
            AppUtils.insertEveryNineAds(artists);
            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            artists.clear();
            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.VISIBLE);
        }
        artistAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    /**
     * A count of 0 or 1 takes the singular string: 1 gives "1 " plus info_song_one, 0 gives "0 "
     * plus the same, and 5 gives "5 " plus info_song_multi.
     */
    private String songCountText(int count) {
        StringBuilder builder = new StringBuilder();
        builder.append(count).append(" ");
        if (count <= 1) {
            builder.append(getResources().getString(R.string.info_song_one));
        } else {
            builder.append(getResources().getString(R.string.info_song_multi));
        }
        return builder.toString();
    }

    /**
     * Merges the two track lists stored in AppDataStore under keys 2 and 3, skipping null or empty
     * ones, makes one Artwork per new author and returns them sorted by getUrl(). With no tracks
     * it returns an empty list.
     */
    private List<Artwork> buildArtistList() {
        List<Artwork> artists = new ArrayList<>();
        List<LocalTrack> tracks = new ArrayList<>();
        List<LocalTrack> deviceTracks = (List<LocalTrack>) AppDataStore.getInstance().get(2);
        if (deviceTracks != null && deviceTracks.size() > 0) tracks.addAll(deviceTracks);
        List<LocalTrack> downloadedTracks = (List<LocalTrack>) AppDataStore.getInstance().get(3);
        if (downloadedTracks != null && downloadedTracks.size() > 0) tracks.addAll(downloadedTracks);
        if (tracks.size() > 0) {
            for (LocalTrack track : tracks) {
                // A repeat is found by comparing the author with each existing entry's getUrl(); a
                // matching author adds nothing more.
                if (!containsArtist(artists, track.getAuthor())) {
                    Artwork a = new Artwork(track.getAuthor());
                    // The song count and the artwork come from this SongListProvider query, not
                    // from the merged track lists.
                    List<LocalTrack> artistTracks = SongListProvider.findByArtist(a.getUrl());
                    a.setName(songCountText(artistTracks.size()));
                    a.setBitmap(findArtwork(artistTracks));
                    artists.add(a);
                }
            }
        }
        if (artists.size() > 0) {
            Collections.sort(artists, new Comparator<Artwork>() {
                @Override
                public int compare(Artwork lhs, Artwork rhs) {
                    // A null entry or url sorts first.
                    if (lhs == null || rhs == null || lhs.getUrl() == null || rhs.getUrl() == null)
                        return (lhs == null || lhs.getUrl() == null ? 0 : 1)
                                - (rhs == null || rhs.getUrl() == null ? 0 : 1);
                    // String.compareTo orders by UTF-16 code units, so case matters: "Zed" sorts
                    // before "abc".
                    return lhs.getUrl().compareTo(rhs.getUrl());
                }
            });
        }
        return artists;
    }

    /**
     * Stores the tapped entry's getUrl() as selectedArtist, shows it in the toolbar title, and
     * swaps in an ArtistDetailFragment that gets it as the SELECTED_ARTIST_TITLE argument.
     */
    private void openArtistDetail(int position) {
        ArtistDetailFragment f = new ArtistDetailFragment();
        Bundle args = new Bundle();
        // The cast needs an Artwork at this position; the only caller passes positions where
        // AppUtils.isAdAt returned 0.
        selectedArtist = ((Artwork) artists.get(position)).getUrl();
        args.putString("SELECTED_ARTIST_TITLE", selectedArtist);
        titleView.setText(selectedArtist);
        f.setArguments(args);
        android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_artist_container, f, "FRAG_ARTIST_DETAIL");
        // The back-stack entry lets Back undo the replace and bring the grid back.
        ft.addToBackStack("FRAG_ARTIST_DETAIL");
        ft.commit();
    }

    /**
     * Returns the first non-null artwork in list order, or null for an empty list or when no track
     * has one.
     */
    private Bitmap findArtwork(List<LocalTrack> list) {
        for (int i = 0; i < list.size(); i++) {
            Bitmap artwork = list.get(i).getArtwork();
            if (artwork != null) {
                return artwork;
            }
        }
        return null;
    }

    private boolean containsArtist(List<Artwork> artists, String author) {
        for (Artwork a : artists) {
            if (author != null && author.equals(a.getUrl())) {
                return true;
            }
        }
        return false;
    }

    public void refreshAds() {
        AppUtils.attachNativeAd(emptyContainer);
        artistAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_artist_preview, container, false);
    }

    /**
     * new Handler() binds to the calling thread's looper, so the caller needs one; the rebuild
     * runs on a later message, not inside this call.
     */
    public void reloadArtists() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                loadArtists();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        artists = new ArrayList<>();
        artistAdapter = new ArtistAdapter(getActivity(), artists);
        RecyclerView rvArtists = (RecyclerView) getActivity().findViewById(R.id.rv_artist);
        rvArtists.setHasFixedSize(true);
        // Three columns; the span lookup below returns 3 or 1, so each entry fills either a whole
        // row or one cell.
        GridLayoutManager gridManager = new GridLayoutManager(getActivity(), 3);
        gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // view type 1 spans the full row
                return artistAdapter.getItemViewType(position) == 1 ? 3 : 1;
            }
        });
        rvArtists.setLayoutManager(gridManager);
        rvArtists.setAdapter(artistAdapter);
        emptyImage = (ImageView) getActivity().findViewById(R.id.iv_artist_no_artist);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_artist_no_artist);
        emptyContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_9);

        // A fragment the system recreated was not built by newInstance: it finds the toolbar title.
        if (titleView == null) titleView = (TextView) getActivity().findViewById(R.id.toolbar_local_title);
        if (!titleView.getText().toString().equals(getResources().getString(R.string.toolbar_local_downloaded))) {
            titleView.setText(getResources().getString(R.string.toolbar_local_artist));
        }
        ItemClickSupport.addTo(rvArtists).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                // Taps open a detail screen only where AppUtils.isAdAt returns 0; other positions
                // do nothing.
                if (AppUtils.isAdAt(artists, position) == 0)
                    openArtistDetail(position);
            }
        });
        if (firstLoad) {
            delayHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadArtists();
                }
            }, 3000);
            firstLoad = false;
        } else {
            // Posting instead of calling defers loadArtists until this method has returned, so
            // refreshLayout, assigned just below, is set by the time it runs.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    loadArtists();
                }
            });
        }
        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_artist);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadArtists();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending callback on delayHandler, which here is only the
        // delayed first load.
        delayHandler.removeCallbacksAndMessages(null);
    }
}
