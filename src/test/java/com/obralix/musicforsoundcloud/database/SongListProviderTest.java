/*
 * Checks how SongListProvider.getSongsForSource picks a track list from the type and sub-type
 * stored under AppDataStore keys 4 and 5 and from the key it is given. Some pairs return a stored
 * list itself. Others filter the lists under keys 2 and 3, or read the recent tracks or a playlist
 * from MusicDatabase.
 */
package com.obralix.musicforsoundcloud.database;

import static com.obralix.musicforsoundcloud.database.MusicDatabaseTest.titles;
import static com.obralix.musicforsoundcloud.database.MusicDatabaseTest.track;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.network.AppDataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongListProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppDataStore store = AppDataStore.getInstance();

    @Before
    public void freshDatabase() throws Exception {
        // Clearing the private static instance makes the next MusicDatabase.getInstance build a
        // new database, so tracks written in one test do not show up in another.
        Field f = MusicDatabase.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * The type goes under key 4 and the sub-type under key 5 before the lookup; nulls are stored
     * as given, which the last case of the first test relies on.
     */
    private List<LocalTrack> pick(Integer type, Integer subType, String key) {
        store.put(4, type);
        store.put(5, subType);
        return SongListProvider.getSongsForSource(context, key);
    }

    @Test
    public void picksTheStoredQueueBySourceAndSubType() {
        // Each row is {type, subType, expected store key}; for example {1, 2, 12} means type 1
        // with sub-type 2 must return the very list stored under key 12.
        int[][] cases = {{0, 9, 1}, {1, 0, 10}, {1, 1, 11}, {1, 2, 12}, {1, 3, 13}, {3, 0, 3}, {3, 3, 2}};
        // A separate empty list per key lets assertSame tell which key's list came back.
        for (int key : new int[]{1, 2, 3, 10, 11, 12, 13}) store.put(key, new ArrayList<LocalTrack>());
        for (int[] c : cases) {
            assertSame(Arrays.toString(c), store.get(c[2]), pick(c[0], c[1], "k"));
        }
        // With the key "SoundCloud", type 3 sub-type 1 returns the list under key 3 itself instead
        // of a filtered copy.
        assertSame(store.get(3), pick(3, 1, "SoundCloud"));
        assertTrue(pick(1, 4, "k").isEmpty());
        assertTrue(pick(9, 0, "k").isEmpty());
        assertTrue(pick(null, null, "k").isEmpty());
    }

    @Test
    public void filtersLocalTracksAndReadsDatabaseLists() {
        LocalTrack inAlbum = track("d1", "Art");
        inAlbum.setTrackId("Alb");
        LocalTrack other = track("d2", "Other");
        other.setTrackId("Alb2");
        store.put(2, Arrays.asList(inAlbum, other));
        store.put(3, Arrays.asList(track("r1", "Art"), track("r2", "Art2")));
        // Sub-type 1 keeps only tracks whose track id equals the key, so only d1 with "Alb" is
        // kept.
        assertEquals(Arrays.asList("d1"), titles(pick(3, 1, "Alb")));
        // Sub-type 2 matches the second argument of track() exactly, across key 2 and then key 3:
        // "Other" and "Art2" are left out.
        assertEquals(Arrays.asList("d1", "r1"), titles(pick(3, 2, "Art")));

        MusicDatabase db = MusicDatabase.getInstance(context);
        db.addRecentTrack(track("recent", "x"));
        db.insertPlaylistTracks(Arrays.asList(track("p1", "x")), "P");
        // Type 2 gives the recent tracks, and type 4 gives the tracks of the playlist named by the
        // key.
        assertEquals(Arrays.asList("recent"), titles(pick(2, null, "P")));
        assertEquals(Arrays.asList("p1"), titles(pick(4, null, "P")));
    }
}
