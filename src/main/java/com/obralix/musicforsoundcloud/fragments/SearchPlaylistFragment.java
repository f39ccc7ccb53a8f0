/*
 * Hosts a two-stage playlist search tab inside R.id.search_playlist_container: a preview fragment
 * tagged "FRAG_SEARCH_PLAYLIST_PREVIEW" and, when a result is opened, a detail fragment tagged
 * "FRAG_SEARCH_PLAYLIST_DETAIL". The public methods find these by tag in getFragmentManager and
 * forward the call when the right type is present, doing nothing otherwise. search and
 * resetPreview first pop the detail entry off the back stack, then pass the query to the preview
 * or clear it.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obralix.musicforsoundcloud.R;

public class SearchPlaylistFragment extends Fragment {
    private int pageNo;
    /**
     * Stores the page number under "PAGE_NO" for onCreate to read.
     */
    public static SearchPlaylistFragment newInstance(int pageNo){
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        SearchPlaylistFragment fragment = new SearchPlaylistFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Asks the detail fragment to reload its list; does nothing when no detail is open.
     */
    public void refreshDetail(){
        FragmentManager manager = getFragmentManager();
        Fragment detailFrag = manager.findFragmentByTag("FRAG_SEARCH_PLAYLIST_DETAIL");
        if (detailFrag != null && detailFrag instanceof PlaylistDetailSearchFragment){
            ((PlaylistDetailSearchFragment) detailFrag).refreshList();
        }
    }

    /**
     * Asks the preview fragment to re-attach its ads; does nothing when the preview has not been
     * added yet.
     */
    public void refreshPreview(){
        FragmentManager manager = getFragmentManager();
        Fragment previewFrag = manager.findFragmentByTag("FRAG_SEARCH_PLAYLIST_PREVIEW");
        if (previewFrag != null && previewFrag instanceof SearchPlaylistPreviewFragment){
            ((SearchPlaylistPreviewFragment) previewFrag).refreshAds();
        }
    }

    // Inflates the fragment layout.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_search_playlist,container, false);
    }

    /**
     * Closes any open detail and empties the preview's query and results.
     */
    public void resetPreview(){
        FragmentManager manager = getFragmentManager();
        Fragment detailFrag = manager.findFragmentByTag("FRAG_SEARCH_PLAYLIST_DETAIL");
        if (detailFrag != null && detailFrag instanceof PlaylistDetailSearchFragment){
            // POP_BACK_STACK_INCLUSIVE removes the entry with this name and any above it; the name
            // matches the one the preview passes to addToBackStack when it opens a detail.
            manager.popBackStack("FRAG_SEARCH_PLAYLIST_DETAIL", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        Fragment previewFrag = manager.findFragmentByTag("FRAG_SEARCH_PLAYLIST_PREVIEW");
        if (previewFrag != null && previewFrag instanceof SearchPlaylistPreviewFragment){
            ((SearchPlaylistPreviewFragment) previewFrag).clearResults();
        }
    }

    // Reads the page number from the arguments.
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.pageNo = getArguments().getInt("PAGE_NO");
    }

    // Adds the preview fragment if it is not there yet.
    @Override
    public void onResume() {
        super.onResume();
        FragmentManager manager = getFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment previewFrag = manager.findFragmentByTag("FRAG_SEARCH_PLAYLIST_PREVIEW");
        // The tag lookup ensures the preview is added once only, so later resumes do not stack
        // duplicates; the transaction is committed only when something was added.
        if (previewFrag == null) {
            previewFrag = SearchPlaylistPreviewFragment.newInstance();
            transaction.add(R.id.search_playlist_container, previewFrag, "FRAG_SEARCH_PLAYLIST_PREVIEW");
            transaction.commit();
        }
    }

    /**
     * Same lookup as resetPreview, but the preview receives the new query instead of being
     * cleared.
     */
    public void search(String query){
        FragmentManager manager = getFragmentManager();
        Fragment detailFrag = manager.findFragmentByTag("FRAG_SEARCH_PLAYLIST_DETAIL");
        if (detailFrag != null && detailFrag instanceof PlaylistDetailSearchFragment){
            manager.popBackStack("FRAG_SEARCH_PLAYLIST_DETAIL", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        Fragment previewFrag = manager.findFragmentByTag("FRAG_SEARCH_PLAYLIST_PREVIEW");
        if (previewFrag != null && previewFrag instanceof SearchPlaylistPreviewFragment){
            ((SearchPlaylistPreviewFragment) previewFrag).search(query);
        }
    }
}
