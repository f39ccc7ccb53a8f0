/*
 * Drives the Playlist tab of MainActivity end to end and checks its lists, dialogs and toasts, the
 * MusicService player state, and what MusicDatabase holds afterwards. Set-up seeds one device song
 * and the Rock and Favorites playlists. It then launches the app, waits for start-up, makes the
 * Rock streams playable and opens tab 4. Every helper advances the looper after its action so that
 * posted work runs before the next check. Dialog results are read back from the latest toast.
 */
package com.obralix.musicforsoundcloud.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.TestSupport;
import com.obralix.musicforsoundcloud.activities.PlaylistAddSongActivity;
import com.obralix.musicforsoundcloud.activities.SongToPlaylistActivity;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.Profile;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.service.MusicService;
import com.obralix.musicforsoundcloud.service.PlayerState;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Playlist tab's jobs, run from MainActivity with the servers' stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    /**
     * Rock's titles in insert order; the row, count and shuffle checks compare against them.
     */
    private static final String[] ROCK = {"Night Drive", "Midnight Tram", "Northern Night"};


    /**
     * Kept so tests can pause MainActivity while a second activity runs and resume it afterwards.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private MusicService service;
    private MusicDatabase db;

    @Before
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Created empty so that the path given in the MediaStore row names a real file.
        File song = new File(app.getExternalFilesDir(null), "Music/Rain Song.mp3");
        song.getParentFile().mkdirs();
        song.createNewFile();
        // Cleared first so the device page lists exactly this one song.
        TestSupport.MediaSongs.rows.clear();
        TestSupport.MediaSongs.rows.add(new Object[]{1, "Rain", "Me", "Home", 7L, "90000", song.getPath()});
        TestSupport.MediaSongs.register();
        // The seed goes into this test's database file, not the one an earlier test left open.
        TestSupport.resetSingletons();
        MusicDatabase seed = MusicDatabase.getInstance(app);
        seed.createPlaylist("Rock");
        seed.createPlaylist("Favorites");
        List<LocalTrack> rock = new ArrayList<>();
        for (int i = 0; i < ROCK.length; i++) {
            LocalTrack t = new LocalTrack(ROCK[i], "DJ Nova", "214000", "https://media.example/tracks/10" + (i + 1) + "/stream", false);
            t.setFilePath("https://media.example/art/t10" + (i + 1) + ".png");
            rock.add(t);
        }
        seed.insertPlaylistTracks(rock, "Rock");
        TestSupport.saveCountry("US");
        controller = TestSupport.launchMain();
        main = controller.get();
        service = TestSupport.service();
        // The assertions read playlists through this instance, looked up after launch.
        db = MusicDatabase.getInstance(app);
        // Start-up runs in the background: this waits until HomeConfig.clientId has changed from
        // its initial text and key 6 is filled, because the addresses registered next include the
        // client id.
        waitUntil(() -> !"YOUR_AD_UNIT_ID".equals(HomeConfig.clientId) && AppDataStore.getInstance().get(6) != null);
        for (LocalTrack t : rock) {
            // Registers each stream with the client id appended and a 214000 ms length, so that
            // tapping a Rock song can reach PlayerState.STARTED.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(t.getPermalinkUrl() + "?client_id=" + HomeConfig.clientId),
                    new ShadowMediaPlayer.MediaInfo(214000, 0));
        }
        // Tab 4 is the Playlist tab, as the favorites test checks on the pager.
        main.setCurrentTab(4);
        idle();
    }

    /** Runs the main looper with its clock moved on, so the lists lay out their rows. */
    private static void idle() {
        TestSupport.advance(100);
    }

    /** Like TestSupport.idleUntil, with the looper's clock moving on (start-up and downloads post delayed work). */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with a 20 ms sleep, about 10 s of real time. Sleeping lets
        // background threads finish, and idle runs what they posted to the looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Fails if the condition never came true within those rounds.
        assertTrue(done.getAsBoolean());
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static void tapRow(ListView list, int pos) {
        // Uses the position as the child index, so the row must be on screen and the list scrolled
        // to the top.
        list.performItemClick(list.getChildAt(pos), pos, pos);
        idle();
    }

    private static View rowButton(ListView list, int pos, int id) {
        // Child views exist only for visible rows, so the adapter position is offset by the first
        // visible one.
        return list.getChildAt(pos - list.getFirstVisiblePosition()).findViewById(id);
    }

    /**
     * Depth-first search that returns the first view of the given type, the view itself included;
     * it returns null when nothing matches.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types name into the latest dialog's box and presses its positive button; returns the toast. */
    private static String answerDialog(String name) {
        // Takes the most recently shown dialog, so it must be called right after the action that
        // opened it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText in the dialog's view tree is taken as the name box.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Profile) names.add(((Profile) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    private ListView playlists() {
        return (ListView) main.findViewById(R.id.track_list_view_5);
    }

    private ListView openRock() {
        // Row 1 is Rock because Favorites is always listed first.
        tapRow(playlists(), 1);
        return (ListView) main.findViewById(R.id.track_list_view_6);
    }

    private void chooseMore(int item) {
        click(main, R.id.toolbar_pl_detail_more);
        // The overflow menu opens as a popup window, and its ListView is found in the latest
        // popup's content. Item 0 shuffles and item 1 saves a copy, as the tests below use them.
        ListView menu = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(null, item, item);
        idle();
    }

    private void returnToMain() {
        // Restarting and resuming the stopped MainActivity brings the main screen back after the
        // other activity has finished.
        controller.start().resume();
        idle();
    }

    @Test
    public void playlistsListFavoritesFirstWithCoversAndCreateChecksTheName() {
        // Favorites comes first even though Rock was created before it.
        assertEquals(Arrays.asList("Favorites", "Rock"), names(playlists()));
        // The Profile for Rock carries its first track's cover in bio.
        assertEquals("https://media.example/art/t101.png", ((Profile) playlists().getItemAtPosition(1)).getBio());

        click(main, R.id.toolbar_playlist_add);
        // An empty name and a name already in use are refused with a toast; only Jazz is created,
        // and it is appended last.
        assertEquals("Please enter a playlist name", answerDialog(""));
        click(main, R.id.toolbar_playlist_add);
        assertEquals("A playlist with this name already exists", answerDialog("Rock"));
        click(main, R.id.toolbar_playlist_add);
        assertEquals("Playlist created", answerDialog("Jazz"));
        assertEquals(Arrays.asList("Favorites", "Rock", "Jazz"), names(playlists()));
        assertNotNull(db.getPlaylist("Jazz"));
    }

    @Test
    public void editDeletesPlaylistsButNotFavoritesAndStopsThePlayingOne() {
        // Starts Rock's first song so that deleting Rock can be shown to stop it.
        tapRow(openRock(), 0);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        click(main, R.id.toolbar_pl_detail_back);

        click(main, R.id.toolbar_playlist_edit);
        ListView list = playlists();
        // Edit mode shows the delete buttons. Pressing the one for Favorites only raises a toast
        // and keeps the playlist.
        assertEquals(View.VISIBLE, rowButton(list, 1, R.id.button_delete_playlist).getVisibility());
        rowButton(list, 0, R.id.button_delete_playlist).performClick();
        assertEquals("The Favorites playlist cannot be deleted", ShadowToast.getTextOfLatestToast());
        rowButton(list, 1, R.id.button_delete_playlist).performClick();
        idle();
        // The same ListView updates in place and now holds only Favorites.
        assertEquals(Arrays.asList("Favorites"), names(list));
        assertNull(db.getPlaylist("Rock"));
        assertNotNull(db.getPlaylist("Favorites"));
        // Deleting the playlist that is playing stops playback and hides the playing button.
        assertEquals(PlayerState.STOPPED, service.getPlayerState());
        assertEquals(View.GONE, main.findViewById(R.id.fab_playing).getVisibility());
    }

    @Test
    public void detailPlaysTheSongsShufflesAndGoesBack() {
        ListView songs = openRock();
        assertEquals("Rock", ((TextView) main.findViewById(R.id.toolbar_pl_detail_title)).getText().toString());
        assertEquals(3, songs.getCount());
        // 214000 ms is 214 s, shown as 03:34.
        assertEquals("03:34", ((TextView) rowButton(songs, 0, R.id.track_duration_5)).getText().toString());

        tapRow(songs, 1);
        assertEquals("Midnight Tram", service.getCurrentTrack().getTitle());
        // The queue is the whole playlist, and parent type 4 is the number SongListProvider maps
        // to playlist tracks.
        assertEquals(3, service.getTracks().size());
        assertEquals(4, service.getParentType());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals(View.VISIBLE, rowButton(songs, 1, R.id.button_playing_song_5).getVisibility());

        // Playback is stopped first, so the STARTED check that follows can only come from the
        // shuffle item.
        service.stopPlayback();
        chooseMore(0);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        // Shuffle's pick is not fixed, so the test only checks that the song is from Rock.
        assertTrue(Arrays.asList(ROCK).contains(service.getCurrentTrack().getTitle()));

        View root = main.getSupportFragmentManager().findFragmentByTag("FRAG_DETAIL").getView();
        // The back key goes to the detail fragment's root view, which removes FRAG_DETAIL and
        // shows the playlists again.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("FRAG_DETAIL"));
        assertEquals(Arrays.asList("Favorites", "Rock"), names(playlists()));
    }

    @Test
    public void saveAsCopiesThePlaylistUnderANewName() {
        openRock();
        chooseMore(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Save as fills the box in advance with "Copy of " followed by the current name.
        assertEquals("Copy of Rock", find(dialog.getWindow().getDecorView(), EditText.class).getText().toString());
        assertEquals("Please enter a playlist name", answerDialog(""));
        chooseMore(1);
        assertEquals("A playlist with this name already exists", answerDialog("Favorites"));
        chooseMore(1);
        assertEquals("Playlist saved", answerDialog("Rock 2"));

        // The copy holds all three tracks. Saving also closes the detail and appends the new
        // playlist.
        assertEquals(3, db.getPlaylistTracks("Rock 2").size());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("FRAG_DETAIL"));
        assertEquals(Arrays.asList("Favorites", "Rock", "Rock 2"), names(playlists()));
    }

    @Test
    public void removingTheSongThatPlaysStopsPlayback() {
        ListView songs = openRock();
        tapRow(songs, 0);
        assertEquals(PlayerState.STARTED, service.getPlayerState());

        click(main, R.id.toolbar_pl_detail_edit);
        // Removing the row that is playing drops it from the list and the database and stops
        // playback.
        rowButton(songs, 0, R.id.button_delete_5).performClick();
        idle();
        assertEquals(2, songs.getCount());
        assertEquals(2, db.getPlaylistTracks("Rock").size());
        assertEquals(PlayerState.STOPPED, service.getPlayerState());
        assertEquals(View.GONE, main.findViewById(R.id.fab_playing).getVisibility());
    }

    @Test
    public void downloadMarksTheSongAsLocal() throws Exception {
        ListView songs = openRock();
        // Row 2 is Northern Night, and the downloaded file is named after that title under
        // downloaded/.
        rowButton(songs, 2, R.id.button_download_5).performClick();
        File file = new File(main.getExternalFilesDir(null), "downloaded/Northern Night.mp3");
        // The download runs in the background, so the test waits for both the file and the
        // database row being marked as downloaded.
        waitUntil(() -> file.exists() && db.getPlaylistTracks("Rock").get(2).isDownloaded());
        assertEquals("Download completed", ShadowToast.getTextOfLatestToast());

        click(main, R.id.toolbar_pl_detail_back);
        songs = openRock();
        // After the playlist is reopened, the downloaded row hides its download button while the
        // other rows keep theirs.
        assertEquals(View.GONE, rowButton(songs, 2, R.id.button_download_5).getVisibility());
        assertEquals(View.VISIBLE, rowButton(songs, 1, R.id.button_download_5).getVisibility());
    }

    @Test
    public void addSongsSavesTheShownPageAndThePlaylistShowsThem() {
        openRock();
        click(main, R.id.toolbar_pl_detail_add);
        // The add button only starts an Intent; the test builds PlaylistAddSongActivity from it
        // and checks that the playlist title is passed along.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("Rock", intent.getStringExtra("SELECTED_PLAYLIST_TITLE"));
        // MainActivity is paused and stopped as it would be under another activity; returnToMain
        // brings it back.
        controller.pause().stop();
        PlaylistAddSongActivity add = Robolectric.buildActivity(PlaylistAddSongActivity.class, intent).setup().get();
        idle();

        click(add, R.id.toolbar_pl_add_song_save);
        // Saving with nothing ticked is refused.
        assertEquals("Select at least one song", ShadowToast.getTextOfLatestToast());
        ListView chart = (ListView) add.findViewById(R.id.track_list_view_8);
        assertTrue(chart.getCount() > 0);
        // Ticks the first chart song, then moves to page 1 and ticks the device song seeded in
        // start.
        tapRow(chart, 0);
        ((ViewPager) add.findViewById(R.id.viewpager_pl_add_song)).setCurrentItem(1);
        idle();
        ListView device = (ListView) add.findViewById(R.id.track_list_view_7);
        assertEquals(1, device.getCount());
        tapRow(device, 0);
        click(add, R.id.toolbar_pl_add_song_save);
        assertEquals("Added to playlist", ShadowToast.getTextOfLatestToast());
        assertTrue(add.isFinishing());

        returnToMain();
        ListView songs = (ListView) main.findViewById(R.id.track_list_view_6);
        // Only the songs ticked on the page shown at save time are added, so Rock grows from 3 to
        // 4 and the device song is last.
        assertEquals(4, songs.getCount());
        LocalTrack added = (LocalTrack) songs.getItemAtPosition(3);
        // The added song takes the file's name as its title and counts as downloaded.
        assertEquals("Rain Song", added.getTitle());
        assertTrue(added.isDownloaded());
    }

    @Test
    public void songToPlaylistsTicksCreatesAndSaves() {
        main.setCurrentTab(0);
        idle();
        ListView chart = (ListView) main.findViewById(R.id.track_list_view_10);
        // Each chart row on tab 0 has an add-to-playlist button that starts SongToPlaylistActivity
        // with the track as SELECTED_SONG.
        rowButton(chart, 0, R.id.button_add_to_playlist_1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        String title = ((LocalTrack) intent.getSerializableExtra("SELECTED_SONG")).getTitle();
        controller.pause().stop();
        SongToPlaylistActivity pick = Robolectric.buildActivity(SongToPlaylistActivity.class, intent).setup().get();
        idle();

        ListView list = (ListView) pick.findViewById(R.id.track_list_view_9);
        // The picker lists the same playlists, with Favorites first.
        assertEquals(Arrays.asList("Favorites", "Rock"), names(list));
        click(pick, R.id.toolbar_song_to_pl_save);
        assertEquals("Select at least one playlist", ShadowToast.getTextOfLatestToast());
        click(pick, R.id.btn_song_to_pl_add_playlist);
        assertEquals("A playlist with this name already exists", answerDialog("Rock"));
        click(pick, R.id.btn_song_to_pl_add_playlist);
        answerDialog("Chill");
        assertEquals(Arrays.asList("Favorites", "Rock", "Chill"), names(list));
        // Ticks Favorites and the new Chill but leaves Rock out, which must then keep its three
        // songs.
        tapRow(list, 0);
        tapRow(list, 2);
        assertEquals(View.VISIBLE, rowButton(list, 2, R.id.button_add_to_playlist_added).getVisibility());
        click(pick, R.id.toolbar_song_to_pl_save);
        assertEquals("Added to playlist", ShadowToast.getTextOfLatestToast());
        assertTrue(pick.isFinishing());
        assertEquals(title, db.getPlaylistTracks("Favorites").get(0).getTitle());
        assertEquals(title, db.getPlaylistTracks("Chill").get(0).getTitle());
        assertEquals(3, db.getPlaylistTracks("Rock").size());

        returnToMain();
        main.setCurrentTab(4);
        idle();
        assertEquals(Arrays.asList("Favorites", "Rock", "Chill"), names(playlists()));
    }

    @Test
    public void favoritesButtonsOpenFavoritesAndCreateItWhenMissing() {
        // Favorites is deleted first, so each button must create it again before opening its
        // detail.
        db.deletePlaylist("Favorites");
        main.setCurrentTab(0);
        idle();
        // The favorite button on tab 0 switches the pager to tab 4 and opens Favorites there.
        click(main, R.id.toolbar_tophit_favorite);
        assertEquals(4, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertNotNull(db.getPlaylist("Favorites"));
        assertEquals("Favorites", ((TextView) main.findViewById(R.id.toolbar_pl_detail_title)).getText().toString());

        click(main, R.id.toolbar_pl_detail_back);
        db.deletePlaylist("Favorites");
        click(main, R.id.toolbar_playlist_favorite);
        assertNotNull(db.getPlaylist("Favorites"));
        assertEquals("Favorites", ((TextView) main.findViewById(R.id.toolbar_pl_detail_title)).getText().toString());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("FRAG_DETAIL"));
    }
}
