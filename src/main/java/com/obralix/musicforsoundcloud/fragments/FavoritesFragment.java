/*
 * Hosts the playlist tab and decides which child screen fills fragment_container. By default that
 * is a PlaylistPreviewFragment; if requestDetailView was called beforehand, it is a
 * PlaylistDetailFragment pushed onto the back stack. Children are found by the tags FRAG_PREVIEW
 * and FRAG_DETAIL in the fragment manager this fragment belongs to, and the notify, refresh and
 * reload methods forward to whichever child exists. Two static flags let other code ask for a
 * detail view or a data reload before this fragment starts; each is cleared once acted on, and
 * being static they are shared by every instance.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obralix.musicforsoundcloud.R;

public class FavoritesFragment extends android.support.v4.app.Fragment {

    // When set, the next resume shows the playlist detail instead of the preview
    private static boolean showDetailNext = false;
    /**
     * Set by requestRefresh and consumed by whichever of onStart or onResume sees it first, which
     * calls reloadChildren once.
     */
    private static boolean refreshPending = false;

    /**
     * Page number handed over through newInstance and restored from the arguments in onCreate.
     */
    private int pageNo;

    public static void requestDetailView() { showDetailNext = true; }
    public static void requestRefresh() { refreshPending = true; }

    /**
     * The page number travels in the argument bundle under PAGE_NO so the framework can restore it
     * when it recreates the fragment.
     */
    public static FavoritesFragment newInstance(int pageNo) {
        Bundle arguments = new Bundle();
        arguments.putInt("PAGE_NO", pageNo);

        FavoritesFragment fragment = new FavoritesFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Redraws each child from data it already holds, without a reload; a child that is absent or
     * of another type is skipped.
     */
    public void notifyChildrenChanged() {
        android.support.v4.app.FragmentManager mgr = getFragmentManager();

        android.support.v4.app.Fragment f = mgr.findFragmentByTag("FRAG_PREVIEW");
        if (f != null && f instanceof PlaylistPreviewFragment) {
            ((PlaylistPreviewFragment) f).refreshList();
        }

        f = mgr.findFragmentByTag("FRAG_DETAIL");
        if (f != null && f instanceof PlaylistDetailFragment) {
            ((PlaylistDetailFragment) f).refreshAdapter();
        }
    }

    /**
     * Asks each child that is present to refresh its ads.
     */
    public void refreshChildrenData() {
        android.support.v4.app.FragmentManager mgr = getFragmentManager();

        android.support.v4.app.Fragment f = mgr.findFragmentByTag("FRAG_PREVIEW");
        if (f != null && f instanceof PlaylistPreviewFragment) {
            ((PlaylistPreviewFragment) f).refreshAds();
        }

        f = mgr.findFragmentByTag("FRAG_DETAIL");
        if (f != null && f instanceof PlaylistDetailFragment) {
            ((PlaylistDetailFragment) f).resetAdsAndRefresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_playlist, container, false);
    }

    // Reload playlists from database
    public void reloadChildren() {
        android.support.v4.app.FragmentManager manager = getFragmentManager();

        android.support.v4.app.Fragment f = manager.findFragmentByTag("FRAG_PREVIEW");
        if (f != null && f instanceof PlaylistPreviewFragment) {
            ((PlaylistPreviewFragment) f).reload();
        }

        f = manager.findFragmentByTag("FRAG_DETAIL");
        if (f != null && f instanceof PlaylistDetailFragment) {
            ((PlaylistDetailFragment) f).reloadSongsLater();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageNo = getArguments().getInt("PAGE_NO");
    }

    @Override
    public void onStart() {
        super.onStart();

        // The preview is added only when none is registered yet, so a restart does not stack a
        // second preview on top of the first.
        if (!showDetailNext) {
            android.support.v4.app.FragmentManager manager = getFragmentManager();
            android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction();

            android.support.v4.app.Fragment f = manager.findFragmentByTag("FRAG_PREVIEW");
            if (f == null) {
                f = new PlaylistPreviewFragment();
                transaction.add(R.id.fragment_container, f, "FRAG_PREVIEW");
                transaction.commit();
            }
        }
        else {
            // The flag is cleared first so one request shows the detail view only once. An
            // existing detail fragment is reused; otherwise a new one is created without
            // arguments.
            showDetailNext = false;
            android.support.v4.app.FragmentManager manager = getFragmentManager();

            android.support.v4.app.Fragment f = manager.findFragmentByTag("FRAG_DETAIL");
            if (f == null) { f = new PlaylistDetailFragment(); }

            android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.fragment_container, f, "FRAG_DETAIL");
            // Putting the detail screen on the back stack lets Back return to the preview.
            transaction.addToBackStack("FRAG_DETAIL");
            transaction.commit();

            // Asks the detail screen to reload its songs, whether it was reused or newly created.
            if (f instanceof PlaylistDetailFragment) {
                ((PlaylistDetailFragment) f).reloadSongsLater();
            }
        }

        // Clearing the flag right after the reload keeps onResume from reloading a second time.
        if (refreshPending) {
            reloadChildren();
            refreshPending = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Handles a refresh requested while the fragment was started but not yet resumed.
        if (refreshPending) {
            reloadChildren();
            refreshPending = false;
        }
    }
}
