/*
 * Lists the tracks of one playlist, named by the SELECTED_PLAYLIST_TITLE argument. The tracks are
 * read from MusicDatabase into a list where AppUtils.insertListAds mixes ad entries among the
 * LocalTrack objects. onViewCreated wires the toolbar, adapter, click, scroll and pull-to-refresh
 * handlers and posts the first loadSongs; later reloads go through reloadSongsLater. A click on a
 * row that is not an ad goes to playSong, which reopens the player for the track already playing
 * from this playlist or starts playback otherwise. The toolbar also toggles an edit mode with
 * per-row delete buttons, opens a menu to shuffle or copy the playlist, and leaves by popping the
 * FRAG_DETAIL back stack entry.
 */
package com.obralix.musicforsoundcloud.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.activities.PlayerActivity;
import com.obralix.musicforsoundcloud.activities.PlaylistAddSongActivity;
import com.obralix.musicforsoundcloud.adapters.PlaylistSongsAdapter;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.Profile;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlaylistDetailFragment extends Fragment {
    private ListView listView;
    private PlaylistSongsAdapter adapter;
    /**
     * Mixed list of LocalTrack objects and ad entries, shared with the adapter; code reading it
     * checks isAdAt or the type before casting to LocalTrack.
     */
    private List<Object> songs;
    private SwipeRefreshLayout refreshLayout;
    private String playlistTitle;
    /**
     * True while the per-row delete buttons are shown. The scroll listener reapplies it and
     * pull-to-refresh clears it.
     */
    private boolean editMode = false;

    private ImageButton editButton;
    private ImageView emptyImage;
    private TextView emptyText;

    private ViewGroup emptyAdsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_playlist_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root view must be focusable and focused to receive key events, which is how the back
        // key reaches the listener below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener( new android.view.View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    // Pops back to and including the entry named FRAG_DETAIL, removing it and
                    // every entry added after it.
                    getFragmentManager().popBackStack("FRAG_DETAIL", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    return true;
                }
                return false;
            }
        } );


        Bundle arguments = getArguments();
        if (arguments != null) {
            playlistTitle = arguments.getString("SELECTED_PLAYLIST_TITLE");
        }


        setupToolbar();

        songs = new ArrayList<>();

        // Views are found through the activity, so these ids must resolve in its tree once this
        // fragment's view is attached.
        listView = (ListView) this.getActivity().findViewById(R.id.track_list_view_6);

        adapter = new PlaylistSongsAdapter(this.getActivity(), listView, songs, playlistTitle);
        listView.setAdapter(adapter);

        emptyImage = (ImageView) this.getActivity().findViewById(R.id.imgView_pl_detail_no_song);
        emptyText = (TextView) this.getActivity().findViewById(R.id.textView_pl_detail_no_song);
        emptyAdsContainer = (ViewGroup)this.getActivity().findViewById(R.id.ll_ads_container_empty_12);

        // Load tracks
        Handler handler = new Handler();
        // Posting delays loadSongs until onViewCreated returns, so refreshLayout, assigned further
        // down, is set by the time loadSongs calls setRefreshing.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ad rows are skipped. Positions index the mixed list, so playSong gets a position
                // into songs, not into the track-only list.
                if(AppUtils.isAdAt(songs, position) == 0) {
                    playSong(position);
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // setDeleteButtonsVisible only reaches rows that are on screen, so rows bound
                // during scrolling get their delete buttons reapplied here.
                if (editMode)
                    setDeleteButtonsVisible(true);
            }
        });

        refreshLayout = (SwipeRefreshLayout) this.getActivity().findViewById(R.id.list_swipe_refresh_layout_6);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Leaving edit mode before the reload stops the scroll listener from showing
                // delete buttons again.
                editMode = false;
                reloadSongsLater();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the screen returns, the ad in the empty-state container is attached again and
        // the rows are redrawn.
        resetAdsAndRefresh();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) this.getActivity().findViewById(R.id.toolbar_pl_detail);
        android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity) this.getActivity();
        activity.setSupportActionBar(toolbar);
        // The toolbar's own title TextView shows the playlist name, so the action bar title is
        // turned off.
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title = (TextView) toolbar.findViewById(R.id.toolbar_pl_detail_title);
        title.setText(playlistTitle);

        ImageButton addButton = (ImageButton) toolbar.findViewById(R.id.toolbar_pl_detail_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                Intent intent = new Intent(getActivity(), PlaylistAddSongActivity.class);
                // The add screen receives the playlist title under the same key this fragment
                // reads from its arguments.
                intent.putExtra("SELECTED_PLAYLIST_TITLE", playlistTitle);
                startActivity(intent);
            }
        });

        editButton = (ImageButton) toolbar.findViewById(R.id.toolbar_pl_detail_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                toggleEditMode();
            }
        });

        ImageButton moreButton = (ImageButton) toolbar.findViewById(R.id.toolbar_pl_detail_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                showMoreMenu(v);
            }
        });

        ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.toolbar_pl_detail_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                getFragmentManager().popBackStack("FRAG_DETAIL", FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });
    }

    private void loadSongs() {
        MusicDatabase db = MusicDatabase.getInstance(this.getActivity());
        List<LocalTrack> tracks = db.getPlaylistTracks(playlistTitle);
        // Non-empty playlist: downloaded tracks are marked, the list contents are replaced, ads
        // are added, the edit button is shown and the empty-state views are hidden. Empty
        // playlist: the list is cleared, the edit button is hidden and the empty-state image, text
        // and ad container are shown instead.
        if (tracks.size() > 0) {
            markDownloaded(tracks);
            songs.clear();
            songs.addAll(tracks);
            AppUtils.insertListAds(songs);

            refreshAdapter();

            editButton.setVisibility(View.VISIBLE);

            emptyImage.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);

            emptyAdsContainer.setVisibility(View.GONE);
        } else {
            songs.clear();

            refreshAdapter();

            editButton.setVisibility(View.GONE);

            emptyImage.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.VISIBLE);

            emptyAdsContainer.setVisibility(View.VISIBLE);
        }
        // Ends the pull-to-refresh spinner in both branches.
        refreshLayout.setRefreshing(false);
    }

    public void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    /**
     * attachNativeAd fills emptyAdsContainer; whether the container is visible depends on the last
     * result of loadSongs.
     */
    public void resetAdsAndRefresh() {
        AppUtils.attachNativeAd(emptyAdsContainer);

        adapter.notifyDataSetChanged();
    }

    /**
     * Posts loadSongs to the main thread's queue, so it runs after the current callback, such as
     * onRefresh, has returned.
     */
    public void reloadSongsLater() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadSongs();
            }
        });
    }

    private void toggleEditMode() {
        editMode = !editMode;
        setDeleteButtonsVisible(editMode);
    }

    private void shuffleAll() {
        // A null or empty list leaves playback unchanged.
        if (songs == null || songs.size() <= 0) {
            return;
        }
        int key = -1;
        LocalTrack track = null;
        // Keeps drawing random positions until one holds a LocalTrack. An ad entry fails the cast;
        // the exception is ignored and track stays null, so another position is drawn.
        do {
            try {
                Random rand = new Random();
                key = rand.nextInt(songs.size());

                track = (LocalTrack) songs.get(key);
            }
            catch (Exception e) {
            }
        } while(track == null);
        // Stores 4 under AppDataStore key 4, the value playSong checks before reusing the open
        // player. Playback then starts from the drawn track within this playlist.
        AppDataStore.getInstance().put(4, 4);
        ((MainActivity) getActivity()).playTracksFromStart(track, playlistTitle, 4, -1);
    }

    private void showSaveAsDialog() {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_save_as_playlist);

        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Prefilled name: for a playlist named Rock, the field starts as "Copy of Rock".
        input.setText("Copy of " + playlistTitle);
        input.setSingleLine();
        input.setPadding(50, 20, 20, 20);
        input.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Forces the soft keyboard open for the input; each button and the dismiss listener close
        // it again.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
        builder.setView(input);

        builder
                .setPositiveButton(R.string.msg_save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String playlistName = input.getText().toString();
                        // An empty name, or a name any playlist already uses, is rejected with a
                        // centred toast. Otherwise the tracks are copied under the new name and
                        // this screen is closed.
                        if (playlistName.isEmpty()) {
                            Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        } else if (!playlistExists(playlistName)) {
                            MusicDatabase.getInstance(getActivity()).copyPlaylistTracks(playlistTitle, playlistName);
                            Toast.makeText(getActivity(), R.string.msg_playlist_copy_ok, Toast.LENGTH_SHORT).show();
                            getFragmentManager().popBackStack("FRAG_DETAIL", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } else {
                            Toast toast = Toast.makeText(getActivity(), R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                })
                .setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                        dialog.cancel();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs on every dismissal, including back presses and taps outside the
                        // dialog, which the button handlers do not cover.
                        AppUtils.toggleKeyboard(getActivity(), false);
                    }
                });

        builder.show();
    }

    private void playSong(int index) {
        MainActivity mainActivity = (MainActivity) getActivity();

        LocalTrack playingTrack = (LocalTrack) songs.get(index);

        // The session under key 7 describes what is playing now.
        SessionInfo sessionInfo = (SessionInfo) AppDataStore.getInstance().get(7);
        // The player is reused only when key 4 holds 4 and the clicked track's title, author and
        // permalink, plus this playlist's title, equal the session's getAccessToken, getUserName,
        // getAvatarUrl and getEmail values in that order. Any mismatch restarts playback from the
        // clicked track.
        if ((Integer) AppDataStore.getInstance().get(4) == 4 &&
                playingTrack.getTitle().equals(sessionInfo.getAccessToken()) &&
                playingTrack.getAuthor().equals(sessionInfo.getUserName()) &&
                playingTrack.getPermalinkUrl().equals(sessionInfo.getAvatarUrl()) &&
                playlistTitle.equals(sessionInfo.getEmail())) {
            Intent intent = new Intent(mainActivity, PlayerActivity.class);
            startActivity(intent);
            AppUtils.toggleKeyboard(mainActivity, false);// close keyboard if any
        }
        else {
            AppDataStore.getInstance().put(4, 4);
            mainActivity.playTracks(playingTrack, playlistTitle, 4, -1);
        }
    }

    private void showMoreMenu(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.ctm_playlist_more, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Ids not handled here return false, so the click counts as not consumed.
                boolean ok = true;
                switch (menuItem.getItemId()) {
                    case R.id.menu_shuffle_all:
                        shuffleAll();
                        break;
                    case R.id.menu_save_as:
                        showSaveAsDialog();
                        break;
                    default:
                        ok = false;
                        break;
                }

                return ok;
            }
        });

        try {
            // Reads the PopupMenu's private mPopup field by reflection to force menu icons to
            // show. If the field is missing or is not a MenuPopupHelper, the exception is ignored
            // and the menu shows as it is.
            Field field = popup.getClass().getDeclaredField("mPopup");
            field.setAccessible(true);
            MenuPopupHelper helper = (MenuPopupHelper) field.get(popup);
            helper.setForceShowIcon(true);
        } catch (Exception e) {
        }

        popup.show();
    }

    /**
     * Marks a track downloaded when its title equals any title in the list stored under key 3. Matching
     * is by title only, so tracks sharing a title are all marked. A missing or unreadable list
     * leaves every track untouched.
     */
    private void markDownloaded(List<LocalTrack> tracks) {
        List<LocalTrack> downloaded = null;
        try {
            downloaded = (List<LocalTrack>) AppDataStore.getInstance().get(3);
        } catch (Exception e) {
            downloaded = null;
        }
        if (downloaded != null) {
            for (int i = 0; i < tracks.size(); i++) {
                LocalTrack track = tracks.get(i);
                for (int j = 0; j < downloaded.size(); j++) {
                    if (track.getTitle().equals(downloaded.get(j).getTitle())) {
                        track.setDownloaded(true);
                        break;
                    }
                }
            }
        }
    }

    private void setDeleteButtonsVisible(boolean visible) {
        // getChildAt only returns rows currently on screen, so indexes past them give null and are
        // skipped. Rows that come into view later are handled by the scroll listener.
        for (int i = 0; i < listView.getCount(); i++) {
            View item = listView.getChildAt(i);
            if (item != null) {
                ImageButton deleteButton = (ImageButton) item.findViewById(R.id.button_delete_5);
                if (deleteButton != null) {
                    if (visible) {
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                    else {
                        // INVISIBLE rather than GONE keeps the button's space, so rows keep the
                        // same layout in both modes.
                        deleteButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Check playlist is exists or not
     * @param newPlaylistName: new playlist name
     * @return true|false
     */
    private boolean playlistExists(String newPlaylistName) {
        // Names are compared with String.equals, so "Rock" and "rock" count as different names.
        boolean exists = false;
        MusicDatabase db = MusicDatabase.getInstance(getActivity());
        List<Profile> playlists = db.getPlaylists();
        for (int i = 0; i < playlists.size(); i++) {
            Profile playlist = playlists.get(i);
            if (newPlaylistName.equals(playlist.getName())) {
                exists = true;
                break;
            }
        }
        return exists;
    }
}
