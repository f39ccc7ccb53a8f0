package com.obralix.musicforsoundcloud.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private static final int LENGTH = 100000;
    private final List<LocalTrack> queue = new ArrayList<>();
    private MusicService service;

    @Before
    public void setUp() {
        for (int i = 0; i < 3; i++) {
            String url = "https://media.example/tracks/" + i + "/stream";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "?client_id=" + HomeConfig.clientId),
                    new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
            queue.add(new LocalTrack("Song " + i, "Author", String.valueOf(LENGTH), url, false));
        }
        service = Robolectric.setupService(MusicService.class);
        service.setTrackList(queue);
        playAt(0);
    }

    private void playAt(int index) {
        service.setCurrentTrack(queue.get(index));
        service.setPlayFromStart(true);
        service.playCurrentTrack();
        idle(0);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int current() {
        return queue.indexOf(service.getCurrentTrack());
    }

    /** Plays from index start, steps once and returns where the step led. */
    private int step(RepeatMode mode, int start, boolean next) {
        service.setRepeatMode(mode);
        playAt(start);
        if (next) service.playNext(); else service.playPrevious();
        idle(0);
        return current();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        assertEquals(1, step(RepeatMode.REPEAT_NONE, 0, true));
        assertEquals(1, step(RepeatMode.REPEAT_NONE, 2, false));
        assertEquals(2, step(RepeatMode.REPEAT_NONE, 2, true));
        assertEquals(0, step(RepeatMode.REPEAT_NONE, 0, false));
        assertEquals(0, step(RepeatMode.REPEAT_ALL, 2, true));
        assertEquals(2, step(RepeatMode.REPEAT_ALL, 0, false));
        assertEquals(0, step(RepeatMode.REPEAT_CURRENT, 2, true));
        assertEquals(PlayerState.STARTED, service.getPlayerState());
    }

    @Test
    public void shuffleStepsToAnotherTrack() {
        service.setShuffle(true);
        for (int i = 0; i < 20; i++) {
            int before = current();
            service.playNext();
            assertNotEquals(before, current());
            before = current();
            service.playPrevious();
            assertNotEquals(before, current());
        }
    }

    @Test
    public void trackEndMovesOnByTheRepeatMode() {
        idle(LENGTH + 10);
        assertEquals(1, current());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("ACTION_NEXT_PREV_FROM_SERVICE", sent.get(sent.size() - 2).getAction());
        assertEquals(PlayerState.STARTED,
                sent.get(sent.size() - 1).getSerializableExtra("PLAYER_STATE"));

        service.setRepeatMode(RepeatMode.REPEAT_CURRENT);
        idle(LENGTH + 10);
        assertEquals(1, current());
        assertEquals(PlayerState.STARTED, service.getPlayerState());

        service.setRepeatMode(RepeatMode.REPEAT_ALL);
        playAt(2);
        idle(LENGTH + 10);
        assertEquals(0, current());

        service.setRepeatMode(RepeatMode.REPEAT_NONE);
        playAt(2);
        idle(LENGTH + 10);
        assertEquals(2, current());
        assertEquals(PlayerState.COMPLETED, service.getPlayerState());
    }

    @Test
    public void playbackStopsWhenTheDeadlinePasses() {
        service.setRepeatMode(RepeatMode.REPEAT_CURRENT);
        service.setTimerDeadline(SystemClock.elapsedRealtime() + 1000);
        service.setTimerDeadline(0);
        idle(2000);
        assertEquals(PlayerState.STARTED, service.getPlayerState());

        service.setTimerDeadline(SystemClock.elapsedRealtime() + 150000);
        idle(149000);
        assertEquals(PlayerState.STARTED, service.getPlayerState());
        idle(2000);
        assertEquals(PlayerState.STOPPED, service.getPlayerState());
        assertEquals(0, service.getTimerDeadline());
    }
}
