package com.obralix.musicforsoundcloud.network2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.TrackInfo;
import com.obralix.musicforsoundcloud.model.User;
import com.obralix.musicforsoundcloud.util.TrackMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    private static final String TRACK = "'title':'T','duration':215000,'artwork_url':'art',"
            + "'user':{'username':'U'},'permalink_url':'web'";

    // The server sends double quotes; single quotes keep the strings here readable.
    private static String q(String json) {
        return json.replace('\'', '"');
    }

    private static List<String> fields(LocalTrack t) {
        return Arrays.asList(t.getTitle(), t.getAuthor(), t.getStreamUrl(), t.getPermalinkUrl(),
                t.getFilePath(), t.getUri(), t.getFileName(), t.getFolder());
    }

    @Test
    public void searchTracksMapToPlaylistTracks() {
        LocalTrack t = TrackMapper.toPlaylistTrack(
                JsonParser.parseTracks(q("[{" + TRACK + ",'stream_url':'play'}]")).get(0));
        assertEquals(Arrays.asList("T", "U", "215000", "play", "art", "web", null, null), fields(t));
        assertNull(JsonParser.parseTracks(q("{'collection':[]}")));
        assertNull(JsonParser.parseTracks("[{"));
    }

    @Test
    public void countryChartsMapWithFormattedCounts() {
        LocalTrack t = TrackMapper.toTrack(JsonParser.parseGenres(q("[{" + TRACK
                + ",'stream_url':'play','likes_count':1050,'playback_count':2050000}]")).get(0));
        assertEquals(Arrays.asList("T", "U", "215000", "play", "art", "web", "1.05k", "2.05M"), fields(t));
    }

    @Test
    public void worldChartsMapWithStreamBuiltFromUri() {
        LocalTrack t = TrackMapper.toAlbumTrack(JsonParser.parseTrackInfo(q("{'collection':[{'track':{"
                + TRACK + ",'uri':'api/1','likes_count':5,'playback_count':7}}]}")).getCollection().get(0));
        assertEquals(Arrays.asList("T", "U", "215000", "api/1/stream", "art", "web", "5", "7"), fields(t));
    }

    @Test
    public void albumUserAndPlaylistListsReadTheirFields() {
        String json = q("[{'id':42,'title':'A','user':{'username':'U'},'artwork_url':'art'}]");
        for (List<TrackInfo> list : Arrays.asList(JsonParser.parsePlaylists(json), JsonParser.parseAlbums(json))) {
            TrackInfo a = list.get(0);
            assertEquals(Arrays.asList("42", "A", "U", "art"),
                    Arrays.asList(a.getTrackId(), a.getTitle(), a.getUsername(), a.getArtworkUrl()));
        }
        User u = JsonParser.parseUsers(
                q("[{'id':7,'username':'U','avatar_url':'av','followers_count':12}]")).get(0);
        assertEquals(Arrays.asList("7", "U", "av", "12"),
                Arrays.asList(u.getUserId(), u.getUsername(), u.getAvatarUrl(), u.getFollowersCount()));
    }

    @Test
    public void countryCodeIsLowerCasedAndMissingGivesNull() {
        assertEquals("us", JsonParser.parseCountryCode(q("{'country_code':'US','city':'X'}")));
        assertNull(JsonParser.parseCountryCode(q("{'city':'X'}")));
    }
}
