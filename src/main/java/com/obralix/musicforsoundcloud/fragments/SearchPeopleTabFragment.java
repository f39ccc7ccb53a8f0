/*
 * A container tab that makes sure a people search preview fragment sits in its container and
 * forwards outside calls to whichever child page is showing. onResume adds the preview once; later
 * resumes find it again by tag. searchPreview and resetPages first pop the detail page if one is
 * present, then forward to the preview. The refresh methods forward only when a fragment of the
 * expected class holds the tag.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obralix.musicforsoundcloud.R;

/**
 * Hosts the people search: a preview fragment tagged "FRAG_SEARCH_PEOPLE_PREVIEW" and a detail
 * fragment tagged "FRAG_SEARCH_PEOPLE_DETAIL".
 */
public class SearchPeopleTabFragment extends Fragment {

    public static SearchPeopleTabFragment newInstance(int pageNo) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        SearchPeopleTabFragment fragment = new SearchPeopleTabFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_search_people, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentManager fragMan = getFragmentManager();
        // The tag check stops the preview from being added a second time when the tab resumes
        // again.
        if (fragMan.findFragmentByTag("FRAG_SEARCH_PEOPLE_PREVIEW") == null) {
            fragMan.beginTransaction()
                    .add(R.id.search_people_container, PeopleSearchFragment.newInstance(), "FRAG_SEARCH_PEOPLE_PREVIEW")
                    .commit();
        }
    }

    /**
     * Leaves the detail page if one is showing, so the preview is what the user sees next.
     */
    private PeopleSearchFragment showPreview() {
        FragmentManager fragMan = getFragmentManager();
        if (fragMan.findFragmentByTag("FRAG_SEARCH_PEOPLE_DETAIL") instanceof SearchPeopleDetailFragment) {
            // Pops inclusively by name, removing the detail entry and any entries above it; the
            // pop is queued rather than run at once.
            fragMan.popBackStack("FRAG_SEARCH_PEOPLE_DETAIL", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        Fragment fragment = fragMan.findFragmentByTag("FRAG_SEARCH_PEOPLE_PREVIEW");
        // Null when no preview fragment holds the tag; the callers then do nothing.
        return fragment instanceof PeopleSearchFragment ? (PeopleSearchFragment) fragment : null;
    }

    public void searchPreview(String query) {
        PeopleSearchFragment preview = showPreview();
        if (preview != null) preview.search(query);
    }

    public void resetPages() {
        PeopleSearchFragment preview = showPreview();
        if (preview != null) preview.resetSearch();
    }

    public void refreshDetailPage() {
        Fragment fragment = getFragmentManager().findFragmentByTag("FRAG_SEARCH_PEOPLE_DETAIL");
        if (fragment instanceof SearchPeopleDetailFragment) {
            ((SearchPeopleDetailFragment) fragment).refreshAndFocus();
        }
    }

    public void refreshPreviewPage() {
        Fragment fragment = getFragmentManager().findFragmentByTag("FRAG_SEARCH_PEOPLE_PREVIEW");
        if (fragment instanceof PeopleSearchFragment) {
            ((PeopleSearchFragment) fragment).refreshAdView();
        }
    }
}
