/*
 * Holds app-wide UI state in static fields: ad views with their loaded flags, one shared AdRequest
 * and fade animation, and tab titles with their icon resources. Each titles array lines up index
 * by index with its selected and unselected icon arrays, so the tab at position i uses element i
 * of all three. Editing one of these arrays needs the same change in its partners. Interstitial
 * and download counters live here too, and the static fields are shared by every caller.
 */
package com.obralix.musicforsoundcloud.util;

import android.view.animation.AlphaAnimation;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.obralix.musicforsoundcloud.R;

public class HomeConfig {

    public static NativeExpressAdView nativeAdTop, nativeAdSearch, nativeAdRecent, nativeAdLocal, nativeAdPlaylist, nativeAdDownloaded, nativeAdAlbum;
    public static AdView adView;
    public static String clientId = "YOUR_AD_UNIT_ID";
    public static final AdRequest adRequest = new AdRequest.Builder().build();
    /**
     * All loaded flags start false, until the matching ad view reports a load.
     */
    public static boolean isTopAdLoaded = false, isSearchAdLoaded = false, isRecentAdLoaded = false, isLocalAdLoaded = false, isPlaylistAdLoaded = false, isAlbumAdLoaded = false;
    /**
     * Fades from full opacity to half. The single instance is shared, so any change to its
     * settings affects every view that uses it.
     */
    public static final AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.5f);

    /**
     * Five tabs, matched by index with the two icon arrays below.
     */
    public static final String[] topTabTitles = {"TopHit", "Search", "Recent", "Local", "Playlist"};
    public static final int[] topTabIconsSelected = {R.drawable.tab_top_sel, R.drawable.ic_tab_genres_sel, R.drawable.ic_tab_recents_sel, R.drawable.ic_tab_local_sel, R.drawable.ic_tab_playlist_sel};
    public static final int[] topTabIconsUnselected = {R.drawable.tab_top_unsel, R.drawable.ic_tab_genres_unsele, R.drawable.ic_tab_recents_unsele, R.drawable.ic_tab_local_unsele, R.drawable.ic_tab_playlist_unsele};

    /**
     * Four local tabs, matched by index with the two icon arrays below.
     */
    public static final String[] localTabTitles = {"Downloaded", "Album", "Artist", "Device"};
    public static final int[] localTabIconsSelected = {R.drawable.ic_local_downloaded, R.drawable.ic_album_click, R.drawable.ic_artist_active, R.drawable.ic_local_device};
    public static final int[] localTabIconsUnselected = {R.drawable.ic_local_downloaded_inactive, R.drawable.ic_album, R.drawable.ic_artist, R.drawable.ic_local_device_inactive};

    /**
     * Two sources, again matched by index with the following icon arrays.
     */
    public static final String[] sourceTitles = {"SoundCloud", "Device"};
    public static final int[] sourceIconsSelected = {R.drawable.tab_top_sel, R.drawable.ic_tab_local_sel};
    public static final int[] sourceIconsUnselected = {R.drawable.tab_top_unsel, R.drawable.ic_tab_local_unsele};

    /**
     * Search tabs have titles only, with no matching icon arrays.
     */
    public static final String[] searchTabTitles = {"Tracks", "People", "Albums", "Playlists"};

    /**
     * As a static field it starts at 0, like the download count.
     */
    public static int interstitialCounter;
    public static int downloadCount = 0;
    /**
     * Starts false, as a static boolean field.
     */
    public static boolean interstitialPending;
}
