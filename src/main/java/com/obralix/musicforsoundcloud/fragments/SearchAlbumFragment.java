package com.obralix.musicforsoundcloud.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obralix.musicforsoundcloud.R;

/**
 * Hosts the album search: a preview fragment tagged "FRAG_SEARCH_ALBUM_PREVIEW" and a detail
 * fragment tagged "FRAG_SEARCH_ALBUM_DETAIL".
 */
public class SearchAlbumFragment extends android.support.v4.app.j {
    private int pageNo;

    public static SearchAlbumFragment newInstance(int pageNo) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        SearchAlbumFragment fragment = new SearchAlbumFragment();
        fragment.g(args);
        return fragment;
    }

    public SearchAlbumFragment() {

    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_search_album, container, false);

        return rootView;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        this.pageNo = g().getInt("PAGE_NO");
    }

    @Override
    public void c() {
        super.c();

        android.support.v4.app.o fragMan = k();
        android.support.v4.app.r fragTrans = fragMan.a();

        // The tag check stops repeated runs of this lifecycle method from adding a second preview
        // fragment.
        if (fragMan.a("FRAG_SEARCH_ALBUM_PREVIEW") == null) {
            fragTrans.a(R.id.search_album_container, SearchAlbumFragment2.newInstance(), "FRAG_SEARCH_ALBUM_PREVIEW");
            fragTrans.a();
        }
    }

    public void refreshDetail() {
        android.support.v4.app.o fragMan = k();
        android.support.v4.app.j fragment = fragMan.a("FRAG_SEARCH_ALBUM_DETAIL");
        if (fragment != null && fragment instanceof SearchAlbumDetailFragment) {
            ((SearchAlbumDetailFragment) fragment).refreshAndFocus();
        }
    }

    public void refreshPreview() {
        android.support.v4.app.o fragMan = k();
        android.support.v4.app.j fragment = fragMan.a("FRAG_SEARCH_ALBUM_PREVIEW");
        if (fragment != null && fragment instanceof SearchAlbumFragment2) {
            ((SearchAlbumFragment2) fragment).refreshAdContainer();
        }
    }

    public void resetFragments() {
        android.support.v4.app.o fragMan = k();
        android.support.v4.app.j fragment = fragMan.a("FRAG_SEARCH_ALBUM_DETAIL");
        if (fragment != null && fragment instanceof SearchAlbumDetailFragment) {
            // Runs only when a detail fragment is present under its tag. The preview is cleared
            // afterwards either way.
            fragMan.a("FRAG_SEARCH_ALBUM_DETAIL", 1);
        }

        fragment = fragMan.a("FRAG_SEARCH_ALBUM_PREVIEW");
        if (fragment != null && fragment instanceof SearchAlbumFragment2) {
            ((SearchAlbumFragment2) fragment).clearResults();
        }
    }

    /**
     * If a detail fragment is present it is handled first. Without a preview fragment the query is
     * ignored.
     */
    public void showPreview(String query) {
        android.support.v4.app.o fragMan = k();
        android.support.v4.app.j fragment = fragMan.a("FRAG_SEARCH_ALBUM_DETAIL");
        if (fragment != null && fragment instanceof SearchAlbumDetailFragment) {
            fragMan.a("FRAG_SEARCH_ALBUM_DETAIL", 1);
        }

        fragment = fragMan.a("FRAG_SEARCH_ALBUM_PREVIEW");
        if (fragment != null && fragment instanceof SearchAlbumFragment2) {
            ((SearchAlbumFragment2) fragment).search(query);
        }
    }
}
