/*
 * Clients bind, fill the queue with setTrackList, pick a track with setCurrentTrack and call
 * playCurrentTrack. Preparation is asynchronous, so onPrepared starts playback, and onCompletion
 * picks the next position through stepIndex and moveTo. Every transition goes through setState,
 * which stores the state on the wrapper and broadcasts it. The guarded methods (play, pause,
 * seekTo, getDuration, getCurrentPosition) decide from that stored state, not by asking the
 * MediaPlayer. loadedTrack remembers what the player was last prepared with, so a repeated play
 * resumes instead of reloading.
 */
package com.obralix.musicforsoundcloud.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Bound player service behind MainActivity and PlayerActivity. It holds the queue, the current
 * track and the list they came from, plays through a MediaPlayerWrapper and sends
 * "ACTION_PLAYER_CHANGE_STATE" (extra "PLAYER_STATE") on each state change. At a track's end it
 * moves on by the repeat mode and shuffle and sends "ACTION_NEXT_PREV_FROM_SERVICE". A sleep-timer
 * deadline (SystemClock.elapsedRealtime, 0 for none) stops playback when it passes.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private final IBinder binder = new MusicBinder();
    /**
     * Built without a Looper, so it posts to the thread that creates the service, which for a
     * Service is the main thread; timerCheck runs there.
     */
    private final Handler handler = new Handler();
    private final Random random = new Random();
    private MediaPlayerWrapper player;

    private List<LocalTrack> tracks = new ArrayList<>();
    private LocalTrack currentTrack;
    /**
     * The track the player was last prepared for. isSameTrack compares it with currentTrack to
     * choose between resuming and reloading.
     */
    private LocalTrack loadedTrack;
    private String parentUrl;
    private int parentType;
    private int parentId;

    private boolean shuffle;
    private RepeatMode repeatMode = RepeatMode.REPEAT_NONE;
    /**
     * One-shot flag: prepareCurrentTrack clears it, so it forces a reload only for the next
     * playCurrentTrack.
     */
    private boolean playFromStart;
    /**
     * An absolute time on the elapsedRealtime clock, which counts from boot and is unaffected by
     * wall-clock changes.
     */
    private long timerDeadline;

    private Runnable timerCheck = new Runnable() {
        @Override
        public void run() {
            // If the check runs before the deadline, it posts itself again for the time that is
            // left; e.g. deadline 60000 with now 45000 waits another 15000 ms.
            long left = timerDeadline - SystemClock.elapsedRealtime();
            if (left > 0) {
                handler.postDelayed(this, left);
            } else {
                // Cleared before stopping, so getTimerDeadline reports no timer afterwards.
                timerDeadline = 0;
                stopPlayback();
            }
        }
    };

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayerWrapper();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Removed first, so a pending timer cannot call stopPlayback on the released player.
        handler.removeCallbacks(timerCheck);
        player.release();
        setState(PlayerState.RELEASE);
        super.onDestroy();
    }

    private void setState(PlayerState state) {
        // Stored before broadcasting, so a receiver that calls getPlayerState in response sees the
        // new value.
        player.setState(state);
        Intent intent = new Intent("ACTION_PLAYER_CHANGE_STATE");
        intent.putExtra("PLAYER_STATE", state);
        sendBroadcast(intent);
    }

    /**
     * Plays the current track. The track already in the player goes on where it is, unless
     * play-from-start was asked for.
     */
    public void playCurrentTrack() {
        // isSameTrack is false when either side is null, so with nothing loaded yet this always
        // prepares.
        if (!playFromStart && isSameTrack(currentTrack, loadedTrack)) {
            play();
        } else {
            prepareCurrentTrack();
        }
    }

    private void prepareCurrentTrack() {
        playFromStart = false;
        // Recorded before the null check, so a null current track also clears loadedTrack and the
        // player is left as it was.
        loadedTrack = currentTrack;
        if (currentTrack == null) return;

        // reset returns the MediaPlayer to Idle, the only state that accepts setDataSource,
        // whatever it was doing before.
        player.reset();
        String url = currentTrack.getPermalinkUrl();
        // Streams need the fetched client id; files on the device play as they are.
        if (url != null && url.startsWith("http")) {
            url += "?client_id=" + HomeConfig.clientId;
        }
        try {
            player.setDataSource(url);
            // prepareAsync returns at once and onPrepared or onError reports the outcome.
            // Meanwhile PREPARING makes play ignore repeated calls.
            player.prepareAsync();
            setState(PlayerState.PREPARING);
        } catch (Exception e) {
            // setDataSource throws on a source it cannot use. The player stays in Idle and
            // receivers get ERROR.
            setState(PlayerState.ERROR);
        }
    }

    public void play() {
        PlayerState state = player.getState();
        // PAUSED and COMPLETED players still hold prepared media, so start works directly; after a
        // pause it continues from the paused position.
        if (state == PlayerState.PAUSED || state == PlayerState.COMPLETED) {
            player.start();
            setState(PlayerState.STARTED);
        } else if (state != PlayerState.STARTED && state != PlayerState.PREPARING) {
            prepareCurrentTrack();
        }
    }

    public void pause() {
        // Only a playing player pauses. In any other state the call is ignored and nothing is
        // broadcast.
        if (player.getState() == PlayerState.STARTED) {
            player.pause();
            setState(PlayerState.PAUSED);
        }
    }

    public void stopPlayback() {
        // MediaPlayer.stop is valid only on prepared media; otherwise reset aborts any preparation
        // in progress. STOPPED is broadcast either way, so a later play prepares again.
        if (isLoaded()) {
            player.stop();
        } else {
            player.reset();
        }
        setState(PlayerState.STOPPED);
    }

    public void resetPlayer() {
        player.reset();
        setState(PlayerState.IDLE);
    }

    public void playNext() {
        // When stepIndex returns -1, the current track stays as it is and nothing is prepared.
        moveTo(stepIndex(1));
    }

    public void playPrevious() {
        moveTo(stepIndex(-1));
    }

    private void moveTo(int index) {
        if (index >= 0) {
            // Moving always reloads, even onto an equal track, because prepareCurrentTrack is
            // called directly rather than through playCurrentTrack.
            currentTrack = tracks.get(index);
            prepareCurrentTrack();
        }
    }

    /**
     * The queue position one step (1 next, -1 previous) leads to: under shuffle a random other
     * track, else the neighbour, wrapping at the ends unless the repeat mode is REPEAT_NONE. -1
     * when there is nowhere to go.
     */
    private int stepIndex(int step) {
        int size = tracks.size();
        int index = -1;
        // The current track is found by content rather than identity, so an equal copy in a new
        // list still matches. When the queue holds duplicates, the first match wins.
        for (int i = 0; i < size; i++) {
            if (isSameTrack(tracks.get(i), currentTrack)) {
                index = i;
                break;
            }
        }
        if (shuffle && size > 1) {
            // Draws one of size-1 values and shifts draws at or past the current index up by one,
            // so the current track is never drawn. E.g. with size 5 and current 2, draws 0..3 map
            // to 0, 1, 3, 4.
            int next = random.nextInt(size - 1);
            return (index >= 0 && next >= index) ? next + 1 : next;
        }
        index += step;
        if (index < 0 || index >= size) {
            // Every mode except REPEAT_NONE wraps. E.g. with size 5, next from 4 gives (5+5)%5 =
            // 0, and previous from 0 gives (-1+5)%5 = 4. An empty queue always gives -1.
            return (repeatMode == RepeatMode.REPEAT_NONE || size == 0) ? -1 : (index + size) % size;
        }
        return index;
    }

    private boolean isSameTrack(LocalTrack a, LocalTrack b) {
        // Null on either side counts as different, while two null fields match through
        // TextUtils.equals.
        return a != null && b != null && TextUtils.equals(a.getTitle(), b.getTitle())
                && TextUtils.equals(a.getAuthor(), b.getAuthor())
                && TextUtils.equals(a.getPermalinkUrl(), b.getPermalinkUrl());
    }

    private boolean isLoaded() {
        PlayerState state = player.getState();
        // The states this class treats as holding prepared media. PREPARING is not among them, so
        // seeks and position reads wait until onPrepared.
        return state == PlayerState.STARTED || state == PlayerState.PAUSED
                || state == PlayerState.COMPLETED;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        player.start();
        setState(PlayerState.STARTED);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // REPEAT_CURRENT is handled here because stepIndex would wrap under it just as under
        // REPEAT_ALL.
        if (repeatMode == RepeatMode.REPEAT_CURRENT) {
            // A completed player starts again from the beginning.
            player.start();
            setState(PlayerState.STARTED);
        } else {
            int next = stepIndex(1);
            // At the end of the queue under REPEAT_NONE the state stays COMPLETED, so a later play
            // restarts the same track, and no next/prev broadcast is sent.
            if (next < 0) {
                setState(PlayerState.COMPLETED);
                return;
            }
            moveTo(next);
        }
        // Sent after the move, so listeners already see the changed currentTrack. It is also sent
        // when the same track repeats.
        sendBroadcast(new Intent("ACTION_NEXT_PREV_FROM_SERVICE"));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        setState(PlayerState.ERROR);
        return true;
    }

    public void seekTo(int position) {
        if (isLoaded()) player.seekTo(position);
    }

    public int getCurrentPosition() {
        // Returns 0 instead of the MediaPlayer's value while nothing is loaded.
        return isLoaded() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isLoaded() ? player.getDuration() : 0;
    }

    public int getAudioSessionId() {
        return player.getAudioSessionId();
    }

    public MediaPlayerWrapper getPlayer() {
        return player;
    }

    public PlayerState getPlayerState() {
        return player.getState();
    }

    public boolean isPlaying() {
        return player.getState() == PlayerState.STARTED;
    }

    public void setTimerDeadline(long deadline) {
        timerDeadline = deadline;
        // Any pending check is dropped, so only the newest deadline is acted on; a value of 0 or
        // less just cancels.
        handler.removeCallbacks(timerCheck);
        if (deadline > 0) {
            // The delay is measured from now. A deadline already past gives a negative delay, so
            // the check runs at once and stops playback.
            handler.postDelayed(timerCheck, deadline - SystemClock.elapsedRealtime());
        }
    }

    public long getTimerDeadline() {
        return timerDeadline;
    }

    public void setTrackList(List<LocalTrack> trackList) {
        // Copies the list, so later changes by the caller leave the queue alone; null becomes an
        // empty queue.
        tracks = trackList != null ? new ArrayList<>(trackList) : new ArrayList<LocalTrack>();
    }

    public List<LocalTrack> getTracks() {
        // Returns the service's own list, so changes made through it change the queue.
        return tracks;
    }

    public LocalTrack getCurrentTrack() {
        return currentTrack;
    }

    public void setCurrentTrack(LocalTrack track) {
        currentTrack = track;
    }

    public String getParentUrl() {
        return parentUrl;
    }

    public void setParentUrl(String parentUrl) {
        this.parentUrl = parentUrl;
    }

    public int getParentType() {
        return parentType;
    }

    public void setParentType(int parentType) {
        this.parentType = parentType;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setShuffle(boolean shuffle) {
        // Takes effect at the next stepIndex call; the current track keeps playing.
        this.shuffle = shuffle;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void setPlayFromStart(boolean playFromStart) {
        this.playFromStart = playFromStart;
    }
}
