/*
 * Drives the Recent and Local tabs of MainActivity. It checks rows, playback queues, the source
 * numbers stored under AppDataStore keys 4 and 5, and the cleanup that deletions cause in
 * MusicDatabase and on disk. Each test seeds its data before the app starts: recent tracks in the
 * database, audio files plus an authors file under downloaded/, or MediaStore rows through
 * TestSupport.MediaSongs. PictureRetriever supplies embedded pictures by path. Helpers scroll a
 * row into view before touching it, count positions without the search header of the local lists,
 * and advance the looper after every action.
 */
package com.obralix.musicforsoundcloud.fragments;

import static com.obralix.musicforsoundcloud.TestSupport.advance;
import static com.obralix.musicforsoundcloud.TestSupport.idleUntil;
import static com.obralix.musicforsoundcloud.TestSupport.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.TestSupport;
import com.obralix.musicforsoundcloud.activities.PlayerActivity;
import com.obralix.musicforsoundcloud.activities.SongToPlaylistActivity;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.service.PlayerState;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The Recent and Local tabs, run from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecentLocalTabsTest.PictureRetriever.class)
public class RecentLocalTabsTest {
    /**
     * Prefix of every recent track's stream address; the track number and /stream follow it.
     */
    private static final String MEDIA = "https://media.example/tracks/";
    private MainActivity activity;
    private ActivityController<MainActivity> controller;

    // ---- Recent tab ----

