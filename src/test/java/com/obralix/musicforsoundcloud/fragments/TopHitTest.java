/*
 * Exercises the top-hits chart from launch: the saved country chooses between a worldwide list and
 * a per-country chart built from five paged requests, with pull to refresh, offline failure, page
 * answers arriving out of order or failing, reloads overlapping a load, and the polling timer
 * ending when its screen goes away. Later tests tap rows to play and reopen the player, press
 * toolbar and row buttons that start other screens, and download tracks into the local library.
 * start is the usual entry: it saves the country, launches MainActivity and waits for rows or the
 * fail text, leaving activity and list for the helpers.
 */
package com.obralix.musicforsoundcloud.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.obralix.musicforsoundcloud.TestSupport.idle;
import static com.obralix.musicforsoundcloud.TestSupport.saveCountry;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.bumptech.glide.request.Request;
import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.TestSupport;
import com.obralix.musicforsoundcloud.activities.PlayerActivity;
import com.obralix.musicforsoundcloud.activities.SettingsActivity;
import com.obralix.musicforsoundcloud.activities.SongToPlaylistActivity;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.SessionInfo;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.network2.RequestManager;
import com.obralix.musicforsoundcloud.network2.RequestType;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** TopHit from the app's start, with the servers' stand-in behind it (stubs/catalogue.json). */
@RunWith(RobolectricTestRunner.class)
public class TopHitTest {
    /** The stand-in's chart for "us": three pages of three, most played first. */
    private static final List<String> US_CHART = Arrays.asList("Northern Night", "Slow Orbit", "Glass Garden",
            "Night Drive", "Summer Static", "Midnight Tram", "Last Ferry", "Low Tide");
    private MainActivity activity;
    private ListView list;

    private void start(String country) {
        saveCountry(country);
        activity = TestSupport.launchMain().get();
        list = activity.findViewById(R.id.track_list_view_10);
        // Either outcome ends the wait, since an empty or failed chart never lays out a row.
        waitFor(() -> list.getChildCount() > 0 || fail().getVisibility() == View.VISIBLE);
    }

    private static void waitFor(BooleanSupplier done) {
        assertTrue(TestSupport.idleUntil(done));
    }

    private TextView fail() {
        return activity.findViewById(R.id.textView_tab_song_fail_2);
    }

    /**
     * Every element is cast to LocalTrack, so a list holding anything else throws.
     */
    private static List<String> titlesOf(List<?> tracks) {
        List<String> out = new ArrayList<>();
        for (Object t : tracks) out.add(((LocalTrack) t).getTitle());
        return out;
    }

    private List<String> titles() {
        List<Object> rows = new ArrayList<>();
        // Reads the adapter's items rather than visible children, so rows off screen count too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i));
        return titlesOf(rows);
    }

