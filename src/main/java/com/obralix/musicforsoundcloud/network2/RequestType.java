/*
 * Names each kind of network call, so that RequestLogger callbacks can tell which request produced
 * a result.
 */
package com.obralix.musicforsoundcloud.network2;

public enum RequestType {
    GET_CLIENT_ID,
    DETECT_COUNTRY,
    TOP_TRACK_ALL,
    TOP_TRACK_COUNTRY,
    SEARCH_TRACK,
    SEARCH_PEOPLE,
    SEARCH_PEOPLE_PLAYLIST,
    SEARCH_PEOPLE_PLAYLIST_TRACK,
    SEARCH_PEOPLE_TRACK,
    SEARCH_PLAYLIST,
    SEARCH_PLAYLIST_DETAIL,
    SEARCH_ALBUM,
    SEARCH_ALBUM_DETAILs,
}
