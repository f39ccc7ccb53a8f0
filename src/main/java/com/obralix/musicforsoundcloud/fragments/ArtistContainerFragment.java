/*
 * Hosts the local-artist page. Each resume adds an ArtistFragment tagged FRAG_ARTIST_PREVIEW to
 * frag_artist's container when none exists, and an ArtistDetailFragment tagged FRAG_ARTIST_DETAIL
 * may later sit there. Its public methods find these children by tag and forward ad refresh, list
 * refresh, reload and title requests to them. The toolbar TextView from newInstance is passed down
 * to the preview it creates.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.R;

/**
 * Artist counterpart of AlbumContainerFragment; these methods call getFragmentManager() without a null check, so it
 * must return non-null here.
 */
public class ArtistContainerFragment extends Fragment {
    private int pageNo;
    private TextView titleView;

    public ArtistContainerFragment() {
    }

    /**
     * The page number survives fragment recreation inside the arguments. titleView is a plain
     * field, so it is null in an instance Android recreates.
     */
    public static ArtistContainerFragment newInstance(int pageNo, TextView title) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        ArtistContainerFragment ret = new ArtistContainerFragment();
        ret.setArguments(args);
        ret.titleView = title;
        return ret;
    }

    public void refreshDetail() {
        FragmentManager fm = getFragmentManager();
        Fragment fragDetail = fm.findFragmentByTag("FRAG_ARTIST_DETAIL");
        if (fragDetail instanceof ArtistDetailFragment) {
            ((ArtistDetailFragment) fragDetail).refreshList();
        }
    }

    public void refreshPreview() {
        Fragment fragPreview = getFragmentManager().findFragmentByTag("FRAG_ARTIST_PREVIEW");
        if (fragPreview != null && fragPreview instanceof ArtistFragment) {
            ((ArtistFragment) fragPreview).refreshAds();
        }
    }

    /**
     * Starts with the artist toolbar string when the preview exists, and replaces it with the
     * preview's selected artist once a detail exists. Returns null when neither child is found.
     */
    public String getTitle() {
        String strTitle = null;

        FragmentManager fm = getFragmentManager();
        Fragment fragPreview = fm.findFragmentByTag("FRAG_ARTIST_PREVIEW");
        if (fragPreview != null && fragPreview instanceof ArtistFragment) {
            strTitle = getResources().getString(R.string.toolbar_local_artist);
        }

        Fragment fragDetail = fm.findFragmentByTag("FRAG_ARTIST_DETAIL");
        if (fragDetail != null && fragDetail instanceof ArtistDetailFragment) {
            strTitle = ((ArtistFragment) fragPreview).getSelectedArtist();
        }

        return strTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_artist, container, false);
    }

    /**
     * Reloads both children when present. The detail's reloadSongs defers its actual load to a
     * posted message, so the list is not refilled before this returns.
     */
    public void reloadAll() {
        FragmentManager fm = getFragmentManager();
        Fragment fragPreview = fm.findFragmentByTag("FRAG_ARTIST_PREVIEW");
        if (fragPreview != null && fragPreview instanceof ArtistFragment) {
            ((ArtistFragment) fragPreview).reloadArtists();
        }
        Fragment fragDetail = fm.findFragmentByTag("FRAG_ARTIST_DETAIL");
        if (fragDetail != null && fragDetail instanceof ArtistDetailFragment) {
            ((ArtistDetailFragment) fragDetail).reloadSongs();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        pageNo = bundle.getInt("PAGE_NO");
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentManager fm = getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();

        // The tag check stops repeated resumes from adding a second preview.
        if (fm.findFragmentByTag("FRAG_ARTIST_PREVIEW") == null) {
            Fragment previewFragment = ArtistFragment.newInstance(titleView);
            ft.add(R.id.fragment_artist_container, previewFragment, "FRAG_ARTIST_PREVIEW");
            ft.commit();
        }
    }
}
