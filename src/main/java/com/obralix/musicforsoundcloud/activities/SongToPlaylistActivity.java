/*
 * Lets the user add one track, passed in through the launching Intent, to any number of existing
 * or newly created playlists. onCreate reads the track and its optional artwork bytes, wires the
 * list, dialog button and swipe-to-refresh, then posts the first reloadPlaylists. reloadPlaylists
 * pulls playlists from MusicDatabase, moves "Favorites" to the front, attaches cover art, and
 * resets the checked array that runs parallel to the shared playlists list. Item taps flip entries
 * in checked and in the adapter, and the save button maps the set flags back to playlists and
 * inserts the track into each. Leaving by back asks FavoritesFragment to refresh and MainActivity
 * to skip its next refresh.
 */
package com.obralix.musicforsoundcloud.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.adapters.PlaylistPickerAdapter;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.fragments.FavoritesFragment;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.Profile;
import com.obralix.musicforsoundcloud.util.HomeConfig;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class SongToPlaylistActivity extends AppCompatActivity {

    private SwipeRefreshLayout swipeRefresh;
    private LocalTrack selectedSong;
    private ImageButton saveButton;

    private PlaylistPickerAdapter adapter;
    /**
     * Backing list shared with the adapter. It is cleared and refilled in place, so the adapter
     * keeps seeing this same instance.
     */
    private List<Profile> playlists;
    /**
     * One flag per position in playlists. Each reload replaces it with an all-false array, and
     * getCheckedPlaylists reads it by index.
     */
    private boolean[] checked;

    private ImageView noPlaylistImage;
    private TextView noPlaylistText;

    /**
     * Returns a list with the first playlist named exactly "Favorites" at the front and the rest
     * in their original order, e.g. [A, Favorites, B] becomes [Favorites, A, B]. With no match the
     * input list itself is returned, not a copy. An empty input yields a new empty list.
     */
    private List<Profile> moveFavoritesFirst(List<Profile> models) {
        List<Profile> newPlaylists = new ArrayList<>();
        if (models.size() > 0) {
            int idx = -1;
            for (int i = 0; i < models.size(); i++) {
                if (models.get(i).getName().equals("Favorites")) {
                    idx = i;
                    break;
                }
            }
            if (idx == -1) {
                newPlaylists = models;
            } else {
                newPlaylists.add(models.get(idx));
                for (int i = 0; i < models.size(); i++) {
                    if (i != idx) {
                        newPlaylists.add(models.get(i));
                    }
                }
            }
        }
        return newPlaylists;
    }

    /**
     * Exact, case-sensitive match against the playlists loaded by the last reload, not against the
     * database.
     */
    private boolean playlistExists(String name) {
        boolean exists = false;
        for (int i = 0; i < playlists.size(); i++) {
            if (name.equals(playlists.get(i).getName())) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * For each playlist, scans its stored tracks in the order the database returns them and stops
     * at the first track that gives a cover. A bitmap becomes the avatar; failing that, a non-null
     * file path is put into the bio field. Playlists whose tracks have neither keep their
     * defaults. It runs one query per playlist on the calling thread.
     */
    private void loadArtwork(List<Profile> playlists) {
        for (int i = 0; i < playlists.size(); i++) {

            Profile profile = playlists.get(i);
            List<LocalTrack> tracks = MusicDatabase.getInstance(this).getPlaylistTracks(profile.getName());
            for (LocalTrack localTrack : tracks) {
                Bitmap art = localTrack.getArtwork();
                if (art != null) {
                    profile.setAvatar(art);
                    break;
                } else {
                    String remoteUrl = localTrack.getFilePath();
                    if (remoteUrl != null) {
                        profile.setBio(remoteUrl);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Posts the reload to the main looper instead of running it inside the swipe callback.
     * reloadPlaylists is the one that stops the spinner.
     */
    private void scheduleReload() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                reloadPlaylists();
            }
        });
    }

    /**
     * Assigns saveButton, which reloadPlaylists later shows or hides, so this must run before the
     * first reload. onCreate calls it first.
     */
    private void setupToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_song_to_pl);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageButton backBtn = (ImageButton) mToolbar.findViewById(R.id.toolbar_song_to_pl_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit steps as onBackPressed.
                v.startAnimation(HomeConfig.fadeAnimation);
                FavoritesFragment.requestRefresh();
                MainActivity.setSkipNextRefresh();
                SongToPlaylistActivity.this.finish();
            }
        });

        saveButton = (ImageButton) mToolbar.findViewById(R.id.toolbar_song_to_pl_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);

                // Only the track from the Intent is added. It is wrapped in a one-element list to
                // reuse the bulk insert, which is called once per checked playlist.
                List<Profile> plToAdd = getCheckedPlaylists();
                if (plToAdd.size() > 0) {
                    List<LocalTrack> plTracks = new ArrayList<>();
                    plTracks.add(selectedSong);
                    for (int i = 0; i < plToAdd.size(); i++) {
                        MusicDatabase.getInstance(SongToPlaylistActivity.this).insertPlaylistTracks(plTracks,
                                plToAdd.get(i).getName());
                    }
                    Toast.makeText(SongToPlaylistActivity.this, R.string.msg_add_song_to_playlist_ok, Toast.LENGTH_SHORT).show();

                    // Unlike the back paths, saving does not call MainActivity.setSkipNextRefresh.
                    FavoritesFragment.requestRefresh();
                    SongToPlaylistActivity.this.finish();
                } else {
                    // Nothing checked: a centred toast is shown and the screen stays open.
                    Toast toast = Toast.makeText(SongToPlaylistActivity.this, R.string.msg_add_at_least_one_playlist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
    }

    /**
     * Maps set flags back to playlists by position, so both must come from the same reload. For
     * example, checked = [true, false, true] yields playlists 0 and 2.
     */
    private List<Profile> getCheckedPlaylists() {
        List<Profile> ret = new ArrayList<>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                ret.add(playlists.get(i));
            }
        }
        return ret;
    }

    /**
     * Builds the reordered, decorated list before touching the shared list, then swaps the
     * contents in place. checked is sized from the raw result, which has the same length as the
     * reordered list.
     */
    private void reloadPlaylists() {
        List<Profile> temp = MusicDatabase.getInstance(this).getPlaylists();
        List<Profile> playlistList = moveFavoritesFirst(temp);
        loadArtwork(playlistList);
        checked = new boolean[temp.size()];
        // When there are no playlists, the save button is hidden and the empty-state image and
        // text are shown instead.
        if (playlistList.size() > 0) {
            playlists.clear();
            playlists.addAll(playlistList);
            saveButton.setVisibility(View.VISIBLE);

            noPlaylistImage.setVisibility(View.GONE);
            noPlaylistText.setVisibility(View.GONE);
        } else {
            playlists.clear();
            saveButton.setVisibility(View.GONE);

            noPlaylistImage.setVisibility(View.VISIBLE);
            noPlaylistText.setVisibility(View.VISIBLE);
        }
        // The adapter is told to initialise its checked state for the new contents before it is
        // redrawn.
        adapter.initCheckedState();
        adapter.notifyDataSetChanged();

        // Stops the spinner whether the reload came from a swipe, the first load or the
        // new-playlist dialog.
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Builds a dialog with a single-line name field. The soft keyboard is forced open while the
     * dialog is being built.
     */
    private void showNewPlaylistDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_new_playlist_title);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setHint(R.string.add_new_playlist_hint);
        input.setSingleLine();
        input.setPadding(50, 20, 20, 20);
        input.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(R.string.msg_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only an empty name is rejected; whitespace-only names pass isEmpty. A name
                // already among the loaded playlists gets a toast. Otherwise the playlist is
                // created and the list reloaded, which resets checked to all false.
                String name = input.getText().toString();
                if (name.isEmpty()) {
                    Toast toast = Toast.makeText(SongToPlaylistActivity.this, R.string.msg_playlist_name_empty, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (!playlistExists(name)) {
                    MusicDatabase.getInstance(SongToPlaylistActivity.this).createPlaylist(name);
                    reloadPlaylists();
                } else {
                    Toast toast = Toast.makeText(SongToPlaylistActivity.this, R.string.msg_playlist_name_exist, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

                // The keyboard is hidden on every outcome of the add button.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        builder.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();
            }
        });

        // Set on dismissed listener
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal also hides the keyboard through AppUtils, covering taps outside the
                // dialog and the back key.
                AppUtils.toggleKeyboard(SongToPlaylistActivity.this, false);
            }
        });

        builder.show();
    }

    /**
     * Does not call super. It finishes after requesting a FavoritesFragment refresh and telling
     * MainActivity to skip its next one.
     */
    @Override
    public void onBackPressed() {
        FavoritesFragment.requestRefresh();
        MainActivity.setSkipNextRefresh();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate receives null, so saved state is not handed to the superclass; the screen
        // is rebuilt from the Intent each time.
        super.onCreate(null);
        this.setContentView(R.layout.activity_song_to_playlist);

        // Toolbar data
        setupToolbar();
        TextView selectedTxtView = (TextView) findViewById(R.id.txtView_song_to_pl_selected);
        // setSelected(true) is what lets a marquee-ellipsized TextView scroll a long title.
        selectedTxtView.setSelected(true);
        Intent data = getIntent();
        if (data != null) {
            // The track arrives serialized under SELECTED_SONG, and its artwork arrives separately
            // as bytes that are decoded back onto it. The title is read below without a null
            // check, so the launching Intent must supply SELECTED_SONG.
            selectedSong = (LocalTrack) data.getSerializableExtra("SELECTED_SONG");
            byte[] byteArray = data.getByteArrayExtra("SELECTED_SONG_ART_DATA");
            if (byteArray != null) {
                Bitmap bmp = BitmapUtils.toBitmap(byteArray);
                selectedSong.setArtwork(bmp);
            }
        }
        selectedTxtView.setText(selectedSong.getTitle());

        // Created before the adapter so that both share this instance.
        playlists = new ArrayList<>();

        ListView listView = (ListView) findViewById(R.id.track_list_view_9);
        adapter = new PlaylistPickerAdapter(this, playlists);
        listView.setAdapter(adapter);

        noPlaylistImage = (ImageView) findViewById(R.id.imgView_song_to_pl_no_pl);
        noPlaylistText = (TextView) findViewById(R.id.textView_song_to_pl_no_pl);

        Button addPlaylist = (Button) findViewById(R.id.btn_song_to_pl_add_playlist);
        addPlaylist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                showNewPlaylistDialog();
            }
        });

        // The first load is posted rather than run now, so it happens after onCreate returns. By
        // then swipeRefresh, which is assigned at the end of onCreate and used by reloadPlaylists,
        // has been set.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                reloadPlaylists();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips both the activity's flag and the adapter's, keeping the two in step. The
                // position indexes checked directly.
                if (checked[position]) {
                    checked[position] = false;
                    adapter.setChecked(position, false);
                } else {
                    checked[position] = true;
                    adapter.setChecked(position, true);
                }
                adapter.notifyDataSetChanged();
            }
        });

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.list_swipe_refresh_layout_9);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                scheduleReload();
            }
        });
    }
}
