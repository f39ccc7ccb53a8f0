/*
 * Builds the app's starting state for Robolectric tests and helps them drive the main looper.
 * launchMain clears the reused singletons, grants permissions, creates one MusicService and makes
 * any bind to it return that instance's binder, then starts MainActivity; service() hands the same
 * instance to the test. The waiting helpers come in two kinds: idle and advance run the looper or
 * move its clock on, while idleUntil and idleFor also sleep in real time so that callbacks from
 * other threads can post. MediaSongs puts two static lists behind the MediaStore authority, which
 * tests fill and read.
 */
package com.obralix.musicforsoundcloud;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.obralix.musicforsoundcloud.database.MusicDatabase;
import com.obralix.musicforsoundcloud.network.AppDataStore;
import com.obralix.musicforsoundcloud.service.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared test set-up: the app started as a phone starts it, with the servers' stand-in behind it. */
public final class TestSupport {
    /**
     * Set by each launchMain and read by service(); being static, a later launchMain replaces the
     * instance an earlier test saw.
     */
    private static MusicService service;

    private TestSupport() {
    }

    /**
     * Starts MainActivity as a phone would: the app's permissions granted and MusicService bound
     * for real. Singletons left by an earlier test (the database, the data store) start empty.
     * The controller is returned resumed and visible, with the main looper idled.
     */
    public static ActivityController<MainActivity> launchMain() {
        Application app = RuntimeEnvironment.getApplication();
        // Work already queued, for instance by an earlier test, runs here before resetSingletons,
        // so it cannot write into the fresh database or store.
        idle();
        resetSingletons();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.WRITE_SETTINGS);
        // setupService creates the service and runs its onCreate; its binder is then registered so
        // that MainActivity's bindService for this intent connects to this very instance.
        service = Robolectric.setupService(MusicService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MusicService.class),
                new ComponentName(app, MusicService.class), service.onBind(null));
        // setup() takes the activity through create, start, resume and visible; the idle after it
        // runs what those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /** MainActivity started by launchMain, after its start-up requests (client id, country, TopHit) have answered. */
    public static MainActivity startMain() {
        MainActivity activity = launchMain().get();
        // 1500 ms of real time, with the looper idled every 20 ms, is all the wait given to those
        // requests; slower answers are not waited for.
        idleFor(1500);
        return activity;
    }

    /** The MusicService that launchMain bound to MainActivity. */
    public static MusicService service() {
        return service;
    }

    /** Saves the chart country as CountryDialog does (call before launchMain to skip the lookup). */
    public static void saveCountry(String code) {
        // Mode 0 is Context.MODE_PRIVATE; commit writes synchronously, so a launchMain that
        // follows reads the saved code.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.obralix.musicforsoundcloud.COUNTRY_PREF", 0)
                .edit().putString("COUNTRY_SEL", code).commit();
    }

    /** The page of MainActivity's pager at this position (0 TopHit ... 4 Playlist). */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T page(MainActivity activity, int position) {
        // The tag is the one FragmentPagerAdapter gives its pages, "android:switcher:" plus the
        // pager id and position, so the result is null for a page the adapter has not created yet.
        return (T) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until done holds, for at most 30 s of real time (a loaded machine):
     * Volley's answers, downloads and Timer threads post to it from other threads.
     */
    public static boolean idleUntil(BooleanSupplier done) {
        // 1500 rounds with a 20 ms sleep give the 30 s bound; done is tested once more after the
        // loop, so a condition met during the last sleep still counts.
        for (int i = 0; i < 1500; i++) {
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        return done.getAsBoolean();
    }

    /** Runs the main looper for ms of real time, so that requests in flight can answer. */
    public static void idleFor(long ms) {
        // Wall-clock time, not the looper's clock, bounds the loop; the final idle runs anything
        // posted during the last sleep.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            sleep(20);
        }
        idle();
    }

    /** Moves the main looper's clock on (for postDelayed work such as the exit's 300 ms). */
    public static void advance(long ms) {
        // Unlike idle, this moves the looper's clock forward and runs the delayed messages that
        // fall due, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The device's MediaStore, registered by a test: the songs it lists (rows in the caller's projection order) and what is inserted. */
    public static class MediaSongs extends ContentProvider {
        /**
         * Static, so rows a test adds are seen by whatever provider instance Robolectric creates;
         * each row must hold one value per column of the caller's projection, or
         * MatrixCursor.addRow throws.
         */
        public static final List<Object[]> rows = new ArrayList<>();
        public static final List<ContentValues> inserted = new ArrayList<>();

        public static void register() {
            // Registered under the MediaStore authority, so content resolver calls on media URIs
            // reach this class.
            Robolectric.setupContentProvider(MediaSongs.class, MediaStore.AUTHORITY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI, selection, arguments and sort order are ignored: every query gets every
            // row.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }
        @Override public String getType(Uri uri) { return "audio/*"; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // The id appended is the list's size after the add, so the first insert gets id 1 and
            // the second id 2.
            return ContentUris.withAppendedId(uri, inserted.size());
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of cutting a wait short without notice.
            throw new AssertionError(e);
        }
    }

    /** Starts the database and the data store afresh (slots 4, 5 and 7 stay), as launchMain does. */
    public static void resetSingletons() {
        try {
            // Clears MusicDatabase's static instance field by reflection; if the field is renamed,
            // the lookup fails and the test stops with an AssertionError.
            Field db = MusicDatabase.class.getDeclaredField("instance");
            db.setAccessible(true);
            db.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // 4, 5 and 7 stay: MainActivity seeds them again, and an earlier test's pages may still draw
        for (int key = 0; key <= 20; key++) {
            // Keys 0 to 20 are cleared by putting null, all but the three kept ones.
            if (key != 4 && key != 5 && key != 7) {
                AppDataStore.getInstance().put(key, null);
            }
        }
    }
}
