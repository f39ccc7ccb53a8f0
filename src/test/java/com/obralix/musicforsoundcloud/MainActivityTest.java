/*
 * Robolectric tests of MainActivity. Each launches it through TestSupport, drives it with clicks,
 * lifecycle steps, broadcasts and preference or telephony changes, then reads back views, saved
 * preferences, started intents and bound service connections. The helpers below read the saved
 * country, find the country dialog and send raw touches. TestSupport's idle and advance calls let
 * posted work and delays run before each assertion. Reading the next started activity consumes it,
 * so each check sees only intents started since the previous one.
 */
package com.obralix.musicforsoundcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.obralix.lib.RateDialogActivity;
import com.obralix.musicforsoundcloud.activities.PlayerActivity;
import com.obralix.musicforsoundcloud.model.LocalTrack;
import com.obralix.musicforsoundcloud.network2.RequestType;
import com.obralix.musicforsoundcloud.service.PlayerState;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The home screen's jobs (issue 5), run from the app's start with the servers' stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application the activities run in, so preferences they write can be read here.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private String country() {
        // Null when no country has been saved yet.
        return app.getSharedPreferences("com.obralix.musicforsoundcloud.COUNTRY_PREF", 0).getString("COUNTRY_SEL", null);
    }

    private static android.app.DialogFragment countryDialog(MainActivity activity) {
        // A shown DialogFragment is only added once pending transactions run; without this the
        // lookup could return null even though the dialog was shown.
        activity.getFragmentManager().executePendingTransactions();
        return (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("Country Chooser Dialog");
    }

    private static ListView chart(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.track_list_view_10);
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and metaState are all 0, so successive events carry no elapsed
        // time.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void startsWithFiveTabsAndRedrawsThemOnSwitch() {
        MainActivity activity = TestSupport.launchMain().get();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.sliding_tabs);
        assertEquals(5, tabs.getTabCount());
        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(2);
        for (int i = 0; i < 5; i++) {
            View tab = tabs.getTabAt(i).getCustomView();
            TextView title = (TextView) tab.findViewById(R.id.textView_tab_title);
            ImageView icon = (ImageView) tab.findViewById(R.id.imageView_tab_icon);
            assertEquals(HomeConfig.topTabTitles[i], title.getText().toString());
            assertEquals(ContextCompat.getColor(activity, i == 2 ? R.color.colorToolbar : R.color.colorToolbarInactive),
                    title.getCurrentTextColor());
            // Icons are compared by the resource id their drawable was created from.
            assertEquals((i == 2 ? HomeConfig.topTabIconsSelected : HomeConfig.topTabIconsUnselected)[i],
                    shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void fetchedClientIdOpensTheStreams() throws Exception {
        // A known starting value, so the wait below can tell when start-up has replaced it with
        // the fetched id.
        HomeConfig.clientId = "YOUR_AD_UNIT_ID";
        TestSupport.launchMain();
        assertTrue(TestSupport.idleUntil(() -> !HomeConfig.clientId.equals("YOUR_AD_UNIT_ID")));
        HttpURLConnection stream = (HttpURLConnection) new URL("https://media.example/tracks/101/stream?client_id="
                + HomeConfig.clientId).openConnection();
        // A 200 response shows the stream URL, built as MusicService builds it (permalink plus
        // ?client_id=), accepts the fetched id.
        assertEquals(200, stream.getResponseCode());
    }

    @Test
    public void countryIsTheSavedOneThenTheNetworkOneThenTheLookedUpOne() {
        TestSupport.saveCountry("de");
        // A saved country wins: no chooser dialog opens and the saved value stays.
        assertNull(countryDialog(TestSupport.startMain()));
        assertEquals("de", country());

        app.getSharedPreferences("com.obralix.musicforsoundcloud.COUNTRY_PREF", 0).edit().clear().commit();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("FR");
        TestSupport.launchMain();
        // With nothing saved, the network's ISO code is used and saved in lower case: FR becomes
        // fr.
        assertEquals("fr", country());

        app.getSharedPreferences("com.obralix.musicforsoundcloud.COUNTRY_PREF", 0).edit().clear().commit();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("");
        MainActivity activity = TestSupport.launchMain().get();
        // With no network code the country is looked up, which finishes later, hence the wait. A
        // successful lookup shows no dialog.
        assertTrue(TestSupport.idleUntil(() -> "us".equals(country())));
        assertNull(countryDialog(activity));
    }

    @Test
    public void countryDialogOpensOfflineAndOnAFailedLookup() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be restored for the second half.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, start-up opens the chooser at once.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = TestSupport.launchMain().get();
        android.app.DialogFragment dialog = countryDialog(activity);
        dialog.getDialog().findViewById(R.id.ib_country_close).performClick();
        TestSupport.idle();
        // Closing without a choice saves COUNTRY_ALL rather than leaving the preference empty.
        assertEquals("COUNTRY_ALL", country());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Simulates a failed country lookup; with the network back, this must open the chooser
        // again.
        activity.logErrorResponse(RequestType.DETECT_COUNTRY, null, null);
        dialog = countryDialog(activity);
        ListView countries = (ListView) dialog.getDialog().findViewById(R.id.lv_country);
        // the device's country (en-US) comes right after "All countries"
        shadowOf(countries).performItemClick(1);
        TestSupport.idle();
        assertEquals("us", country());
        // The choice also loads the chart, not just the preference.
        assertTrue(TestSupport.idleUntil(() -> chart(activity).getCount() > 0));
    }

    @Test
    @Config(qualifiers = "pt-rBR")
    public void countryDialogPutsTheDeviceCountryBrazilFirstAndSavesItsCode() {
        // Offline again, so the chooser opens; under the pt-BR locale, row 1 is the device's
        // country.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity activity = TestSupport.launchMain().get();
        ListView countries = (ListView) countryDialog(activity).getDialog().findViewById(R.id.lv_country);
        shadowOf(countries).performItemClick(1);
        TestSupport.idle();
        // What is saved is the lower-case code.
        assertEquals("br", country());
    }

    @Test
    public void nowPlayingButtonFollowsTheServiceAndMovesAndOpensThePlayer() {
        ActivityController<MainActivity> controller = TestSupport.launchMain();
        MainActivity activity = controller.get();
        FloatingActionButton fab = (FloatingActionButton) activity.findViewById(R.id.fab_playing);
        // Hidden while the service has no current track.
        assertEquals(View.GONE, fab.getVisibility());

        TestSupport.service().setCurrentTrack(new LocalTrack("Night Drive", "DJ Nova", "214000",
                "https://media.example/tracks/101/stream", false));
        // A full stop-and-resume cycle makes the activity read the service's current track again,
        // and advance lets delayed updates run.
        controller.pause().stop().start().resume();
        TestSupport.advance(100);
        assertEquals(View.VISIBLE, fab.getVisibility());
        activity.sendBroadcast(new Intent("ACTION_PLAYER_CHANGE_STATE").putExtra("PLAYER_STATE", PlayerState.STARTED));
        TestSupport.idle();
        // While playing, the button's content description is Gif; when paused it falls back to the
        // inactive icon.
        assertEquals("Gif", fab.getContentDescription());
        activity.sendBroadcast(new Intent("ACTION_PLAYER_CHANGE_STATE").putExtra("PLAYER_STATE", PlayerState.PAUSED));
        TestSupport.idle();
        assertEquals(R.drawable.playing_icon_inactive, shadowOf(fab.getDrawable()).getCreatedFromResId());

        float x = fab.getX(), y = fab.getY();
        touch(fab, MotionEvent.ACTION_DOWN, x, y);
        // Down and up at the same point count as a tap and open the player.
        touch(fab, MotionEvent.ACTION_UP, x, y);
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());

        touch(fab, MotionEvent.ACTION_DOWN, x, y);
        touch(fab, MotionEvent.ACTION_MOVE, x - 100, y - 150);
        touch(fab, MotionEvent.ACTION_UP, x - 100, y - 150);
        // A drag by (-100, -150) opens nothing and saves the drop point, checked to within half a
        // pixel.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        SharedPreferences spot = app.getSharedPreferences("com.obralix.musicforsoundcloud.FAB_PREF", 0);
        assertEquals(x - 100, spot.getFloat("FAB_X", 0), 0.5);
        assertEquals(y - 150, spot.getFloat("FAB_Y", 0), 0.5);

        // A fresh activity restores the saved spot by anchoring the button top-start and setting
        // its margins.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) next.findViewById(R.id.fab_playing).getLayoutParams();
        assertEquals(Gravity.TOP | Gravity.START, params.gravity);
        // The stored float is rounded to whole pixels, e.g. 412.6 becomes 413.
        assertEquals(Math.round(x - 100), params.leftMargin);
    }

    @Test
    public void backOpensTheExitDialogThenTheRatePromptOnTheCountedExit() {
        MainActivity activity = TestSupport.launchMain().get();
        // The first back shows the exit dialog. Its negative button dismisses it, and the activity
        // keeps running.
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(activity.isFinishing());

        int dialogs = ShadowDialog.getShownDialogs().size();
        // The second back is the counted exit: the rate prompt starts instead, and the unchanged
        // count shows no new dialog appeared.
        activity.onBackPressed();
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(RateDialogActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        RateDialogActivity rate = Robolectric.buildActivity(RateDialogActivity.class, prompt).setup().get();
        rate.findViewById(R.id.btn_rate_now).performClick();
        // Each rate button starts its own intent: the store page for this package, a chooser
        // wrapping a mail intent, and later, which only closes the prompt.
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(rate).getNextStartedActivity().getDataString());
        rate.findViewById(R.id.btn_rate_feedback).performClick();
        Intent mail = shadowOf(rate).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@mail.example", mail.getDataString());
        rate.findViewById(R.id.btn_rate_later).performClick();
        assertTrue(rate.isFinishing());

        activity.onBackPressed();
        exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // Never-show-again is ticked before confirming. Finishing is delayed, so it is false right
        // after the click and true once 300 ms have passed.
        exit.findViewById(R.id.cb_never_show_again).performClick();
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertFalse(activity.isFinishing());
        TestSupport.advance(300);
        assertTrue(activity.isFinishing());

        // with "never show again" ticked, back finishes at once
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        dialogs = ShadowDialog.getShownDialogs().size();
        next.onBackPressed();
        assertTrue(next.isFinishing());
        // The dialog count is unchanged, so the saved choice skipped the dialog entirely.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void nativeAdsRefreshReachesTopHitAndRecents() {
        MainActivity activity = TestSupport.launchMain().get();
        // After a refresh the downloaded native ad view must sit in the container with id
        // ll_ads_container_empty_6.
        activity.refreshFragments();
        assertNotNull(HomeConfig.nativeAdDownloaded.getParent());
        assertEquals(R.id.ll_ads_container_empty_6, ((View) HomeConfig.nativeAdDownloaded.getParent()).getId());
    }

    @Test
    public void theServiceIsUnboundAtEveryStopAndPlayerNewsWaitForItsConnection() {
        ShadowApplication device = shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = TestSupport.launchMain();
        List<ServiceConnection> bound = device.getBoundServiceConnections();
        // The launch binds exactly once.
        assertEquals(1, bound.size());
        // the service went away unexpectedly: the binding still holds until the stop
        bound.get(0).onServiceDisconnected(null);
        controller.pause().stop();
        TestSupport.idle();
        // The stop still unbinds, even though the connection reported a disconnect.
        assertTrue(device.getBoundServiceConnections().isEmpty());

        // the player's news comes in after the start, before the service has connected
        controller.restart();
        Intent error = new Intent("ACTION_PLAYER_CHANGE_STATE").putExtra("PLAYER_STATE", PlayerState.ERROR);
        // Receivers are called directly, so ERROR arrives synchronously before any connection
        // exists, and it must not fail without a service.
        for (BroadcastReceiver receiver : device.getReceiversForIntent(error)) {
            receiver.onReceive(controller.get(), error);
        }
        // and the screen stops again before the service has connected
        controller.stop();
        TestSupport.idle();
        // Stopping before the connection arrives must still leave no binding behind.
        assertTrue(device.getBoundServiceConnections().isEmpty());

        TestSupport.service().setCurrentTrack(new LocalTrack("Night Drive", "DJ Nova", "214000",
                "https://media.example/tracks/101/stream", false));
        controller.restart().resume();
        TestSupport.idle();
        // Once resumed with a current track set, exactly one binding exists again and the button
        // shows.
        assertEquals(1, device.getBoundServiceConnections().size());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.fab_playing).getVisibility());
    }

    @Test
    public void everyNewHomeScreenLiftsTheNowPlayingButtonAboveTheBanner() {
        MainActivity first = TestSupport.launchMain().get();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the layout's 72 dp, with the banner's height on top
        int lifted = Math.round(72 * first.getResources().getDisplayMetrics().density)
                + AdSize.SMART_BANNER.getHeightInPixels(first);
        // Both activities are checked, so the lift must apply to every new home screen and not
        // only the first. At density 2.0 the lift is 144 px plus the banner height.
        for (MainActivity activity : List.of(first, second)) {
            assertEquals(lifted, ((CoordinatorLayout.LayoutParams) activity.findViewById(R.id.fab_playing).getLayoutParams()).bottomMargin);
        }
    }

    @Test
    public void aCrashStillEndsTheAppThroughTheSystemHandler() {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> ended = new ArrayList<>();
        // a fresh process: the system's handler is in place before the first MainActivity
        ReflectionHelpers.setStaticField(MainActivity.class, "systemCrashHandler", null);
        // Records every exception that reaches the handler installed before the activities.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.add(e));
        try {
            TestSupport.launchMain();
            // Two activities run in one process, yet the crash must reach the recording handler
            // exactly once, as the one-element list checks.
            Robolectric.buildActivity(MainActivity.class).setup();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), ended);
        } finally {
            // Restores the previous default handler and the static field, so later tests are not
            // affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
            ReflectionHelpers.setStaticField(MainActivity.class, "systemCrashHandler", null);
        }
    }
}
