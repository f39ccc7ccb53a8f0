package com.obralix.musicforsoundcloud.fragments;

import android.os.Bundle;
import android.support.v4.app.j;
import android.support.v4.app.o;
import android.support.v4.app.r;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obralix.musicforsoundcloud.R;

public class SearchPlaylistFragment extends j {
    private int position;
    public static SearchPlaylistFragment newInstance(int pageNo){
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        SearchPlaylistFragment fragment = new SearchPlaylistFragment();
        fragment.g(args);
        return fragment;
    }

    /**
     * Forwards only when a fragment of the expected type is attached under the detail tag.
     */
    public void refreshDetail(){
        o manager = k();
        j detailFrag = manager.a("FRAG_SEARCH_PLAYLIST_DETAIL");
        if (detailFrag != null && detailFrag instanceof PlaylistDetailSearchFragment){
            ((PlaylistDetailSearchFragment) detailFrag).refreshList();
        }
    }

    public void refreshPreview(){
        o manager = k();
        j previewFrag = manager.a("FRAG_SEARCH_PLAYLIST_PREVIEW");
        if (previewFrag != null && previewFrag instanceof SearchPlaylistPreviewFragment){
            ((SearchPlaylistPreviewFragment) previewFrag).refreshAds();
        }
    }

    // Inflates the fragment layout.
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_search_playlist,container, false);
    }

    /**
     * Leaves a detail page if one is showing, then empties the preview list and its query.
     */
    public void resetPreview(){
        o manager = k();
        j detailFrag = manager.a("FRAG_SEARCH_PLAYLIST_DETAIL");
        if (detailFrag != null && detailFrag instanceof PlaylistDetailSearchFragment){
            // Runs only while a detail page is showing. The string matches the tag and name used
            // in SearchPlaylistPreviewFragment.openPlaylistDetail.
            manager.a("FRAG_SEARCH_PLAYLIST_DETAIL", 1);
        }
        j previewFrag = manager.a("FRAG_SEARCH_PLAYLIST_PREVIEW");
        if (previewFrag != null && previewFrag instanceof SearchPlaylistPreviewFragment){
            ((SearchPlaylistPreviewFragment) previewFrag).clearResults();
        }
    }

    // Reads the page number from the arguments.
    @Override
    public void a(Bundle savedInstanceState){
        super.a(savedInstanceState);
        this.position = g().getInt("PAGE_NO");
    }

    // Adds the preview fragment if it is not there yet.
    @Override
    public void c() {
        super.c();
        o manager = k();
        r transaction = manager.a();
        j previewFrag = manager.a("FRAG_SEARCH_PLAYLIST_PREVIEW");
        // The preview is added only when no fragment holds its tag, so repeated calls do not put a
        // second preview in the container.
        if (previewFrag == null) {
            previewFrag = SearchPlaylistPreviewFragment.newInstance();
            transaction.a(R.id.search_playlist_container, previewFrag, "FRAG_SEARCH_PLAYLIST_PREVIEW");
            transaction.a();
        }
    }

    /**
     * Any open detail page is dealt with first so the new results appear in the preview.
     */
    public void search(String query){
        o manager = k();
        j detailFrag = manager.a("FRAG_SEARCH_PLAYLIST_DETAIL");
        if (detailFrag != null && detailFrag instanceof PlaylistDetailSearchFragment){
            manager.a("FRAG_SEARCH_PLAYLIST_DETAIL", 1);
        }
        j previewFrag = manager.a("FRAG_SEARCH_PLAYLIST_PREVIEW");
        if (previewFrag != null && previewFrag instanceof SearchPlaylistPreviewFragment){
            ((SearchPlaylistPreviewFragment) previewFrag).search(query);
        }
    }
}
