/*
 * Read by MusicService.stepIndex and onCompletion; every mode except REPEAT_NONE wraps the queue.
 */
package com.obralix.musicforsoundcloud.service;

/**
 * What happens at a track's end: stop after the last track, wrap to the first, or play the same
 * track again.
 */
public enum RepeatMode {
    REPEAT_NONE, REPEAT_ALL, REPEAT_CURRENT
}
