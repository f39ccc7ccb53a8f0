/*
 * Pairs a MediaPlayer with a PlayerState field that starts at IDLE and changes only when setState
 * is called; nothing here watches the player itself.
 */
package com.obralix.musicforsoundcloud.service;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that knows the PlayerState it is in; MusicService keeps the state up to date.
 */
public class MediaPlayerWrapper extends MediaPlayer {
    private PlayerState state = PlayerState.IDLE;

    public PlayerState getState() {
        return state;
    }

    public void setState(PlayerState state) {
        this.state = state;
    }
}
