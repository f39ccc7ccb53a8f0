package com.obralix.musicforsoundcloud.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.Profile;
import com.obralix.musicforsoundcloud.network.AppDataStore;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The player's jobs, each started as a user would: TopHit row tap, the now-playing button, then the player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /** The device's player plays each stream this long, whatever the catalogue says. */
    private static final int LENGTH = 5000;
    private final Application app = RuntimeEnvironment.getApplication();
    private List<LocalTrack> queue;
    private MusicService service;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private PlayerActivity player;

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void setUp() throws Exception {
        // The process-wide state a new app process would start without.
        for (int slot = 1; slot <= 13; slot++) AppDataStore.getInstance().put(slot, null);
        ReflectionHelpers.setStaticField(MusicDatabase.class, "instance", null);
        app.getSharedPreferences("com.obralix.musicforsoundcloud.COUNTRY_PREF", Context.MODE_PRIVATE)
                .edit().putString("COUNTRY_SEL", "COUNTRY_ALL").commit();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(null));
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        System.err.println("T main " + System.currentTimeMillis());
        waitFor(() -> !"YOUR_AD_UNIT_ID".equals(HomeConfig.adUnitId) && AppDataStore.getInstance().get(6) != null);
        System.err.println("T loaded " + System.currentTimeMillis());
        for (LocalTrack t : (List<LocalTrack>) AppDataStore.getInstance().get(6)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(t.getPermalinkUrl() + "?client_id=" + HomeConfig.adUnitId),
                    new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
        }
        ((ListView) main.findViewById(R.id.track_list_view_10)).performItemClick(null, 0, 0);
        idle(0);
        queue = service.getTracks();
        player = openPlayer();
        System.err.println("T player " + System.currentTimeMillis());
    }

    private PlayerActivity openPlayer() {
        View fab = main.findViewById(R.id.fab_playing);
        long now = SystemClock.uptimeMillis();
        fab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        fab.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent intent = shadowOf(main).getNextStartedActivity();
        System.err.println("STARTED " + intent + " " + intent.getExtras());
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        mainController.pause();
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        mainController.stop();
        idle(0);
        return activity;
    }

    private View view(int id) {
        return player.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        view(id).performClick();
        idle(0);
    }

    /** Clicks the item titled title in the popup menu shown last; returns the titles it held. */
    private List<String> pickFromPopup(String title) {
        ListView list = (ListView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(android.R.id.list);
        if (list == null) list = (ListView) ((ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        }
        if (title != null) list.performItemClick(null, titles.indexOf(title), 0);
        idle(0);
        return titles;
    }

    @Test
    public void controlsPlayPauseNextPreviousSeekShuffleRepeat() {
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals(queue.get(0).getTitle(), text(R.id.tv_song_title));
        assertEquals(queue.get(0).getAuthor(), text(R.id.tv_song_artist));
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
        buffering.onBufferingUpdate(service.getPlayer(), 40);
        idle(1000);
        assertEquals(40, bar.getSecondaryProgress());
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        seek.onProgressChanged(bar, 60, true);
        assertEquals(40, bar.getProgress());
        seek.onStopTrackingTouch(bar);
        idle(250);
        assertEquals(LENGTH * 40 / 100, service.getCurrentPosition(), 300);
        assertEquals(AppUtils.formatDuration(service.getCurrentPosition()), text(R.id.tv_position));

        click(R.id.ib_shuffle);
        assertTrue(service.isShuffle());
        assertEquals(R.drawable.ic_shuffter_sel, icon(R.id.ib_shuffle));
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
        System.err.println("T a " + System.currentTimeMillis());
        idle(LENGTH + 100);
        System.err.println("T b " + System.currentTimeMillis());
        assertEquals(queue.get(1).getTitle(), text(R.id.tv_song_title));
        click(R.id.ib_home);
        mainController.restart().resume();
        idle(LENGTH + 100);
        waitFor(() -> queue.get(2).getTitle().equals(
                MusicDatabase.getInstance(app).getRecentTracks().get(0).getTitle()));
    }

    @Test
    public void queuePageListsTheQueueAndPlaysATappedTrack() {
        ((android.support.v4.view.ViewPager) view(R.id.vp_playlist)).setCurrentItem(0);
        idle(0);
        ListView list = (ListView) view(R.id.lv_playlist);
        assertEquals(queue.size(), list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        idle(0);
        assertEquals(queue.get(2).getTitle(), service.getCurrentTrack().getTitle());
        assertEquals(queue.get(2).getTitle(), text(R.id.tv_song_title));
    }

    @Test
    public void nowPlayingPageShowsTheArtSpinningWhilePlaying() throws Exception {
        ImageView art = (ImageView) view(R.id.iv_song_avatar);
        assertNotNull(art.getAnimation());
        waitFor(() -> art.getDrawable() instanceof android.support.v4.graphics.drawable.RoundedBitmapDrawable);
        click(R.id.ib_play);
        assertNull(art.getAnimation());
        queue.get(1).setFilePath(null);
        click(R.id.ib_next);
        assertEquals(R.drawable.ic_img_song_df_big, shadowOf(art.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void favouriteToggleAndAddToPlaylist() {
        MusicDatabase db = MusicDatabase.getInstance(app);
        click(R.id.ib_favorite);
        assertEquals(queue.get(0).getTitle(), db.getPlaylistTracks("Favorites").get(0).getTitle());
        assertEquals(R.drawable.ic_favorite_active, icon(R.id.ib_favorite));
        click(R.id.ib_favorite);
        assertTrue(db.getPlaylistTracks("Favorites").isEmpty());
        assertEquals(R.drawable.ic_favorite, icon(R.id.ib_favorite));

        db.createPlaylist("Road");
        click(R.id.ib_more);
        pickFromPopup("Add to playlist");
        List<String> playlists = pickFromPopup("Road");
        assertEquals(List.of("Road"), playlists);
        assertEquals(queue.get(0).getTitle(), db.getPlaylistTracks("Road").get(0).getTitle());
    }

    @Test
    public void downloadSavesThePlayingTrackForLocalDownloaded() throws Exception {
        String title = queue.get(0).getTitle();
        click(R.id.ib_download);
        File file = new File(app.getExternalFilesDir(null), "downloaded/" + title + ".mp3");
        waitFor(() -> view(R.id.ib_download).getVisibility() == View.GONE);
        assertTrue(file.length() > 0);
        click(R.id.ib_home);
        mainController.restart().resume();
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
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.sw_duration).getRootView();
        Switch on = (Switch) dialog.findViewById(R.id.sw_duration);
        SeekBar minutes = (SeekBar) dialog.findViewById(R.id.sb_timer);
        SeekBar.OnSeekBarChangeListener slide = shadowOf(minutes).getOnSeekBarChangeListener();
        on.setChecked(true);
        minutes.setProgress(2);
        slide.onStopTrackingTouch(minutes);
        assertEquals(SystemClock.elapsedRealtime() + 120000, service.getTimerDeadline());
        on.setChecked(false);
        assertEquals(0, service.getTimerDeadline());

        view(R.id.ib_repeat).performClick();
        on.setChecked(true);
        minutes.setProgress(1);
        slide.onStopTrackingTouch(minutes);
        idle(59000);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        idle(2000);
        assertEquals(PlayerState.STOPPED, service.getPlayerState());
        assertEquals(R.drawable.ic_play_max, icon(R.id.ib_play));
    }

    @Test
    public void backgroundIsChosenSavedAndShownAgain() {
        click(R.id.ib_bg);
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(player).getNextStartedActivityForResult();
        assertEquals(20, started.requestCode);
        BgChooserActivity chooser = Robolectric.buildActivity(BgChooserActivity.class, started.intent).setup().get();
        chooser.findViewById(R.id.iv_next_bg).performClick();
        chooser.findViewById(R.id.btn_set_bg).performClick();
        assertTrue(chooser.isFinishing());
        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(R.drawable.bg2, result.getIntExtra("SELECTED_WALLPAPER", 0));
        shadowOf(player).receiveResult(started.intent, shadowOf(chooser).getResultCode(), result);
        assertEquals(R.drawable.bg2, shadowOf(view(R.id.rl_app_bg).getBackground()).getCreatedFromResId());

        click(R.id.ib_home);
        mainController.restart().resume();
        player = openPlayer();
        assertEquals(R.drawable.bg2, shadowOf(view(R.id.rl_app_bg).getBackground()).getCreatedFromResId());
    }

    @Test
    public void ringtoneNeedsADownloadedTrack() throws Exception {
        click(R.id.ib_more);
        pickFromPopup("Set as ringtone");
        assertEquals(app.getString(R.string.msg_please_download_first), ShadowToast.getTextOfLatestToast());

        File file = new File(app.getExternalFilesDir(null), "downloaded/Tune.mp3");
        file.getParentFile().mkdirs();
        new java.io.FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        LocalTrack tune = new LocalTrack("Tune", "Me", "1000", file.getPath(), true);
        service.setCurrentTrack(tune);
        service.playCurrentTrack();
        idle(0);
        click(R.id.ib_more);
        pickFromPopup("Set as ringtone");
        assertEquals("[Tune] " + app.getString(R.string.msg_set_as_ringtone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundEffectsOpenThePanelOrSayNotSupported() {
        click(R.id.ib_more);
        pickFromPopup("Sound effects");
        Intent panel = shadowOf(player).getNextStartedActivity();
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, panel.getAction());
        assertEquals(service.getAudioSessionId(), panel.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));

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
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        click(R.id.ib_share_sc);
        Intent sent = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", sent.getPackage());
        assertEquals(queue.get(0).getTitle() + ": " + queue.get(0).getUri(), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void homeButtonAndBackReturnToMainActivity() {
        int returns = HomeConfig.selectedTabIndex;
        click(R.id.ib_home);
        assertTrue(player.isFinishing());
        mainController.restart().resume();
        player = openPlayer();
        player.onBackPressed();
        assertTrue(player.isFinishing());
        assertEquals(returns + 2, HomeConfig.selectedTabIndex);
        assertTrue(HomeConfig.isLoading);
    }
}
