/*
 * Holds one shared map of values under int keys, reached through getInstance from any thread.
 */
package com.obralix.musicforsoundcloud.network;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One process-wide store of values under int keys. An unset key reads null.
 */
public class AppDataStore {

    private static final AppDataStore instance = new AppDataStore();

    private final ConcurrentHashMap<Integer, Object> values = new ConcurrentHashMap<>();

    public static AppDataStore getInstance() {
        return instance;
    }

    public Object get(int key) {
        return values.get(key);
    }

    public void put(int key, Object value) {
        // A null value removes the key because ConcurrentHashMap rejects null values; a later get
        // then returns null.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