    @Test
    public void recentsPlayWithTheRecentsAsQueueAndRefresh() {
        // Recents are listed newest first, so 102 sits above 101.
        MainActivity a = startWithRecents(101, 102);
        ListView list = a.findViewById(R.id.track_list_view_2);
        assertEquals(Arrays.asList("Song 102", "Song 101"), titles(list, R.id.track_title_2));
        click(list, 0);
        assertEquals("Song 102", service().getCurrentTrack().getTitle());
        // Playing from Recents queues all the recent tracks and stores source type 2 under key 4.
        assertEquals(2, service().getTracks().size());
        assertEquals(2, AppDataStore.getInstance().get(4));
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.button_playing_song_2).getVisibility());
        // A second tap on the song that is already playing opens PlayerActivity instead of
        // restarting it.
        click(list, 0);
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // A track added after the list was loaded shows at the top only once the swipe refresh
        // reloads it.
        MusicDatabase.getInstance(a).addRecentTrack(track(103));
        refresh(a, R.id.list_swipe_refresh_layout_2);
        assertEquals("Song 103", titles(list, R.id.track_title_2).get(0));
    }

    @Test
    public void recentsDeleteAndCleanStopThePlaybackFromHere() {
        MainActivity a = startWithRecents(101, 102, 103);
        ListView list = a.findViewById(R.id.track_list_view_2);
        click(list, 0);
        a.findViewById(R.id.toolbar_recents_edit).performClick();
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.button_delete).getVisibility());
        // Row 0, Song 103, is playing: deleting row 1 leaves playback on, and deleting row 0 then
        // stops it.
        row(list, 1).findViewById(R.id.button_delete).performClick();
        assertNotEquals(PlayerState.STOPPED, service().getPlayerState());
        row(list, 0).findViewById(R.id.button_delete).performClick();
        assertEquals(PlayerState.STOPPED, service().getPlayerState());
        assertEquals(Arrays.asList("Song 101"), titles(MusicDatabase.getInstance(a).getRecentTracks()));

        click(list, 0);
        // Clean asks for confirmation first. Confirming empties the recents, stops the song played
        // from here, shows the empty text and hides the clean button.
        a.findViewById(R.id.toolbar_recents_clean).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(50);
        assertEquals(PlayerState.STOPPED, service().getPlayerState());
        assertTrue(MusicDatabase.getInstance(a).getRecentTracks().isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.textView_recent_no_song).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.toolbar_recents_clean).getVisibility());
    }

    @Test
    public void recentsAddToPlaylistAndDownloadTheStream() {
        MainActivity a = startWithRecents(101);
        ListView list = a.findViewById(R.id.track_list_view_2);
        row(list, 0).findViewById(R.id.button_add_to_playlist_2).performClick();
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(SongToPlaylistActivity.class.getName(), picker.getComponent().getClassName());
        LocalTrack picked = (LocalTrack) picker.getSerializableExtra("SELECTED_SONG");
        // getPermalinkUrl holds the constructor's fourth argument, the stream address, and
        // getStreamUrl holds its third, the 214000 duration text.
        assertEquals(MEDIA + "101/stream", picked.getPermalinkUrl());
        assertEquals("214000", picked.getStreamUrl());

        View download = row(list, 0).findViewById(R.id.button_download_2);
        download.performClick();
        // While the download runs, the button's content description is set to Gif.
        assertEquals("Gif", download.getContentDescription());
        File file = new File(a.getExternalFilesDir(null), "downloaded/Song 101.mp3");
        // Waits for the file named after the title and for the button to be hidden; idleUntil
        // returns its result rather than failing, hence the assertTrue.
        assertTrue(idleUntil(() -> file.exists() && download.getVisibility() == View.GONE));
        assertTrue(MusicDatabase.getInstance(a).getRecentTracks().get(0).isDownloaded());
        // After a further advance the row still hides the button, because the recent track is now
        // marked as downloaded.
        advance(50);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.button_download_2).getVisibility());
    }

    // ---- Local tab ----

    @Test
    public void downloadedFilesListSearchAndPlayAsTheQueue() throws Exception {
        // The list order is not asserted, so titles are sorted before they are compared.
        MainActivity a = startWithFiles("Love", "Love Story", "Blue");
        ListView list = a.findViewById(R.id.track_list_view_4);
        assertEquals(Arrays.asList("Blue", "Love", "Love Story"), sorted(titles(list, R.id.track_title_2)));
        View love = row(list, titles(list, R.id.track_title_2).indexOf("Love"));
        // The author comes from downloaded_authors.txt, and 01:01 comes from the 61000 ms duration
        // registered as metadata.
        assertEquals("Ann", text(love, R.id.track_author_2));
        assertEquals("01:01", text(love, R.id.track_duration_2));
        // Love has trackart/Love.png, so its stored track carries artwork.
        assertNotNull(stored("Love").getArtwork());
        // Adding a download to a playlist passes a track that is marked as downloaded.
        love.findViewById(R.id.button_add_to_playlist_2).performClick();
        assertTrue(((LocalTrack) shadowOf(a).getNextStartedActivity().getSerializableExtra("SELECTED_SONG")).isDownloaded());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_show_delete).getVisibility());

        // With the search action the filter applies at once and ignores case, so LOVE matches both
        // Love titles.
        search(list, "LOVE", true);
        assertEquals(Arrays.asList("Love", "Love Story"), sorted(titles(list, R.id.track_title_2)));
        // Without the action the filter waits: the earlier LOVE result of 2 rows remains for a
        // while, and only after 2000 ms does "sto" keep Love Story.
        search(list, "sto", false);
        assertEquals(2, titles(list, R.id.track_title_2).size());
        advance(2000);
        assertEquals(Arrays.asList("Love Story"), titles(list, R.id.track_title_2));
        // The header's clear button empties the search and shows all three rows again.
        list.findViewById(R.id.ib_clear_text).performClick();
        assertEquals(3, titles(list, R.id.track_title_2).size());

        click(list, titles(list, R.id.track_title_2).indexOf("Love"));
        assertEquals("Love", service().getCurrentTrack().getTitle());
        // Playing a download queues the list under key 3 and stores type 3, sub-type 0.
        assertEquals(AppDataStore.getInstance().get(3), service().getTracks());
        assertEquals(Arrays.asList(3, 0), Arrays.asList(AppDataStore.getInstance().get(4), AppDataStore.getInstance().get(5)));
    }

    @Test
    public void deletingADownloadCleansUpEverywhereAndStopsIt() throws Exception {
        MainActivity a = startWithFiles("Love", "Love Story");
        MusicDatabase db = MusicDatabase.getInstance(a);
        // The downloads as loaded at start are also put into recents and a playlist, so deleting
        // one must reach every copy.
        List<LocalTrack> stored = (List<LocalTrack>) AppDataStore.getInstance().get(3);
        db.addRecentTrack(stored.get(1));
        db.addRecentTrack(stored.get(0));
        db.createPlaylist("Mix");
        db.insertPlaylistTracks(stored, "Mix");
        ListView list = a.findViewById(R.id.track_list_view_4);
        int love = titles(list, R.id.track_title_2).indexOf("Love");
        click(list, love);

        // Delete buttons appear only after btn_show_delete is pressed.
        a.findViewById(R.id.btn_show_delete).performClick();
        row(list, love).findViewById(R.id.button_delete).performClick();
        File dir = new File(a.getExternalFilesDir(null), "downloaded");
        assertFalse(new File(dir, "Love.mp3").exists());
        // The authors file is rewritten without Love's line, and Love Story keeps its
        // tab-separated entry.
        assertEquals(Arrays.asList("Love Story\tBob"), Files.readAllLines(new File(dir, "downloaded_authors.txt").toPath()));
        assertEquals(Arrays.asList("Love Story"), titles(db.getRecentTracks()));
        assertEquals(Arrays.asList("Love Story"), titles(db.getPlaylistTracks("Mix")));
        assertEquals(Arrays.asList("Love Story"), titles((List<LocalTrack>) AppDataStore.getInstance().get(3)));
        assertEquals(Arrays.asList("Love Story"), titles(list, R.id.track_title_2));
        // Love was playing, so deleting it also stops playback.
        assertEquals(PlayerState.STOPPED, service().getPlayerState());

        // Deleting the last download shows the empty text and hides the delete toggle.
        row(list, 0).findViewById(R.id.button_delete).performClick();
        advance(100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.textview_local_no_song_2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btn_show_delete).getVisibility());
    }

    @Test
    public void deviceSongsListWithArtworkSearchAndPlay() throws Exception {
        MainActivity a = startWithDeviceSongs();
        // On the local pager, page 3 is Device, page 1 Album and page 2 Artist.
        localPage(a, 3);
        assertEquals("Device", text(a, R.id.toolbar_local_title));
        ListView list = a.findViewById(R.id.track_list_view_3);
        assertEquals(Arrays.asList("Aqua", "Bay", "Cove"), titles(list, R.id.track_title_3));
        // Key 2 holds the MediaStore songs. Artwork loads in the background, so the test waits for
        // Aqua's, the only path with an embedded picture.
        List<LocalTrack> songs = (List<LocalTrack>) AppDataStore.getInstance().get(2);
        assertTrue(idleUntil(() -> songs.get(0).getArtwork() != null));
        assertNull(songs.get(1).getArtwork());

        search(list, "co", true);
        assertEquals(Arrays.asList("Cove"), titles(list, R.id.track_title_3));
        click(list, 0);
        assertEquals("Cove", service().getCurrentTrack().getTitle());
        // The queue is the whole device list, not the filtered one, and keys 4 and 5 hold 3 and 3.
        assertEquals(songs, service().getTracks());
        assertEquals(Arrays.asList(3, 3), Arrays.asList(AppDataStore.getInstance().get(4), AppDataStore.getInstance().get(5)));
    }

    @Test
    public void albumsGroupTheDeviceSongsPlusTheDownloadsAndOpen() throws Exception {
        MainActivity a = startWithDeviceSongs();
        RecyclerView grid = a.findViewById(R.id.rv_album);
        localPage(a, 1);
        assertEquals("Album", text(a, R.id.toolbar_local_title));
        refresh(a, R.id.srl_album);
        // Each cell reads name|info. Blue groups Aqua and Bay, Red groups Cove, and the download
        // Love forms the SoundCloud album.
        assertEquals(Arrays.asList("Blue|Ann", "Red|Cid", "SoundCloud|Ann"), cells(grid));

        cell(grid, 0).performClick();
        advance(100);
        assertEquals("Blue", text(a, R.id.toolbar_local_title));
        ListView list = a.findViewById(R.id.rv_album_detail);
        assertEquals(Arrays.asList("Aqua", "Bay"), titles(list, R.id.track_title_3));
        // Tapping plays Bay with the album's two songs as the queue; a second tap opens
        // PlayerActivity.
        click(list, 1);
        assertEquals("Bay", service().getCurrentTrack().getTitle());
        assertEquals(2, service().getTracks().size());
        click(list, 1);
        assertEquals(PlayerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        back(a, "FRAG_ALBUM_DETAIL");
    }

    @Test
    public void artistsGroupByAuthorWithTheirCountAndOpen() throws Exception {
        MainActivity a = startWithDeviceSongs();
        RecyclerView grid = a.findViewById(R.id.rv_artist);
        localPage(a, 2);
        refresh(a, R.id.srl_artist);
        // Artists are sorted by name and show their song count; Ann counts Aqua and the download
        // Love.
        assertEquals(Arrays.asList("2 songs|Ann", "1 song|Bob", "1 song|Cid"), cells(grid));

        cell(grid, 0).performClick();
        advance(100);
        assertEquals("Ann", text(a, R.id.toolbar_local_title));
        ListView list = a.findViewById(R.id.rv_artist_detail);
        assertEquals(Arrays.asList("Aqua", "Love"), titles(list, R.id.track_title_3));
        click(list, 1);
        assertEquals("Love", service().getCurrentTrack().getTitle());
        // Playing from an artist stores type 3, sub-type 2, the pair SongListProvider uses to
        // filter by author.
        assertEquals(Arrays.asList(3, 2), Arrays.asList(AppDataStore.getInstance().get(4), AppDataStore.getInstance().get(5)));
        back(a, "FRAG_ARTIST_DETAIL");
    }

    @Test
    public void artistsWithoutANameSortFirst() throws Exception {
        MainActivity a = startWithDeviceSongs();
        List<LocalTrack> songs = (List<LocalTrack>) AppDataStore.getInstance().get(2);
        // Cove is moved to the front and a track with a null author is put second, so the order
        // must come from sorting. The nameless group shows an empty name with "0 song" and is
        // sorted ahead of Ann.
        songs.add(0, songs.remove(2));
        songs.add(1, new LocalTrack("Dune", null, "90000", "/sdcard/Dune.mp3", true));
        localPage(a, 2);
        refresh(a, R.id.srl_artist);
        assertEquals(Arrays.asList("0 song|", "2 songs|Ann", "1 song|Bob", "1 song|Cid"), cells(a.findViewById(R.id.rv_artist)));
    }

    @Test
    public void artistsFirstLoadIsDroppedWithItsScreen() throws Exception {
        // The process's first artist grid loads after 3 s: the screen is rotated before that.
        ReflectionHelpers.setStaticField(ArtistFragment.class, "firstLoad", true);
        // With firstLoad set, this run takes the delayed load; recreate replaces the activity
        // before the 3 s pass.
        startWithFiles("Love");
        controller.recreate();
        advance(3000);
        // Only the recreated activity's grid is read, and it shows the single artist Ann.
        assertEquals(Arrays.asList("1 song|Ann"), cells(controller.get().findViewById(R.id.rv_artist)));
    }

    // ---- set-up ----

    private static LocalTrack track(int id) {
        // The duration text goes third and the stream address fourth; setFilePath takes the cover
        // address.
        LocalTrack t = new LocalTrack("Song " + id, "Author " + id, "214000", MEDIA + id + "/stream", false);
        t.setFilePath("https://media.example/art/t" + id + ".png");
        return t;
    }

    private MainActivity startWithRecents(int... ids) {
        // Unlike startWithFiles, this leaves controller unset.
        activity = TestSupport.startMain();
        for (int id : ids) {
            // Each stream becomes playable for 214000 ms under the address the app builds with the
            // client id.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + id + "/stream?client_id=" + HomeConfig.clientId),
                    new ShadowMediaPlayer.MediaInfo(214000, 0));
            MusicDatabase.getInstance(activity).addRecentTrack(track(id));
        }
        // Tab 2 is Recent; the refresh loads the tracks added after launch.
        activity.setCurrentTab(2);
        refresh(activity, R.id.list_swipe_refresh_layout_2);
        return activity;
    }

    /** Audio files under downloaded/ (Love by Ann with artwork, the others by Bob), then the app started on Local. */
    private MainActivity startWithFiles(String... names) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "downloaded");
        new File(dir, "trackart").mkdirs();
        // Each line holds a title, a tab and an author: Love is by Ann and every other name by
        // Bob.
        try (FileWriter authors = new FileWriter(new File(dir, "downloaded_authors.txt"))) {
            for (String name : names) {
                File f = new File(dir, name + ".mp3");
                // One byte of content is enough, because the duration comes from the metadata
                // registered next.
                Files.write(f.toPath(), new byte[]{1});
                authors.write(name + "\t" + (name.equals("Love") ? "Ann" : "Bob") + "\n");
                ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "61000");
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(61000, 0));
            }
        }
        // Love's artwork is a file named after the title under trackart/.
        Files.write(new File(dir, "trackart/Love.png").toPath(), png());
        controller = TestSupport.launchMain();
        activity = controller.get();
        // Gives the start-up load of the downloads 1.5 s before switching to tab 3, the Local tab.
        TestSupport.idleFor(1500);
        activity.setCurrentTab(3);
        advance(100);
        return activity;
    }

    /** Songs in the device's MediaStore (Aqua by Ann and Bay by Bob on album Blue, Cove by Cid on Red) and the download Love by Ann. */
    private MainActivity startWithDeviceSongs() throws Exception {
        File music = RuntimeEnvironment.getApplication().getExternalFilesDir("Music");
        // Each entry holds a title, an author, an album and a number that is written to both the
        // first and the fifth column of the MediaStore row.
        Object[][] songs = {{"Aqua", "Ann", "Blue", 1}, {"Bay", "Bob", "Blue", 1}, {"Cove", "Cid", "Red", 2}};
        TestSupport.MediaSongs.rows.clear();
        for (Object[] s : songs) {
            File f = new File(music, s[0] + ".mp3");
            Files.write(f.toPath(), new byte[]{1});
            TestSupport.MediaSongs.rows.add(new Object[]{s[3], s[0], s[1], s[2], s[3], "90000", f.getAbsolutePath()});
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(90000, 0));
        }
        // Only Aqua gets an embedded picture; for the other paths getEmbeddedPicture returns null.
        PictureRetriever.pictures.put(new File(music, "Aqua.mp3").getAbsolutePath(), png());
        TestSupport.MediaSongs.register();
        startWithFiles("Love");
        // The first artist grid load waits 3 s, so advancing that far lets it run.
        advance(3000);
        return activity;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4x4 bitmap compressed to PNG gives real image bytes for the artwork to decode.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    // ---- driving the screens ----

    private static void localPage(MainActivity a, int page) {
        ((ViewPager) a.findViewById(R.id.viewpager_local)).setCurrentItem(page);
        advance(100);
    }

    private static void refresh(MainActivity a, int id) {
        try {
            // SwipeRefreshLayout gives no public way to fire its listener, so the private
            // mListener is read and called as a swipe would call it.
            Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(id))).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of silently skipping the refresh.
            throw new AssertionError(e);
        }
        advance(100);
    }

    /** The attached row of a list position, counted without the search header of the local lists. */
    private static View row(ListView list, int index) {
        // Local lists carry a search header, so the data index is shifted by the header count.
        int position = index + list.getHeaderViewsCount();
        // setSelection scrolls the position into view so that a child view exists for it.
        list.setSelection(position);
        advance(50);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void click(ListView list, int index) {
        View row = row(list, index);
        // The same header shift applies to the position passed to the click listener.
        int position = index + list.getHeaderViewsCount();
        list.performItemClick(row, position, position);
        advance(100);
    }

    private static List<String> titles(ListView list, int titleId) {
        List<String> result = new ArrayList<>();
        // Visits every data row through row(), which scrolls each one into view; rows without the
        // title view are skipped.
        for (int i = 0; i < list.getCount() - list.getHeaderViewsCount(); i++) {
            TextView title = row(list, i).findViewById(titleId);
            if (title != null) result.add(title.getText().toString());
        }
        return result;
    }

    private static String text(Object in, int id) {
        // Reads the text either from a view's subtree or from the activity.
        return ((TextView) (in instanceof View ? ((View) in).findViewById(id) : ((MainActivity) in).findViewById(id))).getText().toString();
    }

    private static List<String> sorted(List<String> list) {
        // Sorts in place and returns the same list.
        Collections.sort(list);
        return list;
    }

    private static LocalTrack stored(String title) {
        // Linear search of key 3 by exact title; returns null when no track matches.
        for (LocalTrack t : (List<LocalTrack>) AppDataStore.getInstance().get(3)) if (t.getTitle().equals(title)) return t;
        return null;
    }

    private static List<String> titles(List<LocalTrack> tracks) {
        List<String> result = new ArrayList<>();
        for (LocalTrack t : tracks) result.add(t.getTitle());
        return result;
    }

    private static void search(ListView list, String text, boolean action) {
        AutoCompleteTextView box = list.findViewById(R.id.actv_search);
        box.setText(text);
        // The search action filters at once; typed text alone is filtered later, as the 2000 ms
        // wait in the downloads test shows.
        if (action) box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        advance(50);
    }

    private static View cell(RecyclerView grid, int i) {
        // Advances first so the grid is laid out before its view holder is looked up.
        advance(50);
        return grid.findViewHolderForAdapterPosition(i).itemView;
    }

    private static List<String> cells(RecyclerView grid) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View v = cell(grid, i);
            // Joins album name and info with | for each cell.
            result.add(((TextView) v.findViewById(R.id.tv_item_album_name)).getText() + "|"
                    + ((TextView) v.findViewById(R.id.tv_item_album_info)).getText());
        }
        return result;
    }

    /** The back key pops the detail, and the grid shows again. */
    private static void back(MainActivity a, String tag) {
        // The Local tab is page 3, and its child fragment manager holds the detail fragments.
        LocalTabFragment local = TestSupport.page(a, 3);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        advance(100);
        assertNull(local.getChildFragmentManager().findFragmentByTag(tag));
    }

    // ---- the device's stand-ins: MediaStore songs and embedded pictures ----

    @Implements(MediaMetadataRetriever.class)
    public static class PictureRetriever extends ShadowMediaMetadataRetriever {
        /**
         * Pictures by absolute path, shared by every retriever and filled before the app starts.
         */
        static final Map<String, byte[]> pictures = new HashMap<>();
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            // The path is kept for getEmbeddedPicture; passing it on to super keeps the metadata
            // registered with addMetadata working.
            this.path = path;
            super.setDataSource(path);
        }

        @Implementation
        protected byte[] getEmbeddedPicture() {
            // Returns null for paths with no picture registered.
            return pictures.get(path);
        }
    }
}
