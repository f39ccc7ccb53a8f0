/*
 * Drives the Search tab of a freshly started MainActivity through whole user jobs: entering a
 * query with the keyboard's search action, reading what each result tab lists, tapping rows to
 * play, add or download, and opening person, album and playlist details. Every step that depends
 * on asynchronous loading goes through waitFor, which idles the app until a condition holds and
 * fails the test if it never does. The helpers share the activity field: view and text read
 * widgets, rows waits for a count before reading titles, tap and shownRow act on list rows, and
 * slot reads the app-wide AppDataStore where playback state is checked.
 */
package com.obralix.musicforsoundcloud.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.TestSupport;
import com.obralix.musicforsoundcloud.activities.SongToPlaylistActivity;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.model.TrackInfo;
import com.obralix.musicforsoundcloud.network.AppDataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The search jobs, run from MainActivity's Search tab with the servers' stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    private MainActivity activity;

    @Before
    public void start() {
        // Every data source the media player shadow is asked about reports a 100000 ms duration
        // with no preparation delay, so any tapped track can prepare and play without registering
        // its URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        activity = TestSupport.startMain();
        // Tab index 1 holds the search box, so every test begins on it.
        activity.setCurrentTab(1);
    }

    private static void waitFor(BooleanSupplier done) {
        // TestSupport.idleUntil gives false when the condition never becomes true, which turns
        // into a failed assertion rather than a silent pass.
        assertTrue(TestSupport.idleUntil(done));
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        // The cast follows the caller's target type, so a wrong type surfaces as
        // ClassCastException at the call site; an id absent from the hierarchy gives null, which
        // openDetail and detailJob rely on to tell whether a detail screen is open.
        return (T) activity.findViewById(id);
    }

    private String text(int id) {
        return text(id, activity.getWindow().getDecorView());
    }

    private static String text(int id, View root) {
        TextView view = root.findViewById(id);
        // A hidden or gone label reads as the empty string, so a wait on its text only passes once
        // the label is actually shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private void search(String query) {
        AutoCompleteTextView box = view(R.id.actv_search_track);
        box.setText(query);
        // Calls the editor action directly, as the keyboard's search key would, so the search
        // starts from the box's own action handling.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Waits for a list to show count rows, then gives the titles its rows show. */
    private List<String> rows(int listId, int count, int titleId) {
        ListView list = view(listId);
        // Row views are built only once the adapter holds exactly count items; a list that settles
        // on another count makes the wait fail.
        waitFor(() -> list.getAdapter().getCount() == count);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each row is inflated fresh through getView with no convertView, so the titles come
            // from the adapter's binding, not from what is on screen.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(titleId)).getText().toString());
        }
        return titles;
    }

    private void tap(int listId, int position) {
        ListView list = view(listId);
        // Passes position as both the position and the id, as a click on that row would deliver
        // them to the list's item listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private Object slot(int key) {
        // Slots of the process-wide AppDataStore are shared by every screen, so a value written by
        // one fragment is read here.
        return AppDataStore.getInstance().get(key);
    }

    private void assertPlaying(String title, int type, int subType) {
        // The test takes the SessionInfo in slot 7 as the playing mark: the wait ends once it is
        // logged in with an access token equal to the title, and slots 4 and 5 must then hold the
        // expected type and sub-type; for example Midnight Tram from the track tab expects 1 and
        // 0.
        waitFor(() -> ((SessionInfo) slot(7)).isLoggedIn() && title.equals(((SessionInfo) slot(7)).getAccessToken()));
        assertEquals(Arrays.asList(type, subType), Arrays.asList(slot(4), slot(5)));
    }

    private void pressBack() {
        // A full down-and-up pair, as a real back press, so handling tied to either phase sees it.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A row of the list as it is laid out on screen. */
    private View shownRow(int listId, int position) {
        ListView list = view(listId);
        // Lays the list out at a fixed size so its child views exist; getChildAt only indexes
        // visible rows, hence the offset by the first visible position.
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void openDetail(int page, int previewList, int pick, int detailList) {
        ((ViewPager) view(R.id.viewpager_search)).setCurrentItem(page);
        // The search pager is switched first so the tapped preview list is the one on screen; the
        // detail counts as open once its list id can be found.
        tap(previewList, pick);
        waitFor(() -> view(detailList) != null);
    }

    @Test
    public void searchFillsEveryTabAndKeepsTheHistory() {
        // "night" fills tracks and playlists and leaves people and albums on their empty labels;
        // "mix" then fills playlists and empties tracks; searching "night" again moves it to the
        // front without a duplicate, so the history reads night, mix.
        search("night");
        assertEquals(Arrays.asList("Night Drive", "Midnight Tram", "Northern Night", "Night Market"),
                rows(R.id.lv_search_track, 4, R.id.track_title));
        assertEquals(Arrays.asList("Late Night Mix"), rows(R.id.lv_search_playlist, 1, R.id.tv_sc_playlist_name));
        waitFor(() -> text(R.id.tv_search_people_no).equals("No people found"));
        waitFor(() -> text(R.id.tv_search_album_no).equals("No album found"));
        search("mix");
        rows(R.id.lv_search_playlist, 4, R.id.tv_sc_playlist_name);
        waitFor(() -> text(R.id.tv_search_track_no).equals("No song found"));
        search("night");
        waitFor(() -> MusicDatabase.getInstance(activity).getSearchHistory().equals(Arrays.asList("night", "mix")));

        // A tap on the box lists the history; picking an entry searches it again.
        AutoCompleteTextView box = view(R.id.actv_search_track);
        box.performClick();
        assertTrue(box.isPopupShowing());
        assertEquals(2, box.getAdapter().getCount());
        ((ListPopupWindow) ReflectionHelpers.getField(box, "mPopup")).performItemClick(1);
        assertEquals("mix", box.getText().toString());
        rows(R.id.lv_search_playlist, 4, R.id.tv_sc_playlist_name);
        waitFor(() -> MusicDatabase.getInstance(activity).getSearchHistory().equals(Arrays.asList("mix", "night")));

        // The clear button empties the box and every result tab.
        view(R.id.ib_clear_search_text).performClick();
        assertEquals("", box.getText().toString());
        // Clearing resets all four result adapters, not only the tab on screen, and hides the
        // result area.
        for (int id : new int[]{R.id.lv_search_track, R.id.lv_search_people, R.id.lv_search_album, R.id.lv_search_playlist}) {
            assertEquals(0, ((ListView) view(id)).getAdapter().getCount());
        }
        assertEquals(View.GONE, view(R.id.ll_search_result).getVisibility());
    }

    @Test
    public void trackPlaysDownloadsAndRefreshes() {
        search("night");
        rows(R.id.lv_search_track, 4, R.id.track_title);
        // Tapping the second row plays it as type 1, sub-type 0, and all four shown tracks land in
        // slot 10.
        tap(R.id.lv_search_track, 1);
        assertPlaying("Midnight Tram", 1, 0);
        assertEquals(4, ((List<?>) slot(10)).size());
        // The playing icon only shows once the row is redrawn, so the wait reads the laid-out row
        // rather than a fresh getView.
        waitFor(() -> shownRow(R.id.lv_search_track, 1).findViewById(R.id.button_playing_song).getVisibility() == View.VISIBLE);

        shownRow(R.id.lv_search_track, 0).findViewById(R.id.button_add_to_playlist).performClick();
        // Add to playlist plays nothing; it starts SongToPlaylistActivity with the row's track
        // serialized under SELECTED_SONG.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongToPlaylistActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("Night Drive", ((LocalTrack) picker.getSerializableExtra("SELECTED_SONG")).getTitle());

        View download = shownRow(R.id.lv_search_track, 0).findViewById(R.id.button_download);
        download.performClick();
        // Downloads land under the app's external files dir in downloaded, named by title plus
        // .mp3; the wait needs both a non-empty file and the button hidden.
        File file = new File(activity.getExternalFilesDir(null), "downloaded/Night Drive.mp3");
        waitFor(() -> file.length() > 0 && download.getVisibility() == View.GONE);

        SwipeRefreshLayout refresh = view(R.id.srl_search_track);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        rows(R.id.lv_search_track, 4, R.id.track_title);
        waitFor(() -> !refresh.isRefreshing());
    }

    @Test
    public void personOpensTheirPlaylistsWhoseTracksPlay() {
        search("dj");
        assertEquals(Arrays.asList("DJ Nova", "DJ Okoro", "Dj Kestrel"), rows(R.id.lv_search_people, 3, R.id.tv_sc_people_name));
        // The first person's follower count is shown with a grouping comma.
        assertEquals("5,400", text(R.id.tv_sc_people_followers, shownRow(R.id.lv_search_people, 0)));
        // Search pager page 1 is people; tapping the first person opens an expandable list of
        // their playlists.
        openDetail(1, R.id.lv_search_people, 0, R.id.elv_search_people_detail);
        ExpandableListView playlists = view(R.id.elv_search_people_detail);
        // Waits on both the group count and the second group's children, since a playlist's tracks
        // can arrive after the groups.
        waitFor(() -> playlists.getExpandableListAdapter().getGroupCount() == 2
                && playlists.getExpandableListAdapter().getChildrenCount(1) == 2);
        assertEquals("Orbit Sessions", ((TrackInfo) playlists.getExpandableListAdapter().getGroup(1)).getTitle());
        playlists.expandGroup(1);
        // With group 1 expanded, flat position 2 is its first child (group 0 at 0, group 1 at 1),
        // so Slow Orbit of Orbit Sessions plays as sub-type 1 and both of that playlist's tracks
        // land in slot 11.
        playlists.performItemClick(null, 2, 0);
        assertPlaying("Slow Orbit", 1, 1);
        assertEquals(2, ((List<?>) slot(11)).size());
        // Drawn again while it plays, a track the API gives no stream URL keeps its mark.
        ((LocalTrack) playlists.getExpandableListAdapter().getChild(1, 0)).setPermalinkUrl(null);
        SessionInfo playing = (SessionInfo) slot(7);
        SessionInfo.update(playing.getAccessToken(), playing.getUserName(), null, playing.getEmail(), playing.isLoggedIn());
        View marked = playlists.getExpandableListAdapter().getChildView(1, 0, false, null, playlists);
        assertEquals(View.VISIBLE, marked.findViewById(R.id.iv_exp_item_playing).getVisibility());

        // A track of a person's playlist downloads, and its row keeps the downloaded mark when drawn again.
        LocalTrack track = (LocalTrack) playlists.getExpandableListAdapter().getChild(1, 1);
        // Asking for the child view with no convertView builds a fresh row whose download button
        // starts the download.
        View download = playlists.getExpandableListAdapter().getChildView(1, 1, true, null, playlists).findViewById(R.id.ib_exp_item_download);
        download.performClick();
        File file = new File(activity.getExternalFilesDir(null), "downloaded/" + track.getTitle() + ".mp3");
        waitFor(() -> file.length() > 0 && download.getVisibility() == View.GONE);
        // A second fresh row for the same child must hide the download button, so the downloaded
        // state comes from the track, not from the earlier view.
        View redrawn = playlists.getExpandableListAdapter().getChildView(1, 1, true, null, playlists);
        assertEquals(View.GONE, redrawn.findViewById(R.id.ib_exp_item_download).getVisibility());

        pressBack();
        // Back closes the detail: the wait ends when its list id is gone, and the people results
        // must still hold three rows.
        waitFor(() -> view(R.id.elv_search_people_detail) == null);
        rows(R.id.lv_search_people, 3, R.id.tv_sc_people_name);
    }

    /** An album's or a playlist's tracks: one plays, one downloads, and back returns to the results. */
    private void detailJob(int page, int previewList, int pick, int detailList, String played, int subType, int slot) {
        // Shared by the album and playlist jobs: page picks the search pager page, pick the
        // preview row, and subType and slot the values checked after the second track plays; that
        // slot must hold as many tracks as the detail list.
        openDetail(page, previewList, pick, detailList);
        ListView tracks = view(detailList);
        // More than one track is needed because the second is played and the first downloaded.
        waitFor(() -> tracks.getAdapter().getCount() > 1);
        tap(detailList, 1);
        assertPlaying(played, 1, subType);
        assertEquals(tracks.getAdapter().getCount(), ((List<?>) slot(slot)).size());
        waitFor(() -> shownRow(detailList, 1).findViewById(R.id.iv_search_pl_detail_item_playing).getVisibility() == View.VISIBLE);

        View download = shownRow(detailList, 0).findViewById(R.id.ib_search_pl_detail_item_download);
        download.performClick();
        String title = ((LocalTrack) tracks.getAdapter().getItem(0)).getTitle();
        File file = new File(activity.getExternalFilesDir(null), "downloaded/" + title + ".mp3");
        waitFor(() -> file.length() > 0 && download.getVisibility() == View.GONE);
        // Besides the file and the hidden button, the adapter's own track must report itself
        // downloaded.
        assertTrue(((LocalTrack) tracks.getAdapter().getItem(0)).isDownloaded());

        pressBack();
        waitFor(() -> view(detailList) == null);
    }

    @Test
    public void albumTracksPlayDownloadAndGoBack() {
        search("mix");
        assertEquals(Arrays.asList("Harbor Mix Vol. 1", "Copper Mix"), rows(R.id.lv_search_album, 2, R.id.tv_sc_playlist_name));
        // Page 2 is albums; Low Tide, the second track of the first album, plays as sub-type 2
        // with the album's tracks in slot 12.
        detailJob(2, R.id.lv_search_album, 0, R.id.lv_search_album_detail, "Low Tide", 2, 12);
        rows(R.id.lv_search_album, 2, R.id.tv_sc_playlist_name);
    }

    @Test
    public void playlistTracksPlayDownloadAndGoBack() {
        search("mix");
        rows(R.id.lv_search_playlist, 4, R.id.tv_sc_playlist_name);
        // Page 3 is playlists; the second preview opens and Glass Garden plays as sub-type 3 with
        // the playlist's tracks in slot 13.
        detailJob(3, R.id.lv_search_playlist, 1, R.id.lv_search_pl_detail, "Glass Garden", 3, 13);
        rows(R.id.lv_search_playlist, 4, R.id.tv_sc_playlist_name);
    }

    @Test
    public void offlineEveryTabShowsItsEmptyState() {
        search("night");
        rows(R.id.lv_search_track, 4, R.id.track_title);
        // With no active network the next search fails for every tab: all four lists end empty,
        // including tracks that held the previous query's results, and each shows its empty label.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        search("mix");
        int[][] tabs = {{R.id.lv_search_track, R.id.tv_search_track_no}, {R.id.lv_search_people, R.id.tv_search_people_no},
                {R.id.lv_search_album, R.id.tv_search_album_no}, {R.id.lv_search_playlist, R.id.tv_search_playlist_no}};
        for (int[] tab : tabs) {
            assertEquals(0, ((ListView) view(tab[0])).getAdapter().getCount());
            assertEquals(View.VISIBLE, view(tab[1]).getVisibility());
        }
    }
}
