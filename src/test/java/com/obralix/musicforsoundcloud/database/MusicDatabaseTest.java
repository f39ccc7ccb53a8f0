/*
 * Tests MusicDatabase's playlists, recent tracks and search history on a new instance built from
 * the constructor. The track helper gives each test track a recognisable stream, permalink and
 * file path so that copies can be checked field by field, and titles reduces results to their
 * titles for order checks.
 */
package com.obralix.musicforsoundcloud.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MusicDatabaseTest {

    /**
     * A new instance for each test, so no rows come through the static instance that TestSupport
     * resets.
     */
    private final MusicDatabase db = new MusicDatabase(RuntimeEnvironment.getApplication());

    static LocalTrack track(String title, String author) {
        // Stream "1000", permalink "url/" plus title and file path "art/" plus title mark every
        // field a copy must keep.
        LocalTrack t = new LocalTrack(title, author, "1000", "url/" + title, false);
        t.setFilePath("art/" + title);
        return t;
    }

    static List<String> titles(List<LocalTrack> tracks) {
        List<String> ret = new ArrayList<>();
        for (LocalTrack t : tracks) ret.add(t.getTitle());
        return ret;
    }

    @Test
    public void playlistsAreCreatedCopiedAndDeletedWithTheirTracks() {
        LocalTrack a = track("a", "x");
        a.setDownloaded(true);
        a.setArtwork(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        db.createPlaylist("P");
        db.createPlaylist("Q");
        db.insertPlaylistTracks(Arrays.asList(a, track("b", "y")), "P");
        db.insertPlaylistTracks(Arrays.asList(track("c", "z")), "Q");

        db.copyPlaylistTracks("P", "R");
        assertEquals("R", db.getPlaylist("R").getName());
        List<LocalTrack> copy = db.getPlaylistTracks("R");
        // Sets are compared because the copy's row order is not checked.
        assertEquals(new TreeSet<>(Arrays.asList("a", "b")), new TreeSet<>(titles(copy)));
        LocalTrack c = copy.get(titles(copy).indexOf("a"));
        // The copy keeps author, stream, permalink, path, the downloaded flag and the 4-pixel
        // artwork.
        assertEquals(Arrays.asList("x", "1000", "url/a", "art/a"),
                Arrays.asList(c.getAuthor(), c.getStreamUrl(), c.getPermalinkUrl(), c.getFilePath()));
        assertTrue(c.isDownloaded());
        assertEquals(4, c.getArtwork().getWidth());

        // Deleting P removes its tracks only; the copy R and the other playlist Q keep theirs.
        db.deletePlaylist("P");
        assertNull(db.getPlaylist("P"));
        assertTrue(db.getPlaylistTracks("P").isEmpty());
        assertEquals(2, db.getPlaylistTracks("R").size());
        assertEquals(1, db.getPlaylistTracks("Q").size());
        List<String> names = new ArrayList<>();
        for (Profile p : db.getPlaylists()) names.add(p.getName());
        assertEquals(new TreeSet<>(Arrays.asList("Q", "R")), new TreeSet<>(names));
    }

    @Test
    public void recentsAreNewestFirstUniqueByTitleAndAtMostFifty() {
        db.addRecentTrack(track("t0", "x"));
        db.addRecentTrack(track("t1", "x"));
        db.addRecentTrack(track("t0", "x"));
        // Adding t0 again moves it to the front instead of adding a second row.
        assertEquals(Arrays.asList("t0", "t1"), titles(db.getRecentTracks()));
        // 49 more titles make 51 distinct entries, so the oldest, t1, is dropped and t0 ends last,
        // at index 49.
        for (int i = 2; i <= 50; i++) db.addRecentTrack(track("t" + i, "x"));
        List<String> full = titles(db.getRecentTracks());
        assertEquals(50, full.size());
        assertEquals("t50", full.get(0));
        assertEquals("t0", full.get(49));

        // Re-adding t7 under a new author replaces its old row at the front; nothing is dropped,
        // so t0 stays last.
        db.addRecentTrack(track("t7", "new"));
        List<LocalTrack> recent = db.getRecentTracks();
        assertEquals(50, recent.size());
        assertEquals("new", recent.get(0).getAuthor());
        assertEquals(0, titles(recent).lastIndexOf("t7"));
        assertEquals("t0", recent.get(49).getTitle());
    }

    @Test
    public void recentsAreRemovedByTitleAndCleared() {
        for (String s : new String[]{"a", "b", "c"}) db.addRecentTrack(track(s, "x"));
        db.removeRecentTrack("b");
        // Removing a title that is absent changes nothing.
        db.removeRecentTrack("none");
        assertEquals(Arrays.asList("c", "a"), titles(db.getRecentTracks()));
        db.clearRecentTracks();
        assertTrue(db.getRecentTracks().isEmpty());
    }

    @Test
    public void searchHistoryIsUniqueNewestFirst() {
        // Repeating "a" moves it ahead of "b"; then "c" becomes the newest.
        for (String s : new String[]{"a", "b", "a", "c"}) db.addSearchHistoryAsync(s);
        // The adds are asynchronous, so the main looper is idled before the history is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("c", "a", "b"), db.getSearchHistory());
    }
}