    /** The stand-in's answers to the five "us" chart pages (index 1 to 5). */
    private static String[] usPages() throws Exception {
        // Index 0 stays null so pages[p] matches page number p, the tag the fragment's callbacks
        // take.
        String[] pages = new String[6];
        for (int p = 1; p <= 5; p++) {
            // Page p for country us is requested with its query packed through AppUtils.encode
            // into one parameter; the answers are fetched here so later tests can hand them to the
            // fragment in any order.
            String url = "https://backend.example/sapi.php?param=" + AppUtils.encode("version=1&type=2&p=" + p + "&cn=us");
            try (InputStream in = new URL(url).openStream()) {
                pages[p] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        return pages;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void tapRow(int position) {
        // Clicks the laid-out child, so position must be on screen; idling lets the click's work
        // finish before the assertions.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private void redraw() {
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        idle();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void worldwideChartShowsRowsAndPullToRefreshLoadsTheSavedCountry() throws Exception {
        start("COUNTRY_ALL");
        // The worldwide chart holds 12 tracks; its first row shows likes and plays shortened with
        // a k and two decimals, and the duration as mm:ss.
        assertEquals(12, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals(Arrays.asList("Northern Night", "DJ Okoro", "1.29k", "97.40k", "04:03"), Arrays.asList(text(row, R.id.track_title_1),
                text(row, R.id.track_author_1), text(row, R.id.track_likes_1), text(row, R.id.track_play_1), text(row, R.id.track_duration_1)));
        assertEquals(View.GONE, fail().getVisibility());

        // Saving us only takes effect at the next refresh, which loads the 8-track country chart
        // and stops the spinner.
        saveCountry("us");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.list_swipe_refresh_layout_10);
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(refresh, "mListener");
        pull.onRefresh();
        waitFor(() -> list.getAdapter().getCount() == 8);
        assertEquals(US_CHART, titles());
        assertFalse(refresh.isRefreshing());

        // Without a network the refresh fails: the fail text shows and the adapter is emptied
        // rather than left on the earlier chart.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        pull.onRefresh();
        waitFor(() -> fail().getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void countryChartWaitsForAllFivePagesAndKeepsThePageOrder() throws Exception {
        // Country zz answers five empty pages, so start ends on the fail text.
        start("zz");
        // Five empty pages: the fail text shows.
        assertEquals(View.VISIBLE, fail().getVisibility());
        String[] pages = usPages();
        // The answers to the reload's five requests are handed over in another order than the pages'.
        RequestQueue queue = RequestManager.getInstance(activity).getRequestQueue();
        // With the Volley queue stopped, the reload's own requests get no answer and the test
        // feeds the callbacks by hand, tagging each with its page number.
        queue.stop();
        saveCountry("us");
        TopHitFragment topHit = TestSupport.page(activity, 0);
        topHit.reload();
        // Pages 3 and 1 succeed while 5 times out and 4 fails to parse; failed pages still count
        // as answered, so the chart shows once page 2, the last outstanding one, arrives, in page
        // order 1 to 3 rather than arrival order.
        topHit.logSuccess(RequestType.TOP_TRACK_COUNTRY, "3", pages[3]);
        topHit.logErrorResponse(RequestType.TOP_TRACK_COUNTRY, "5", "timeout");
        topHit.logSuccess(RequestType.TOP_TRACK_COUNTRY, "1", pages[1]);
        topHit.logParseFailure(RequestType.TOP_TRACK_COUNTRY, "4", "parse error");
        // Idling 300 ms gives an early display time to happen, so the empty count proves the
        // fragment waits for every page.
        TestSupport.idleFor(300);
        assertEquals(0, list.getAdapter().getCount());
        topHit.logSuccess(RequestType.TOP_TRACK_COUNTRY, "2", pages[2]);
        waitFor(() -> list.getAdapter().getCount() == 8);
        assertEquals(US_CHART, titles());
        // Emptying and restarting the queue keeps its stopped state from reaching later work.
        queue.cancelAll(r -> true);
        queue.start();
    }

    @Test
    public void aReloadDuringALoadStillShowsAndALoadLeftByItsScreenStopsPolling() throws Exception {
        saveCountry("us");
        ActivityController<MainActivity> controller = TestSupport.launchMain();
        activity = controller.get();
        list = activity.findViewById(R.id.track_list_view_10);
        waitFor(() -> list.getAdapter().getCount() == 8);
        String[] pages = usPages();
        RequestQueue queue = RequestManager.getInstance(activity).getRequestQueue();
        queue.stop();
        TopHitFragment topHit = TestSupport.page(activity, 0);
        // A pull to refresh after three pages: the first load's last two come in with the new load's five.
        topHit.reload();
        for (int p = 1; p <= 3; p++) topHit.logSuccess(RequestType.TOP_TRACK_COUNTRY, "" + p, pages[p]);
        topHit.reload();
        for (int p : new int[]{4, 5, 1, 2, 3, 4, 5}) topHit.logSuccess(RequestType.TOP_TRACK_COUNTRY, "" + p, pages[p]);
        waitFor(() -> activity.findViewById(R.id.pbLoading2).getVisibility() == View.GONE);
        assertEquals(US_CHART, titles());

        // Timer threads are found by their default Timer- name; exactly one new one must appear
        // after a reload, the load's polling timer.
        Set<Thread> before = timerThreads();
        topHit.reload();
        Set<Thread> polling = timerThreads();
        polling.removeAll(before);
        assertEquals(1, polling.size());
        // Destroying the activity while that load is pending must end the timer thread.
        controller.pause().stop().destroy();
        waitFor(() -> !polling.iterator().next().isAlive());
        queue.cancelAll(r -> true);
        queue.start();
    }

    private static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        // java.util.Timer names threads created without a name Timer- followed by a number, and
        // getAllStackTraces covers every live thread.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-")) timers.add(t);
        return timers;
    }

    @Test
    public void tapPlaysTheChartThenOpensThePlayerAndRecordsRecents() throws Exception {
        start("COUNTRY_ALL");
        List<String> chart = titles();
        for (int i = 0; i < 2; i++) {
            LocalTrack t = (LocalTrack) list.getAdapter().getItem(i);
            // Registers 200000 ms media under the permalink with the client_id query appended, the
            // data source the player is given, so only the first two tracks are set up to prepare.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(t.getPermalinkUrl() + "?client_id=" + HomeConfig.clientId),
                    new ShadowMediaPlayer.MediaInfo(200000, 0));
        }
        // Tapping row 1 then row 0 leaves row 0 playing with the whole chart as the service's
        // track list; recents are newest first, so they read row 0 then row 1.
        tapRow(1);
        tapRow(0);
        waitFor(() -> TestSupport.service().isPlaying());
        assertEquals(chart.get(0), TestSupport.service().getCurrentTrack().getTitle());
        assertEquals(chart, titlesOf(TestSupport.service().getTracks()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fab_playing).getVisibility());
        waitFor(() -> list.getChildAt(0).findViewById(R.id.button_playing_song_1).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.button_playing_song_1).getVisibility());
        // Recent: newest first.
        waitFor(() -> titlesOf(MusicDatabase.getInstance(activity).getRecentTracks()).equals(chart.subList(0, 2)));

        // Drains intents started earlier so the next one read comes from this tap.
        while (nextStarted() != null) { }
        // A tap on the row already playing opens PlayerActivity.
        tapRow(0);
        assertEquals(PlayerActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aPlayingRowWithoutStreamUrlIsDrawnMarked() {
        start("COUNTRY_ALL");
        // A track the API lists without a stream URL, playing from the chart.
        LocalTrack t = (LocalTrack) list.getAdapter().getItem(0);
        // Slot 4 is set to 0 and slot 7 to a session built from the track's title and author with
        // a null third argument and not logged in; after a redraw the row must still show its
        // playing icon though the track has no URL.
        t.setPermalinkUrl(null);
        AppDataStore.getInstance().put(4, 0);
        AppDataStore.getInstance().put(7, SessionInfo.update(t.getTitle(), t.getAuthor(), null, "", false));
        redraw();
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.button_playing_song_1).getVisibility());
    }

    @Test
    public void toolbarAndRowButtonsOpenTheirScreens() throws Exception {
        start("COUNTRY_ALL");
        // Drains intents from the launch so each assertion reads the button's own intent.
        while (nextStarted() != null) { }
        activity.findViewById(R.id.toolbar_tophit_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The third row's add button starts SongToPlaylistActivity with that row's track.
        list.getChildAt(2).findViewById(R.id.button_add_to_playlist_1).performClick();
        Intent pick = nextStarted();
        assertEquals(SongToPlaylistActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(titles().get(2), ((LocalTrack) pick.getSerializableExtra("SELECTED_SONG")).getTitle());

        // The favorite button leaves a Favorites playlist in the database and shows it: main pager
        // page 4 with a PlaylistDetailFragment under tag FRAG_DETAIL.
        activity.findViewById(R.id.toolbar_tophit_favorite).performClick();
        idle();
        assertNotNull(MusicDatabase.getInstance(activity).getPlaylist("Favorites"));
        assertEquals(4, ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("FRAG_DETAIL") instanceof PlaylistDetailFragment);
    }

    /** Under the start's native graphics, where decoding the saved artwork needs java.io opened (pom.xml). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadSavesTheTrackForLocalOrGivesTheButtonBack() throws Exception {
        start("COUNTRY_ALL");
        File folder = new File(activity.getExternalFilesDir(null), "downloaded");
        String ok = titles().get(0), bad = titles().get(1);
        String clientId = HomeConfig.clientId;

        // An invalid client id makes the second row's download fail with a toast; the saved id is
        // restored before the next download.
        HomeConfig.clientId = "not-issued";
        list.getChildAt(1).findViewById(R.id.button_download_1).performClick();
        waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        // The loading gif's load runs on Glide's threads: it lands before the redraw, not after.
        Request loading = (Request) list.getChildAt(1).findViewById(R.id.button_download_1).getTag();
        waitFor(() -> loading.isComplete() || loading.isFailed());
        // After a redraw too, the row gives the download button back.
        redraw();
        ImageButton badButton = list.getChildAt(1).findViewById(R.id.button_download_1);
        assertEquals(View.VISIBLE, badButton.getVisibility());
        // After the failure the row shows the plain download icon again and no file is left
        // behind.
        assertEquals(R.drawable.ic_download_mini, shadowOf(badButton.getDrawable()).getCreatedFromResId());
        assertFalse(new File(folder, bad + ".mp3").exists());

        HomeConfig.clientId = clientId;
        View button = list.getChildAt(0).findViewById(R.id.button_download_1);
        button.performClick();
        // While a download runs, the button's content description is Gif.
        assertEquals("Gif", button.getContentDescription());
        waitFor(() -> "Download completed".equals(ShadowToast.getTextOfLatestToast()));
        // A finished download leaves the mp3, a png of the artwork under trackart, and a
        // title-tab-author line in downloaded_authors.txt.
        assertTrue(new File(folder, ok + ".mp3").length() > 0);
        assertTrue(new File(folder, "trackart/" + ok + ".png").exists());
        assertTrue(Files.readAllLines(new File(folder, "downloaded_authors.txt").toPath()).contains(ok + "\tDJ Okoro"));
        redraw();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.button_download_1).getVisibility());
        // With its download button gone, the row still gives its texts their width.
        assertTrue(list.getChildAt(0).findViewById(R.id.track_title_1).getWidth() > 0);
        // The local tab's list must show the new file with a laid-out title, and slot 3 must then
        // hold exactly one track.
        ListView local = activity.findViewById(R.id.track_list_view_4);
        waitFor(() -> {
            for (int i = 0; i < local.getChildCount(); i++) {
                TextView title = local.getChildAt(i).findViewById(R.id.track_title_2);
                if (title != null && ok.equals(title.getText().toString()) && title.getWidth() > 0) return true;
            }
            return false;
        });
        List<?> downloaded = (List<?>) AppDataStore.getInstance().get(3);
        assertEquals(1, downloaded.size());
    }
}
