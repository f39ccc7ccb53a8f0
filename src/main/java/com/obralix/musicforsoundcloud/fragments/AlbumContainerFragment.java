/*
 * Hosts the local-album page. On each resume it adds an AlbumPreviewFragment to its frag_album
 * layout when none tagged FRAG_ALBUM_PREVIEW exists, and the preview may later replace itself with
 * an AlbumDetailFragment tagged FRAG_ALBUM_DETAIL. The public methods look both children up by
 * these tags in the fragment manager and forward refresh, reload and title requests to whichever
 * exist, so callers never hold child references. The only thing handed down to the preview is the
 * toolbar TextView given to newInstance.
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

public class AlbumContainerFragment extends Fragment {
    private int pageNo;
    private TextView title;

    public AlbumContainerFragment() {
    }

    /**
     * The page number goes into the arguments Bundle, which Android keeps when it recreates the
     * fragment. The title view is only a plain field, so a recreated instance has it null and
     * passes null on to the preview.
     */
    public static AlbumContainerFragment newInstance(int pageNo, TextView title) {
        Bundle args = new Bundle();
        args.putInt("PAGE_NO", pageNo);
        AlbumContainerFragment ret = new AlbumContainerFragment();
        ret.setArguments(args);
        ret.title = title;
        return ret;
    }

    public void refreshDetail() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment fragDetail = fm.findFragmentByTag("FRAG_ALBUM_DETAIL");
            // instanceof is false for null, so a missing detail fragment is simply skipped.
            if (fragDetail instanceof AlbumDetailFragment) {
                ((AlbumDetailFragment) fragDetail).restoreFocusAndRefresh();
            }
        }
    }

    public void refreshPreview() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment fragPreview = fm.findFragmentByTag("FRAG_ALBUM_PREVIEW");
            if (fragPreview != null && fragPreview instanceof AlbumPreviewFragment) {
                ((AlbumPreviewFragment) fragPreview).refreshAds();
            }
        }
    }

    /**
     * Returns the album toolbar string while only the preview exists. Once the detail also exists,
     * the later check wins and the preview's selected title is returned instead. Returns null when
     * neither child is found or there is no fragment manager.
     */
    public String getTitle() {
        String strTitle = null;

        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment fragPreview = fm.findFragmentByTag("FRAG_ALBUM_PREVIEW");
            if (fragPreview != null && fragPreview instanceof AlbumPreviewFragment) {
                strTitle = getResources().getString(R.string.toolbar_local_album);
            }

            Fragment fragDetail = fm.findFragmentByTag("FRAG_ALBUM_DETAIL");
            if (fragDetail != null && fragDetail instanceof AlbumDetailFragment) {
                strTitle = ((AlbumPreviewFragment) fragPreview).getSelectedTitle();
            }
        }

        return strTitle;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_album, container, false);
    }

    public void reloadAll() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            Fragment fragPreview = fm.findFragmentByTag("FRAG_ALBUM_PREVIEW");
            if (fragPreview != null && fragPreview instanceof AlbumPreviewFragment) {
                ((AlbumPreviewFragment) fragPreview).reloadAlbums();
            }
            Fragment fragDetail = fm.findFragmentByTag("FRAG_ALBUM_DETAIL");
            if (fragDetail != null && fragDetail instanceof AlbumDetailFragment) {
                ((AlbumDetailFragment) fragDetail).requestReload();
            }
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
        if (fm != null) {
            FragmentTransaction ft = fm.beginTransaction();

            // onResume runs on every return to the page, so this tag check keeps a second preview
            // from being stacked in the container.
            if (fm.findFragmentByTag("FRAG_ALBUM_PREVIEW") == null) {
                Fragment previewFragment = AlbumPreviewFragment.newInstance(title);
                ft.add(R.id.fragment_album_container, previewFragment, "FRAG_ALBUM_PREVIEW");
                ft.commit();
            }
        }
    }
}
