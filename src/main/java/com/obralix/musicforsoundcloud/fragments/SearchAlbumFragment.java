/*
 * Hosts the album search screen: when resumed it adds a SearchAlbumPreviewFragment tagged
 * FRAG_SEARCH_ALBUM_PREVIEW into search_album_container. It forwards outside calls to that
 * preview, or to a SearchAlbumDetailFragment found by tag FRAG_SEARCH_ALBUM_DETAIL. Both are
 * looked up in the FragmentManager this fragment belongs to, not a child manager, so those tags
 * must be unique there. refreshDetail and refreshPreview do nothing when their target is absent.
 * resetFragments and showPreview first pop the detail entry, then clear or search the preview.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obralix.musicforsoundcloud.R;

public class SearchAlbumFragment extends android.support.v4.app.Fragment {
    private int pageNo;

    /**
     * Stores the page index under PAGE_NO for onCreate to read, so instances must come from this
     * factory.
     */
    public static SearchAlbumFragment newInstance(int pageNo) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        SearchAlbumFragment fragment = new SearchAlbumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public SearchAlbumFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_search_album, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.pageNo = getArguments().getInt("PAGE_NO");
    }

    @Override
    public void onResume() {
        super.onResume();

        android.support.v4.app.FragmentManager fragMan = getFragmentManager();
        android.support.v4.app.FragmentTransaction fragTrans = fragMan.beginTransaction();

        // Adding only when no fragment holds the tag keeps repeated resumes from stacking preview
        // instances.
        if (fragMan.findFragmentByTag("FRAG_SEARCH_ALBUM_PREVIEW") == null) {
            fragTrans.add(R.id.search_album_container, SearchAlbumPreviewFragment.newInstance(), "FRAG_SEARCH_ALBUM_PREVIEW");
            fragTrans.commit();
        }
    }

    public void refreshDetail() {
        android.support.v4.app.FragmentManager fragMan = getFragmentManager();
        android.support.v4.app.Fragment fragment = fragMan.findFragmentByTag("FRAG_SEARCH_ALBUM_DETAIL");
        if (fragment != null && fragment instanceof SearchAlbumDetailFragment) {
            ((SearchAlbumDetailFragment) fragment).refreshAndFocus();
        }
    }

    public void refreshPreview() {
        android.support.v4.app.FragmentManager fragMan = getFragmentManager();
        android.support.v4.app.Fragment fragment = fragMan.findFragmentByTag("FRAG_SEARCH_ALBUM_PREVIEW");
        if (fragment != null && fragment instanceof SearchAlbumPreviewFragment) {
            ((SearchAlbumPreviewFragment) fragment).refreshAdContainer();
        }
    }

    public void resetFragments() {
        android.support.v4.app.FragmentManager fragMan = getFragmentManager();
        android.support.v4.app.Fragment fragment = fragMan.findFragmentByTag("FRAG_SEARCH_ALBUM_DETAIL");
        if (fragment != null && fragment instanceof SearchAlbumDetailFragment) {
            // The inclusive pop removes the detail entry and anything above it before the
            // preview's results are cleared.
            fragMan.popBackStack("FRAG_SEARCH_ALBUM_DETAIL", android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        fragment = fragMan.findFragmentByTag("FRAG_SEARCH_ALBUM_PREVIEW");
        if (fragment != null && fragment instanceof SearchAlbumPreviewFragment) {
            ((SearchAlbumPreviewFragment) fragment).clearResults();
        }
    }

    public void showPreview(String query) {
        android.support.v4.app.FragmentManager fragMan = getFragmentManager();
        android.support.v4.app.Fragment fragment = fragMan.findFragmentByTag("FRAG_SEARCH_ALBUM_DETAIL");
        if (fragment != null && fragment instanceof SearchAlbumDetailFragment) {
            // Popping the detail first returns the container to the preview before the new search
            // runs in it.
            fragMan.popBackStack("FRAG_SEARCH_ALBUM_DETAIL", android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        fragment = fragMan.findFragmentByTag("FRAG_SEARCH_ALBUM_PREVIEW");
        if (fragment != null && fragment instanceof SearchAlbumPreviewFragment) {
            ((SearchAlbumPreviewFragment) fragment).search(query);
        }
    }
}
