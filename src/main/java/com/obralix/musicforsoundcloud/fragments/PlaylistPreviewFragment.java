/*
 * Shows the user's playlists in a list with Favorites first. When there are none, it shows an
 * empty-state image, text and ad area instead. onViewCreated wires the toolbar buttons and the
 * list, scroll and swipe listeners, then posts reloadPlaylists. That reads playlists from
 * MusicDatabase, picks a cover for each, lets AppUtils mix ad entries into the shared list and
 * notifies the adapter. Tapping a playlist or the Favorites button replaces the container with a
 * PlaylistDetailFragment tagged FRAG_DETAIL on the back stack, while the parent fragment calls
 * reload, refreshAds and refreshList.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.activities.SettingsActivity;
import com.obralix.musicforsoundcloud.adapters.PlaylistAdapter;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.Profile;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.util.ArrayList;
import java.util.List;

public class PlaylistPreviewFragment extends android.support.v4.app.Fragment {

    private PlaylistAdapter adapter;
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;

    private ImageView emptyImage;
    private TextView emptyText;

    private ImageButton editButton;
    private boolean editMode = false;
    /**
     * One-shot flag set after a new playlist is created; the next reload uses insertSwappedAds
     * instead of insertListAds and then clears it.
     */
    private boolean needsReorder = false;

    private ViewGroup adsContainer;

    /**
     * Backing list shared with the adapter, so it is changed in place and never reassigned after
     * onViewCreated. It holds Profile objects plus whatever entries AppUtils inserts, so a list
     * position is not a playlist index.
     */
    private List<Object> playlists;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_playlist_preview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run first because it assigns editButton, which reloadPlaylists uses.
        setupToolbar();

        // The list is created before the adapter so both refer to the same instance.
        playlists = new ArrayList<>();
        // These views are looked up through the activity rather than this fragment's own view, so
        // their ids must resolve in the activity's hierarchy.
        listView = (ListView) getActivity().findViewById(R.id.track_list_view_5);
        adapter = new PlaylistAdapter(getActivity(), listView, playlists);
        listView.setAdapter(adapter);

        emptyImage = (ImageView) getActivity().findViewById(R.id.imgView_no_playlist);
        emptyText = (TextView) getActivity().findViewById(R.id.textView_no_playlist);

        adsContainer = (ViewGroup) getActivity().findViewById(R.id.ll_ads_container_empty_11);

        // Posting to a Handler defers the database read and view updates on the main thread until
        // after onViewCreated returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                reloadPlaylists();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A tap does nothing unless AppUtils.isAdAt returns zero for that position; only
                // then is it opened as a playlist.
                if (AppUtils.isAdAt(playlists, position) != 0)
                    return;

                openPlaylist(position);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // Rows that scroll into view may not show the delete button yet, so visibility is
                // reapplied on every scroll event while editing.
                if (editMode)
                    setDeleteButtonsVisible(true);
            }
        });

        swipeRefresh = (SwipeRefreshLayout) getActivity().findViewById(R.id.list_swipe_refresh_layout_5);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe ends edit mode before reloading.
                editMode = false;
                reload();
            }
        });
    }

    /**
     * Entry point for the parent fragment; it posts the reload the same way onViewCreated does, so
     * it runs later on the main thread.
     */
    public void reload() {

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                reloadPlaylists();
            }
        });
    }

    // Loads all user playlists
    private void reloadPlaylists() {
        List<Profile> pl = MusicDatabase.getInstance(getActivity()).getPlaylists();
        // Favorites is moved first before covers are loaded and ad entries inserted, so it stays
        // at the top of the shown list.
        pl = moveFavoritesFirst(pl);
        loadArtwork(pl);

        if (pl.size() > 0) {
            // Playlists found
            playlists.clear();
            playlists.addAll(pl);
            if (needsReorder) {
                AppUtils.insertSwappedAds(playlists);
                needsReorder = false;
            }
            else {
                AppUtils.insertListAds(playlists);
            }
            // The edit button appears only when there are playlists to edit.
            editButton.setVisibility(View.VISIBLE);

            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
            adsContainer.setVisibility(View.GONE);
        }
        else {
            // No playlist found
            playlists.clear();
            editButton.setVisibility(View.GONE);

            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            adsContainer.setVisibility(View.VISIBLE);
        }

        // Runs after either branch so the adapter shows the refilled or cleared list, and stops
        // the spinner a swipe may have started.
        adapter.notifyDataSetChanged();
        swipeRefresh.setRefreshing(false);
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar_playlists);
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Settings button
        ImageButton button = (ImageButton) toolbar.findViewById(R.id.toolbar_playlist_settings);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivityForResult(intent, 50);
            }
        });

        // Favorites button
        button = (ImageButton) toolbar.findViewById(R.id.toolbar_playlist_favorite);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);

                // Creates a Favorites playlist if none exists, so the title passed on names a
                // playlist in the database.
                MusicDatabase database = MusicDatabase.getInstance(getActivity());
                if (database.getPlaylist("Favorites") == null)
                    database.createPlaylist("Favorites");

                PlaylistDetailFragment frag = new PlaylistDetailFragment();
                Bundle bundle = new Bundle();
                // Same argument key that openPlaylist uses, so the detail screen finds its
                // playlist by title either way.
                bundle.putString("SELECTED_PLAYLIST_TITLE", "Favorites");
                frag.setArguments(bundle);
                android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, frag, "FRAG_DETAIL");
                transaction.addToBackStack("FRAG_DETAIL");
                transaction.commit();
            }
        });

        // Add playlist button
        button = (ImageButton) toolbar.findViewById(R.id.toolbar_playlist_add);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);
                showAddPlaylistDialog();
            }
        });

        // Edit playlist button
        editButton = (ImageButton) toolbar.findViewById(R.id.toolbar_playlist_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.startAnimation(HomeConfig.fadeAnimation);
                toggleEditMode();
            }
        });
    }

    private void showAddPlaylistDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.add_new_playlist_title);

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.add_new_playlist_hint);
        input.setSingleLine();
        input.setPadding(50, 20, 20, 20);
        input.requestFocus();

        final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open for the input; both buttons and the dismiss listener hide
        // it again.
        inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        builder.setView(input);

        builder.setPositiveButton(R.string.msg_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = input.getText().toString();

                // Only a zero-length title is rejected, so a title of spaces passes. The duplicate
                // check is case-sensitive and runs against the loaded list, so Rock and rock can
                // both exist.
                if (title.isEmpty()) {
                    Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else if (playlistExists(title)) {
                    Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                else {
                    MusicDatabase.getInstance(getActivity()).createPlaylist(title);
                    Toast.makeText(getActivity(), R.string.msg_playlist_create_ok, Toast.LENGTH_SHORT).show();
                    // Set before the synchronous reload so this reload uses the swapped ad layout.
                    needsReorder = true;
                    reloadPlaylists();
                }

                inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppUtils.toggleKeyboard(getActivity(), false);
            }
        });

        builder.show();
    }

    private void toggleEditMode() {
        editMode = !editMode;
        setDeleteButtonsVisible(editMode);
    }

    /**
     * Builds a new list with the first Favorites entry in front and the rest in their original
     * order, for example Rock, Favorites, Jazz becomes Favorites, Rock, Jazz. Without a Favorites
     * entry the input list itself is returned; an empty input gives a new empty list.
     */
    private List<Profile> moveFavoritesFirst(List<Profile> pl) {
        List<Profile> result = new ArrayList<>();

        if (pl.size() > 0) {
            int count = 0;
            int pos = -1;
            while (count < pl.size()) {
                if (pl.get(count).getName().equals("Favorites")) {
                    pos = count;
                    break;
                }
                count++;
            }

            if (pos != -1) {
                result.add(pl.get(pos));

                for (int i = 0; i < pl.size(); i++) {
                    if (i != pos) {
                        result.add(pl.get(i));
                    }
                }

                return result;
            }

            return pl;
        }
        else
            return result;
    }

    private void openPlaylist(int pos) {
        PlaylistDetailFragment frag = new PlaylistDetailFragment();
        Bundle bundle = new Bundle();
        // pos is a position in playlists; the click listener has already excluded ad positions
        // before calling here, so the entry is cast to Profile.
        bundle.putString("SELECTED_PLAYLIST_TITLE", ((Profile) playlists.get(pos)).getName());
        frag.setArguments(bundle);

        android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, frag, "FRAG_DETAIL");
        transaction.addToBackStack("FRAG_DETAIL");
        transaction.commit();
    }

    private void setDeleteButtonsVisible(boolean visible) {
        // getChildAt indexes only the rows currently laid out, so it returns null past them and
        // those indexes are skipped; the scroll listener covers rows that appear later.
        for (int i = 0; i < listView.getCount(); i++) {
            View view = listView.getChildAt(i);
            if (view == null)
                continue;

            ImageButton button = (ImageButton) view.findViewById(R.id.button_delete_playlist);
            if (button == null)
                continue;

            if (visible) {
                button.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE keeps the row layout unchanged when leaving edit
                // mode.
                button.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Entries in playlists that are not Profile make the cast throw and are skipped.
     */
    private boolean playlistExists(String title) {
        boolean exists = false;

        for (int i = 0; i < playlists.size(); i++) {
            Profile pl;
            try {
                pl = (Profile) playlists.get(i);
            }
            catch (Exception e) {
                continue;
            }

            if (title.equals(pl.getName())) {
                exists = true;
                break;
            }
        }

        return exists;
    }

    // Load first artwork for each playlist to be shown on playlist cover
    private void loadArtwork(List<Profile> pl) {
        List<LocalTrack> tracks;

        // Only the first track that has either artwork or a file path decides the cover: artwork
        // goes to the avatar, otherwise the path is stored as bio. For tracks (nothing), (path P),
        // (artwork A), bio becomes P and A is never used.
        for (int i = 0; i < pl.size(); i++) {
            Profile p = pl.get(i);
            // One database query per playlist, run on the calling thread.
            tracks = MusicDatabase.getInstance(getActivity()).getPlaylistTracks(p.getName());

            for (LocalTrack t : tracks) {
                if (t.getArtwork() != null) {
                    p.setAvatar(t.getArtwork());
                    break;
                }
                else if (t.getFilePath() != null) {
                    p.setBio(t.getFilePath());
                    break;
                }
            }
        }
    }

    public void refreshAds() {
        // Puts a native ad into the empty-state container, which is visible only when there are no
        // playlists.
        AppUtils.attachNativeAd(adsContainer);
        adapter.notifyDataSetChanged();
    }

    /**
     * Redraws from the current list without querying the database; reload is the call that picks
     * up database changes.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }
}
