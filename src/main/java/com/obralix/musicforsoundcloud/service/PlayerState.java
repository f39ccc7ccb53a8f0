/*
 * Values stored on MediaPlayerWrapper; checks such as MusicService.isLoaded group them.
 */
package com.obralix.musicforsoundcloud.service;

/**
 * The states the player goes through, sent with each "ACTION_PLAYER_CHANGE_STATE" broadcast.
 */
public enum PlayerState {
    IDLE, INITIALIZED, PREPARING, STARTED, PAUSED, STOPPED, COMPLETED, RELEASE, ERROR
}
