/*
 * Turns JSON text from the network into model objects with Gson, one static method per response
 * shape, and keeps no state between calls. Each list parser reads the text into a JsonArray, then
 * binds that array to a typed List through a TypeToken. parseTrackInfo and parseCountryCode bind a
 * single JSON value instead. Every method catches any exception and then returns its still-null
 * result, so callers must treat null as "could not parse" for malformed text, a wrong top-level
 * shape or a missing field.
 */
package com.obralix.musicforsoundcloud.network2;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.obralix.musicforsoundcloud.model.CountryCode;
import com.obralix.musicforsoundcloud.model.CollectionResponse;
import com.obralix.musicforsoundcloud.model.SimpleTrack;
import com.obralix.musicforsoundcloud.model.TrackInfo;
import com.obralix.musicforsoundcloud.model.Track;
import com.obralix.musicforsoundcloud.model.User;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;

public class JsonParser {

    /**
     * Reads a JSON array whose elements become SimpleTrack objects.
     */
    public static List<SimpleTrack> parseTracks(String json) {
        List<SimpleTrack> tracks = null;
        try {
            Gson gson = new Gson();
            // Reading into JsonArray first means a top-level JSON object, rather than an array,
            // fails here and the method returns null.
            JsonArray jsonArray = gson.fromJson(json, JsonArray.class);
            // The anonymous TypeToken subclass keeps the generic element type that erasure would
            // drop, so Gson builds SimpleTrack instances instead of generic maps.
            Type type = new TypeToken<List<SimpleTrack>>() {
            }.getType();
            tracks = gson.fromJson(jsonArray, type);
        } catch (Exception e) {
        }
        return tracks;
    }

    /**
     * Items are read as TrackInfo, the same shape parsePlaylists uses.
     */
    public static List<TrackInfo> parseAlbums(String json) {
        List<TrackInfo> albums = null;
        try {
            Gson gson = new Gson();
            JsonArray jsonArray = gson.fromJson(json, JsonArray.class);
            Type type = new TypeToken<List<TrackInfo>>() {
            }.getType();
            albums = gson.fromJson(jsonArray, type);
        } catch (Exception e) {
        }
        return albums;
    }

    /**
     * Binds each array element to TrackInfo, the same steps as parseAlbums.
     */
    public static List<TrackInfo> parsePlaylists(String json) {
        List<TrackInfo> playlists = null;
        try {
            Gson gson = new Gson();
            JsonArray jsonArray = gson.fromJson(json, JsonArray.class);
            Type type = new TypeToken<List<TrackInfo>>() {
            }.getType();
            playlists = gson.fromJson(jsonArray, type);
        } catch (Exception e) {
        }
        return playlists;
    }

    /**
     * Binds each array element to a User.
     */
    public static List<User> parseUsers(String json) {
        List<User> users = null;
        try {
            Gson gson = new Gson();
            JsonArray jsonArray = gson.fromJson(json, JsonArray.class);
            Type type = new TypeToken<List<User>>() {
            }.getType();
            users = gson.fromJson(jsonArray, type);
        } catch (Exception e) {
        }
        return users;
    }

    /**
     * Binds each array element to a Track, so the result can feed TrackMapper.toTrack.
     */
    public static List<Track> parseGenres(String json) {
        List<Track> playlists = null;
        try {
            Gson gson = new Gson();
            JsonArray jsonArray = gson.fromJson(json, JsonArray.class);
            Type type = new TypeToken<List<Track>>() {
            }.getType();
            playlists = gson.fromJson(jsonArray, type);
        } catch (Exception e) {
        }
        return playlists;
    }

    public static CollectionResponse parseTrackInfo(String json) {
        CollectionResponse collection = null;
        try {
            Gson gson = new Gson();
            // Reading into a JsonElement accepts any JSON value at this step, and the
            // CollectionResponse shape is only enforced by the next binding.
            JsonElement element = gson.fromJson(json, JsonElement.class);
            Type type = new TypeToken<CollectionResponse>() {
            }.getType();
            collection = gson.fromJson(element, type);
        } catch (Exception e) {
        }
        return collection;
    }

    public static String parseCountryCode(String json) {
        String countryCode = null;
        try {
            Gson gson = new Gson();
            JsonElement element = gson.fromJson(json, JsonElement.class);
            Type type = new TypeToken<CountryCode>() {
            }.getType();
            CountryCode code = gson.fromJson(element, type);
            // Locale.ROOT keeps the lower-casing the same on every device, because a Turkish
            // default locale would turn "IN" into a dotless-i form. A missing code field throws
            // here, and the catch turns that into a null return.
            countryCode = code.getCountryCode().toLowerCase(Locale.ROOT);
        } catch (Exception e) {
        }
        return countryCode;
    }
}
