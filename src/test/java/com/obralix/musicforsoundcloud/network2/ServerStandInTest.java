package com.obralix.musicforsoundcloud.network2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.model.TrackInfo;
import com.obralix.musicforsoundcloud.model.User;
import com.obralix.musicforsoundcloud.util.AppUtils;
import com.obralix.musicforsoundcloud.util.TrackMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/** The app's requests answered by the stand-in for the outside servers (stubs/server, stubs/catalogue.json). */
@RunWith(RobolectricTestRunner.class)
public class ServerStandInTest {
    private static final String SC = "version=1&type=0&request=https://api.soundcloud.com/";

    private String fetch(String url, RequestType type) throws InterruptedException {
        final String[] out = new String[1];
        RequestLogger logger = new RequestLogger() {
            public void logSuccess(RequestType t, String tag, String r) { out[0] = r; }
            public void logParseFailure(RequestType t, String tag, String r) { out[0] = "failed: " + r; }
            public void logErrorResponse(RequestType t, String tag, String r) { out[0] = "failed: " + r; }
        };
        RequestManager.getInstance(RuntimeEnvironment.getApplication()).add(new JsonRequest<String>(url, logger, type, null));
        for (int i = 0; i < 500 && out[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(out[0]);
        assertFalse(out[0], out[0].startsWith("failed: "));
        return out[0];
    }

    private String proxy(String host, String plain, RequestType type) throws InterruptedException {
        return AppUtils.decode(fetch("https://" + host + "/sapi.php?param=" + AppUtils.encode(plain), type));
    }

    private static <T> List<String> names(List<T> items, Function<T, String> name) {
        return items.stream().map(name).collect(Collectors.toList());
    }

    private static <T> List<LocalTrack> mapped(List<T> items, Function<T, LocalTrack> mapper) {
        return items.stream().map(mapper).collect(Collectors.toList());
    }

    @Test
    public void clientIdAndCountry() throws Exception {
        assertTrue(proxy("api.service.example", "version=1&type=4", RequestType.GET_CLIENT_ID).matches("[0-9a-f]{8,}"));
        assertEquals("us", JsonParser.parseCountryCode(fetch("https://ipfind.co/me?auth=YOUR_IPFIND_AUTH_KEY", RequestType.DETECT_COUNTRY)));
    }

    @Test
    public void chartsSortedByPlaysAndPaged() throws Exception {
        List<LocalTrack> all = mapped(JsonParser.parseTrackInfo(proxy("backend.example", "version=1&type=0&request="
                + "https://api-v2.soundcloud.com/charts?kind=top_X_genre=soundcloud%3Agenres%3Aall-music_X_limit=200_X_",
                RequestType.TOP_TRACK_ALL)).getCollection(), TrackMapper::toAlbumTrack);
        assertEquals(12, all.size());
        assertEquals(Arrays.asList("Northern Night", "Slow Orbit"), names(all.subList(0, 2), LocalTrack::getTitle));
        assertEquals("DJ Okoro", all.get(0).getAuthor());
        assertEquals("https://media.example/tracks/103/stream", all.get(0).getPermalinkUrl());
        List<LocalTrack> page = mapped(JsonParser.parseGenres(proxy("backend.example", "version=1&type=2&p=2&cn=us",
                RequestType.TOP_TRACK_COUNTRY)), TrackMapper::toTrack);
        assertEquals(Arrays.asList("Night Drive", "Summer Static", "Midnight Tram"), names(page, LocalTrack::getTitle));
    }

    @Test
    public void searches() throws Exception {
        List<LocalTrack> tracks = mapped(JsonParser.parseTracks(proxy("search-proxy.example", SC + "tracks?limit=100&q="
                + AppUtils.urlEncode("NIGHT"), RequestType.SEARCH_TRACK)), TrackMapper::toPlaylistTrack);
        assertEquals(Arrays.asList("Night Drive", "Midnight Tram", "Northern Night", "Night Market"), names(tracks, LocalTrack::getTitle));
        assertEquals("https://media.example/tracks/101/stream", tracks.get(0).getPermalinkUrl());
        List<User> people = JsonParser.parseUsers(proxy("webservice.example", SC + "users?limit=100&q=dj", RequestType.SEARCH_PEOPLE));
        assertEquals(Arrays.asList("DJ Nova", "DJ Okoro", "Dj Kestrel"), names(people, User::getUsername));
        List<TrackInfo> lists = JsonParser.parsePlaylists(proxy("musiconline.example", SC + "playlists?limit=100&q=mix", RequestType.SEARCH_PLAYLIST));
        assertEquals(Arrays.asList("Late Night Mix", "Morning Mix", "Harbor Mix Vol. 1", "Copper Mix"), names(lists, TrackInfo::getTitle));
        List<TrackInfo> albums = JsonParser.parseAlbums(proxy("api-proxy.example", SC + "playlists?limit=100_X_playlist_type=album&q=mix",
                RequestType.SEARCH_ALBUM));
        assertEquals(Arrays.asList("Harbor Mix Vol. 1", "Copper Mix"), names(albums, TrackInfo::getTitle));
        assertTrue(JsonParser.parseTracks(proxy("search-proxy.example", SC + "tracks?limit=100&q=zzz", RequestType.SEARCH_TRACK)).isEmpty());
    }

    @Test
    public void detailLists() throws Exception {
        List<LocalTrack> tracks = mapped(JsonParser.parseTracks(proxy("webservice.example", SC + "playlists/501/tracks?",
                RequestType.SEARCH_PLAYLIST_DETAIL)), TrackMapper::toPlaylistTrack);
        assertEquals(Arrays.asList("Night Drive", "Northern Night", "Night Market", "Slow Orbit"), names(tracks, LocalTrack::getTitle));
        List<TrackInfo> lists = JsonParser.parsePlaylists(proxy("webservice.example", SC + "users/11/playlists", RequestType.SEARCH_PEOPLE_PLAYLIST));
        assertEquals(Arrays.asList("Late Night Mix", "Orbit Sessions"), names(lists, TrackInfo::getTitle));
    }
}
