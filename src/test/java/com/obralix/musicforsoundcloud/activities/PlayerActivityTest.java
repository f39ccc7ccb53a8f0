/*
 * End-to-end tests of PlayerActivity run against the real MainActivity and MusicService. setUp
 * launches the app with the chart country saved, waits until a client id has arrived and the chart
 * holds rows, gives every chart stream a ShadowMediaPlayer entry so it prepares and plays for
 * LENGTH ms, taps the first row to start the queue and calls openPlayer for the second tap. Each
 * test then presses the player's views and checks the outcome in the service, the database,
 * started intents, toasts or the views; tests that go back to MainActivity restart its controller
 * and, where needed, reopen the player. Time moves only when idle advances the paused looper, a
 * frame at a time.
 */
package com.obralix.musicforsoundcloud.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.TestSupport;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.service.MusicService;
import com.obralix.musicforsoundcloud.service.PlayerState;
import com.obralix.musicforsoundcloud.service.RepeatMode;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The player's jobs, each reached as a user would: a TopHit row plays, a second tap opens the player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /** The device's player plays each stream this long, whatever the catalogue says. */
    private static final int LENGTH = 20000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service's track list right after the first tap, kept so tests can compare titles by
     * position.
     */
    private List<LocalTrack> queue;
    private MusicService service;
    /**
     * Kept to move MainActivity through pause, stop, restart and resume as the player opens and
     * closes.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private PlayerActivity player;

    /** Moves the clock on frame by frame, so that each frame's traversal lets the queued work run. */
    private static void idle(long millis) {
        // Steps of at most 16 ms, one frame each; for 20 ms this advances 16 then 4, and for 0 it
        // only runs what is already due.
        for (long t = 0; t < millis; t += 16) TestSupport.advance(Math.min(16, millis - t));
        TestSupport.idle();
    }

    /** Waits up to 10 s of real time for work on other threads (downloads, Volley), a frame at a time. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 20 ms of real time and advances the looper 16 ms, so at most about
        // 8000 ms of looper time passes; a condition still false after 500 rounds fails the
        // assertion.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(16);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() {
        TestSupport.saveCountry("COUNTRY_ALL");
        mainController = TestSupport.launchMain();
        main = mainController.get();
        service = TestSupport.service();
        ListView chart = (ListView) main.findViewById(R.id.track_list_view_10);
        // The client id starts as the placeholder string and is replaced by the start-up request;
        // more than two rows makes sure queue.get(2) exists for the later tests.
        assertTrue(TestSupport.idleUntil(() -> !"YOUR_AD_UNIT_ID".equals(HomeConfig.clientId)
                && chart.getAdapter().getCount() > 2));
        for (int i = 0; i < chart.getAdapter().getCount(); i++) {
            LocalTrack t = (LocalTrack) chart.getAdapter().getItem(i);
            // Each entry is keyed by the exact URL string the player is expected to open,
            // permalink plus client id; preparation delay 0 makes the track prepare at once with a
            // length of LENGTH.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(t.getPermalinkUrl() + "?client_id=" + HomeConfig.clientId),
                    new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        // The first tap starts playback of the chart with row 0 current; idle(0) runs what the tap
        // posted without moving the clock.
        chart.performItemClick(chart.getChildAt(0), 0, 0);
        idle(0);
        queue = service.getTracks();
        player = openPlayer();
    }

    /** Taps the playing row again, which opens the player, and brings it up as MainActivity goes to the background. */
    private PlayerActivity openPlayer() {
        // Drains every activity start recorded so far, so that the next call returns only what the
        // coming tap starts.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        ListView chart = (ListView) main.findViewById(R.id.track_list_view_10);
        // Tapping the row that is already playing opens the player, as the asserted intent shows.
        chart.performItemClick(chart.getChildAt(0), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // MainActivity pauses before the player is created and stops after it is shown, the order
        // Android uses when one activity covers another.
        mainController.pause();
        // The art spins for as long as a track plays: frames come only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        // The intent from the tap is passed on, so the player gets whatever extras MainActivity
        // put in it.
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        mainController.stop();
        idle(20);
        return activity;
    }

    private View view(int id) {
        return player.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int icon(int id) {
        // Compares the resource id the drawable was created from, so icons are checked by
        // resource, not by pixels.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        view(id).performClick();
        // 20 ms lets a frame or two pass so the click's posted work and redraws run.
        idle(20);
    }

    /** Clicks the item titled title in the popup menu shown last; returns the titles it held. */
    private List<String> pickFromPopup(String title) {
        View content = shadowOf(app).getLatestPopupWindow().getContentView();
        // The popup's content is either the ListView itself or a container whose first child is
        // it.
        ListView list = (ListView) (content instanceof ListView ? content : ((ViewGroup) content).getChildAt(0));
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        // A null title only collects the titles without clicking anything.
        if (title != null) list.performItemClick(null, titles.indexOf(title), 0);
        idle(0);
        return titles;
    }

    @Test
    public void controlsPlayPauseNextPreviousSeekShuffleRepeat() {
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals(queue.get(0).getTitle(), text(R.id.tv_song_title));
        assertEquals(queue.get(0).getAuthor(), text(R.id.tv_song_artist));
        // The expected length comes from parsing getStreamUrl as milliseconds, not from LENGTH, so
        // the label shows the track's own length rather than the player's.
        assertEquals(AppUtils.formatDuration(Long.parseLong(queue.get(0).getStreamUrl())), text(R.id.tv_duration));
        click(R.id.ib_play);
        assertEquals(PlayerState.PAUSED, service.getPlayerState());
        assertEquals(R.drawable.ic_play_max, icon(R.id.ib_play));
        click(R.id.ib_play);
        assertEquals(R.drawable.ic_pause_max, icon(R.id.ib_play));
        click(R.id.ib_next);
        assertEquals(queue.get(1).getTitle(), text(R.id.tv_song_title));
        click(R.id.ib_prev);
        assertEquals(queue.get(0).getTitle(), text(R.id.tv_song_title));

        // The buffer bar follows the player, and the thumb stops at the buffered part.
        SeekBar bar = (SeekBar) view(R.id.sb_progress);
        MediaPlayer.OnBufferingUpdateListener buffering =
                ReflectionHelpers.getField(service.getPlayer(), "mOnBufferingUpdateListener");
        // The listener is read from the platform MediaPlayer's private field and called directly
        // with 40 percent, as if the stream had buffered that far.
        buffering.onBufferingUpdate(service.getPlayer(), 40);
        idle(1000);
        assertEquals(40, bar.getSecondaryProgress());
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        seek.onProgressChanged(bar, 60, true);
        // Dragging to 60 is held at 40, because the thumb may not pass the buffered part.
        assertEquals(40, bar.getProgress());
        seek.onStopTrackingTouch(bar);
        idle(250);
        // 40 percent of 20000 ms is 8000 ms; the 300 ms tolerance covers the 250 ms of playback
        // after the seek.
        assertEquals(LENGTH * 40 / 100, service.getCurrentPosition(), 300);
        assertEquals(AppUtils.formatDuration(service.getCurrentPosition()), text(R.id.tv_position));

        click(R.id.ib_shuffle);
        assertTrue(service.isShuffle());
        assertEquals(R.drawable.ic_shuffter_sel, icon(R.id.ib_shuffle));
        // The icons and modes line up by index, in the order three presses reach them from the
        // mode the player starts in.
        int[] icons = {R.drawable.ic_repeat_all, R.drawable.ic_repeat_one, R.drawable.ic_no_repeat};
        RepeatMode[] modes = {RepeatMode.REPEAT_ALL, RepeatMode.REPEAT_CURRENT, RepeatMode.REPEAT_NONE};
        for (int i = 0; i < 3; i++) {
            click(R.id.ib_repeat);
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(icons[i], icon(R.id.ib_repeat));
        }
    }

    @Test
    public void trackEndMovesOnAndTellsMainActivity() throws Exception {
        // 21000 ms covers the 20000 ms track plus slack, so completion moves the service on to
        // queue.get(1).
        idle(LENGTH + 1000);
        assertEquals(queue.get(1).getTitle(), text(R.id.tv_song_title));
        click(R.id.ib_home);
        // MainActivity comes back to the foreground before the second track ends; the test then
        // waits for queue.get(2) to head the database's recent tracks.
        mainController.restart().resume();
        idle(LENGTH + 1000);
        waitFor(() -> queue.get(2).getTitle().equals(
                MusicDatabase.getInstance(app).getRecentTracks().get(0).getTitle()));
    }

    @Test
    public void queuePageListsTheQueueAndPlaysATappedTrack() {
        ((ViewPager) view(R.id.vp_playlist)).setCurrentItem(0);
        // Page 0 of the inner pager holds the queue list; idle(0) lets the pager lay it out.
        idle(0);
        ListView list = (ListView) view(R.id.lv_playlist);
        assertEquals(queue.size(), list.getAdapter().getCount());
        // Position 2 is tapped; that row must become both the service's current track and the
        // player's title.
        list.performItemClick(null, 2, 2);
        idle(0);
        assertEquals(queue.get(2).getTitle(), service.getCurrentTrack().getTitle());
        assertEquals(queue.get(2).getTitle(), text(R.id.tv_song_title));
    }

    @Test
    public void nowPlayingPageShowsTheArtSpinningWhilePlaying() throws Exception {
        ImageView art = (ImageView) view(R.id.iv_song_avatar);
        // The spin is a view animation present while playing; the artwork bitmap arrives later
        // from another thread, wrapped as a RoundedBitmapDrawable.
        assertNotNull(art.getAnimation());
        waitFor(() -> art.getDrawable() instanceof RoundedBitmapDrawable);
        click(R.id.ib_play);
        // Pausing removes the animation from the view rather than leaving it attached.
        assertNull(art.getAnimation());
        // With no file path, the next track's art is the default big drawable rather than a loaded
        // image.
        queue.get(1).setFilePath(null);
        click(R.id.ib_next);
        assertEquals(R.drawable.ic_img_song_df_big, shadowOf(art.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void favouriteToggleAndAddToPlaylist() {
        MusicDatabase db = MusicDatabase.getInstance(app);
        click(R.id.ib_favorite);
        // The first press adds the current track to the Favorites playlist and the second removes
        // it, each also switching the icon.
        assertEquals(queue.get(0).getTitle(), db.getPlaylistTracks("Favorites").get(0).getTitle());
        assertEquals(R.drawable.ic_favorite_active, icon(R.id.ib_favorite));
        click(R.id.ib_favorite);
        assertTrue(db.getPlaylistTracks("Favorites").isEmpty());
        assertEquals(R.drawable.ic_favorite, icon(R.id.ib_favorite));

        db.createPlaylist("Road");
        click(R.id.ib_more);
        // "Add to playlist" opens a second popup listing playlists; it holds only "Road", and
        // picking it adds the current track there.
        pickFromPopup("Add to playlist");
        List<String> playlists = pickFromPopup("Road");
        assertEquals(List.of("Road"), playlists);
        assertEquals(queue.get(0).getTitle(), db.getPlaylistTracks("Road").get(0).getTitle());
    }

    @Test
    public void downloadSavesThePlayingTrackForLocalDownloaded() throws Exception {
        String title = queue.get(0).getTitle();
        click(R.id.ib_download);
        // The expected file is named after the title, under downloaded/ in the app's external
        // files directory.
        File file = new File(app.getExternalFilesDir(null), "downloaded/" + title + ".mp3");
        // The button hides once the download on another thread finishes, so its visibility is the
        // signal that the file can be checked.
        waitFor(() -> view(R.id.ib_download).getVisibility() == View.GONE);
        assertTrue(file.length() > 0);
        click(R.id.ib_home);
        mainController.restart().resume();
        // After returning, MainActivity's track_list_view_4 list must come to include a LocalTrack
        // with the same title.
        ListView downloaded = (ListView) main.findViewById(R.id.track_list_view_4);
        waitFor(() -> {
            for (int i = 0; i < downloaded.getAdapter().getCount(); i++) {
                Object item = downloaded.getAdapter().getItem(i);
                if (item instanceof LocalTrack && title.equals(((LocalTrack) item).getTitle())) return true;
            }
            return false;
        });
    }

    @Test
    public void sleepTimerStopsPlaybackAndTurnsOff() {
        click(R.id.ib_timer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Switch) dialog.findViewById(R.id.sw_duration)).setChecked(true);
        setMinutes(dialog, 2);
        // Two minutes on the bar make 120000 ms; exact equality holds because the looper clock,
        // and elapsedRealtime with it, does not move between the slider release and this read.
        assertEquals(SystemClock.elapsedRealtime() + 120000, service.getTimerDeadline());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(20);
        // The positive button closes the dialog and leaves the timer running.
        assertFalse(dialog.isShowing());

        // Opened again, it shows the running timer, and switching it off clears the deadline.
        click(R.id.ib_timer);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Switch on = (Switch) dialog.findViewById(R.id.sw_duration);
        assertTrue(on.isChecked());
        on.setChecked(false);
        // Unchecking the switch takes effect at once, without the positive button.
        assertEquals(0, service.getTimerDeadline());

        view(R.id.ib_repeat).performClick();
        on.setChecked(true);
        setMinutes(dialog, 1);
        // With a one-minute timer, playback is still on at 59000 ms and stopped by 61000 ms, the
        // stop also resetting the play icon.
        idle(59000);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        idle(2000);
        assertEquals(PlayerState.STOPPED, service.getPlayerState());
        assertEquals(R.drawable.ic_play_max, icon(R.id.ib_play));
    }

    private static void setMinutes(AlertDialog dialog, int minutes) {
        // setProgress alone does not fire onStopTrackingTouch, so the listener is called by hand;
        // the bar's value is in minutes, as the 120000 ms check shows.
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.sb_timer);
        bar.setProgress(minutes);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void backgroundIsChosenSavedAndShownAgain() {
        click(R.id.ib_bg);
        ShadowActivity.IntentForResult started =
                shadowOf(player).getNextStartedActivityForResult();
        // 20 is the request code the player uses for the background chooser.
        assertEquals(20, started.requestCode);
        BgChooserActivity chooser = Robolectric.buildActivity(BgChooserActivity.class, started.intent).setup().get();
        // One step forward from the chooser's start selects bg2, which the set button returns
        // under SELECTED_WALLPAPER while finishing the chooser.
        chooser.findViewById(R.id.iv_next_bg).performClick();
        chooser.findViewById(R.id.btn_set_bg).performClick();
        assertTrue(chooser.isFinishing());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(R.drawable.bg2, result.getIntExtra("SELECTED_WALLPAPER", 0));
        // The chooser's result is delivered by hand, since the two activities were built
        // separately.
        shadowOf(player).receiveResult(started.intent, shadowOf(chooser).getResultCode(), result);
        assertEquals(R.drawable.bg2, shadowOf(view(R.id.rl_app_bg).getBackground()).getCreatedFromResId());

        click(R.id.ib_home);
        mainController.restart().resume();
        // A fresh PlayerActivity shows bg2 too, so the choice outlives the activity that made it.
        player = openPlayer();
        assertEquals(R.drawable.bg2, shadowOf(view(R.id.rl_app_bg).getBackground()).getCreatedFromResId());
    }

    @Test
    public void ringtoneNeedsADownloadedTrack() throws Exception {
        click(R.id.ib_more);
        pickFromPopup("Set as ringtone");
        // The streamed track has no local file, so the first try only shows the download-first
        // toast.
        assertEquals(app.getString(R.string.msg_please_download_first), ShadowToast.getTextOfLatestToast());

        File file = new File(app.getExternalFilesDir(null), "downloaded/Tune.mp3");
        file.getParentFile().mkdirs();
        // An empty file is enough: the shadow player prepares it from the MediaInfo registered for
        // its path.
        new java.io.FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        LocalTrack tune = new LocalTrack("Tune", "Me", "1000", file.getPath(), true);
        service.setCurrentTrack(tune);
        service.playCurrentTrack();
        idle(0);
        // The fake MediaStore is registered before the second try so that its insert is captured.
        TestSupport.MediaSongs.register();
        click(R.id.ib_more);
        pickFromPopup("Set as ringtone");
        assertEquals("[Tune] " + app.getString(R.string.msg_set_as_ringtone), ShadowToast.getTextOfLatestToast());
        // The last inserted values are read, since the static list may still hold rows from
        // earlier tests.
        ContentValues ringtone = TestSupport.MediaSongs.inserted.get(TestSupport.MediaSongs.inserted.size() - 1);
        assertEquals(file.getPath(), ringtone.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, ringtone.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
    }

    @Test
    public void soundEffectsOpenThePanelOrSayNotSupported() {
        click(R.id.ib_more);
        pickFromPopup("Sound effects");
        Intent panel = shadowOf(player).getNextStartedActivity();
        // Robolectric records a started intent whether or not an app can handle it, so the panel
        // intent is seen; it carries the service's audio session.
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, panel.getAction());
        assertEquals(service.getAudioSessionId(), panel.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));

        // With activity checking on, an intent that nothing resolves makes startActivity throw
        // ActivityNotFoundException, and the player answers with the not-supported toast.
        shadowOf(app).checkActivities(true);
        click(R.id.ib_more);
        pickFromPopup("Sound effects");
        assertEquals(app.getString(R.string.msg_no_support_sound_effect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackPageToAMatchingApp() {
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.ComposerActivity";
        // A matching app is registered for text/plain ACTION_SEND only; what starts is a wrapper
        // intent whose EXTRA_INTENT is the send intent aimed at that package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        click(R.id.ib_share_sc);
        Intent sent = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", sent.getPackage());
        // The shared text is the title, a colon and space, then the track's URI.
        assertEquals(queue.get(0).getTitle() + ": " + queue.get(0).getUri(), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void homeButtonAndBackReturnToMainActivity() {
        // Read first, since the counter is static and earlier tests may have raised it.
        int returns = HomeConfig.interstitialCounter;
        click(R.id.ib_home);
        assertTrue(player.isFinishing());
        mainController.restart().resume();
        player = openPlayer();
        player.onBackPressed();
        assertTrue(player.isFinishing());
        // Each return to MainActivity, by the home button and then by back, adds one, and an
        // interstitial is then marked pending.
        assertEquals(returns + 2, HomeConfig.interstitialCounter);
        assertTrue(HomeConfig.interstitialPending);
    }

    @Test
    public void shareWithNoListedAppInstalledStaysOnThePlayer() {
        click(R.id.ib_share_sc);
        // With no matching app registered, nothing starts and the player does not finish.
        assertNull(shadowOf(player).getNextStartedActivity());
        assertFalse(player.isFinishing());
    }

    @Test
    public void aTrackWithoutAPermalinkIsFavouredAndUnfavoured() {
        // A null permalink must not stop the favourite toggle; the playlist is empty again after
        // the second press.
        service.getCurrentTrack().setPermalinkUrl(null);
        click(R.id.ib_favorite);
        assertEquals(R.drawable.ic_favorite_active, icon(R.id.ib_favorite));
        click(R.id.ib_favorite);
        assertEquals(R.drawable.ic_favorite, icon(R.id.ib_favorite));
        assertTrue(MusicDatabase.getInstance(app).getPlaylistTracks("Favorites").isEmpty());
    }

    @Test
    public void theBarFollowsPlaybackAgainAfterATouchWhileTheTrackPrepares() {
        // This entry replaces the one from setUp with a 1000 ms preparation delay, so the next
        // track stays in PREPARING while the bar is touched and released.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(queue.get(1).getPermalinkUrl() + "?client_id=" + HomeConfig.clientId),
                new ShadowMediaPlayer.MediaInfo(LENGTH, 1000));
        click(R.id.ib_next);
        assertEquals(PlayerState.PREPARING, service.getPlayerState());
        SeekBar bar = (SeekBar) view(R.id.sb_progress);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        seek.onStopTrackingTouch(bar);
        // 3500 ms covers the 1000 ms preparation and further progress ticks, after which the
        // position label follows the player again.
        idle(1000 + 2500);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals(AppUtils.formatDuration(service.getCurrentPosition()), text(R.id.tv_position));
    }

    @Test
    public void theServiceIsUnboundAtEveryStop() {
        // One binding is held on entry, the one the open player made.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // a second player screen stops before the service has connected
        ActivityController<PlayerActivity> second = Robolectric.buildActivity(PlayerActivity.class).create().start();
        second.stop();
        idle(20);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // it starts again, and the service goes away unexpectedly before the screen stops
        second.restart();
        idle(20);
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        assertEquals(2, bound.size());
        // The second connection is told the service went away; its stop must still unbind it,
        // bringing the count back to one.
        bound.get(1).onServiceDisconnected(null);
        second.stop();
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }
}
