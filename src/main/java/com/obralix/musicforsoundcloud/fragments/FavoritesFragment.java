package com.obralix.musicforsoundcloud.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obralix.musicforsoundcloud.R;

public class FavoritesFragment extends android.support.v4.app.j {

    // When set, the next resume shows the playlist detail instead of the preview
    private static boolean showDetailNext = false;
    /**
     * Static, so a request made before this fragment is resumed is still honoured. It is cleared
     * right after reloadChildren runs, so each request reloads once.
     */
    private static boolean refreshPending = false;

    private int pageNo;

    public static void requestDetailView() { showDetailNext = true; }
    public static void requestRefresh() { refreshPending = true; }

    public static FavoritesFragment newInstance(int pageNo) {
        Bundle arguments = new Bundle();
        arguments.putInt("PAGE_NO", pageNo);

        FavoritesFragment fragment = new FavoritesFragment();
        fragment.g(arguments);
        return fragment;
    }

    public void notifyChildrenChanged() {
        android.support.v4.app.o mgr = k();

        android.support.v4.app.j f = mgr.a("FRAG_PREVIEW");
        // Either tag may be absent, for example before the detail view is first opened. The
        // instanceof check also rules out null.
        if (f != null && f instanceof PlaylistPreviewFragment) {
            ((PlaylistPreviewFragment) f).refreshList();
        }

        f = mgr.a("FRAG_DETAIL");
        if (f != null && f instanceof PlaylistDetailFragment) {
            ((PlaylistDetailFragment) f).refreshList();
        }
    }

    public void refreshChildrenData() {
        android.support.v4.app.o mgr = k();

        android.support.v4.app.j f = mgr.a("FRAG_PREVIEW");
        if (f != null && f instanceof PlaylistPreviewFragment) {
            ((PlaylistPreviewFragment) f).refreshAds();
        }

        f = mgr.a("FRAG_DETAIL");
        if (f != null && f instanceof PlaylistDetailFragment) {
            ((PlaylistDetailFragment) f).refreshAds();
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_playlist, container, false);
    }

    // Reload playlists from database
    public void reloadChildren() {
        android.support.v4.app.o manager = k();

        android.support.v4.app.j f = manager.a("FRAG_PREVIEW");
        if (f != null && f instanceof PlaylistPreviewFragment) {
            ((PlaylistPreviewFragment) f).reload();
        }

        f = manager.a("FRAG_DETAIL");
        if (f != null && f instanceof PlaylistDetailFragment) {
            ((PlaylistDetailFragment) f).reloadSongsLater();
        }
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        pageNo = g().getInt("PAGE_NO");
    }

    @Override
    public void c() {
        super.c();

        // The preview is added only when no fragment tagged FRAG_PREVIEW exists, so repeated
        // resumes never stack a second preview.
        if (!showDetailNext) {
            android.support.v4.app.o manager = k();
            android.support.v4.app.r transaction = manager.a();

            android.support.v4.app.j f = manager.a("FRAG_PREVIEW");
            if (f == null) {
                f = new PlaylistPreviewFragment();
                transaction.a(R.id.fragment_container, f, "FRAG_PREVIEW");
                transaction.a();
            }
        }
        else {
            // Cleared before switching, so one requestDetailView call opens the detail view only
            // once.
            showDetailNext = false;
            android.support.v4.app.o manager = k();

            android.support.v4.app.j f = manager.a("FRAG_DETAIL");
            // An existing FRAG_DETAIL fragment is reused, so its title argument is kept; a new one
            // gets no arguments.
            if (f == null) { f = new PlaylistDetailFragment(); }

            android.support.v4.app.r transaction = manager.a();
            transaction.b(R.id.fragment_container, f, "FRAG_DETAIL");
            // Pushed onto the back stack so that going back returns to the preview.
            transaction.a("FRAG_DETAIL");
            transaction.a();

            if (f instanceof PlaylistDetailFragment) {
                ((PlaylistDetailFragment) f).reloadSongsLater();
            }
        }

        // The same check is repeated below; whichever method runs first reloads and clears the
        // flag.
        if (refreshPending) {
            reloadChildren();
            refreshPending = false;
        }
    }

    @Override
    public void q() {
        super.q();

        if (refreshPending) {
            reloadChildren();
            refreshPending = false;
        }
    }
}
