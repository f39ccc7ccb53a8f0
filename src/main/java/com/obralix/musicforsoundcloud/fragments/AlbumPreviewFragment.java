/*
 * Shows the albums found in locally known tracks as a three-column grid with ads mixed in, and
 * opens a detail page for the tapped album. onViewCreated wires the adapter, views, click and
 * swipe-refresh listeners, then schedules loadAlbums. loadAlbums calls buildAlbumList, fills the
 * shared albums list the adapter reads and toggles the empty-state views. reloadAlbums and
 * refreshAds are the hooks AlbumContainerFragment calls, and getSelectedTitle hands back the title
 * stored by openAlbumDetail.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.adapters.AlbumAdapter;
import com.obralix.musicforsoundcloud.database.SongListProvider;
import com.obralix.musicforsoundcloud.model.DownloadItem;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.ItemClickSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlbumPreviewFragment extends Fragment {
    /**
     * Static, so it is shared by every instance in the process: only the first view created waits
     * 3000 ms before loading, and the flag resets only when the process restarts.
     */
    private static boolean firstLoad = true;
    private AlbumAdapter albumAdapter;
    /**
     * Holds the DownloadItem albums plus the ad entries AppUtils inserts, so adapter positions
     * index this list with ads included.
     */
    private List<Object> albums;
    private TextView titleView;
    private ImageView emptyIcon;
    private TextView emptyText;
    private ViewGroup adContainer;
    private SwipeRefreshLayout refreshLayout;
    private String selectedTitle;

    public AlbumPreviewFragment() {
    }

    /**
     * Replaces the list contents rather than the list itself, because the adapter keeps the
     * reference handed to it in onViewCreated. Both branches end by notifying the adapter and
     * stopping the swipe-refresh spinner.
     */
    private void loadAlbums() {
        List<DownloadItem> lstData = buildAlbumList();
        if (lstData.size() > 0) {
            albums.clear();
            albums.addAll(lstData);
            AppUtils.insertEveryNineAds(albums);
            emptyIcon.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            adContainer.setVisibility(View.GONE);
        } else {
            // With no albums, the empty icon, the empty text and the separate ad container are all
            // shown; with albums, all three are hidden.
            albums.clear();
            emptyIcon.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            adContainer.setVisibility(View.VISIBLE);
        }
        albumAdapter.notifyDataSetChanged();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Builds one entry per distinct getTrackId() value among the tracks stored under key 2. Each
     * entry gets the author of the first track SongListProvider.getSongsByAlbum returns and an
     * album-art URI built from the item's download id. One extra "SoundCloud" entry is added when
     * the list under key 3 is non-empty, then all entries are sorted by title.
     */
    private List<DownloadItem> buildAlbumList() {
        List<DownloadItem> albumList = new ArrayList<>();

        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        @SuppressWarnings("unchecked")
        List<LocalTrack> localTrackList = (List<LocalTrack>) AppDataStore
                .getInstance().get(2);
        if (localTrackList != null && localTrackList.size() > 0) {
            for (LocalTrack track : localTrackList) {
                // Deduplication is a linear scan: each track is compared against every album
                // already collected.
                if (!this.containsAlbum(albumList, track.getTrackId())) {
                    DownloadItem album = new DownloadItem(track.getDuration(),
                            track.getTrackId());
                    List<LocalTrack> lstTrack = SongListProvider
                            .getSongsByAlbum(album.getTitle());
                    if (lstTrack.size() > 0) {
                        album.setPath(lstTrack.get(0).getAuthor());
                    }
                    album.setUri(ContentUris.withAppendedId(sArtworkUri,
                            album.getDownloadId()));
                    albumList.add(album);
                }
            }
        }

        @SuppressWarnings("unchecked")
        List<LocalTrack> scTrackList = (List<LocalTrack>) AppDataStore.getInstance()
                .get(3);
        if (scTrackList != null && scTrackList.size() > 0) {
            DownloadItem album = new DownloadItem(-1L, "SoundCloud");
            // The SoundCloud entry takes its author from the first track of that list only.
            album.setPath(scTrackList.get(0).getAuthor());
            albumList.add(album);
        }

        if (albumList.size() > 0) {
            // String.compareTo is case-sensitive, so for example "Zoo" sorts before "abba",
            // because uppercase letters have lower char codes.
            Collections.sort(albumList, new Comparator<DownloadItem>() {
                public int compareByTitle(DownloadItem item1, DownloadItem item2) {
                    return item1.getTitle().compareTo(item2.getTitle());
                }

                @Override
                public int compare(DownloadItem lhs, DownloadItem rhs) {
                    return compareByTitle(lhs, rhs);
                }
            });
        }
        return albumList;
    }

    public static AlbumPreviewFragment newInstance(TextView title) {
        AlbumPreviewFragment ret = new AlbumPreviewFragment();
        ret.titleView = title;
        return ret;
    }

    /**
     * The replace swaps the preview out of fragment_album_container, and addToBackStack lets Back
     * or a pop of that name bring the preview back. The selected title is stored first so the
     * container's getTitle can read it.
     */
    private void openAlbumDetail(int position) {
        DownloadItem album;
        Fragment fragment;
        fragment = new AlbumDetailFragment();

        Bundle bundle = new Bundle();
        album = (DownloadItem) albums.get(position);
        selectedTitle = album.getTitle();

        bundle.putString("SELECTED_ALBUM_TITLE", selectedTitle);
        titleView.setText(selectedTitle);
        fragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_album_container, fragment, "FRAG_ALBUM_DETAIL");
        ft.addToBackStack("FRAG_ALBUM_DETAIL");
        ft.commit();
    }

    private boolean containsAlbum(List<DownloadItem> list, String title) {
        for (DownloadItem album : list) {
            if (title.equals(album.getTitle())) {
                return true;
            }
        }
        return false;
    }

    public String getSelectedTitle() {
        return selectedTitle;
    }

    /**
     * Calls AppUtils.attachNativeAd on the empty-state ad container, then redraws the grid.
     */
    public void refreshAds() {
        AppUtils.attachNativeAd(adContainer);
        albumAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_album_preview, container, false);
    }

    /**
     * new Handler() binds to the calling thread's looper, so loadAlbums runs later as a posted
     * message rather than inside the caller.
     */
    public void reloadAlbums() {
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                loadAlbums();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        albums = new ArrayList<>();
        albumAdapter = new AlbumAdapter(getActivity(), albums);

        RecyclerView listAlbum = (RecyclerView) getActivity().findViewById(R.id.rv_album);
        listAlbum.setHasFixedSize(true);
        // The grid has three columns, so a span of 3 fills a whole row and span sizes must stay
        // between 1 and 3.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // ad rows span the whole grid width
                return (albumAdapter.getItemViewType(position) == 1) ? 3 : 1;
            }
        });
        listAlbum.setLayoutManager(manager);
        listAlbum.setAdapter(albumAdapter);

        emptyIcon = (ImageView) getActivity().findViewById(R.id.iv_album_no_album);
        emptyText = (TextView) getActivity().findViewById(R.id.tv_album_no_album);
        adContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_8);
        // A fragment the system recreated was not built by newInstance: it finds the toolbar title.
        if (titleView == null) titleView = (TextView) getActivity().findViewById(R.id.toolbar_local_title);
        // The album label is written unless the title currently reads the downloaded string, in
        // which case that label is left as it is.
        if (!titleView.getText().toString().equals(getResources().getString(R.string.toolbar_local_downloaded))) {
            titleView.setText(getResources().getString(R.string.toolbar_local_album));
        }

        ItemClickSupport.addTo(listAlbum).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView parent, int position, View v) {
                // Only a result of 0 from AppUtils.isAdAt opens the album, which keeps ad
                // positions away from the DownloadItem cast in openAlbumDetail.
                if (AppUtils.isAdAt(albums, position) == 0)
                    openAlbumDetail(position);
            }
        });

        // Either way the load is posted rather than run here. That way refreshLayout, assigned at
        // the end of this method, is set before loadAlbums calls setRefreshing on it.
        if (firstLoad) {
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAlbums();
                }
            }, 3000L);
            firstLoad = false;
        } else {
            Handler h = new Handler();
            h.post(new Runnable() {
                @Override
                public void run() {
                    loadAlbums();
                }
            });
        }

        refreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.srl_album);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadAlbums();
            }
        });
    }
}
