/*
 * One Robolectric test goes from MainActivity's toolbar into SettingsActivity and checks each row
 * by the intent it starts. It then picks a country and passes the settings result back to
 * MainActivity. The chart's row count before and after (8, then 12) is how it tells that the
 * country change reloaded the chart.
 */
package com.obralix.musicforsoundcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obralix.musicforsoundcloud.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen's rows, opened from TopHit's toolbar. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks a row and returns the intent it started, consuming it so the next tap sees only its
     * own.
     */
    private Intent tap(SettingsActivity settings, int row) {
        settings.findViewById(row).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void rowsOpenTheirPagesAndTheCountryReloadsTheChart() {
        // Registers an ACTION_SEND text/plain target, so the share row has a known package to send
        // to.
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.ComposerActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        // A saved country skips the chooser at launch; the chart for it has 8 rows.
        TestSupport.saveCountry("us");
        MainActivity main = TestSupport.launchMain().get();
        ListView chart = (ListView) main.findViewById(R.id.track_list_view_10);
        assertTrue(TestSupport.idleUntil(() -> chart.getCount() == 8));

        main.findViewById(R.id.toolbar_tophit_settings).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        TestSupport.idleFor(500);
        // The gift row is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.ll_settings_gift).getVisibility());
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.tv_settings_version)).getText().toString());

        // Feedback is wrapped in a chooser, so the mail intent is read from EXTRA_INTENT.
        Intent mail = tap(settings, R.id.ll_settings_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals("market://details?id=com.example.musicforsoundcloud", tap(settings, R.id.ll_settings_rate).getDataString());
        assertEquals("market://developer?id=Example+Developer", tap(settings, R.id.ll_settings_moreapp).getDataString());
        Intent share = tap(settings, R.id.ll_settings_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.twitter.android", share.getPackage());
        // The shared text must carry the app's store id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.example.musicforsoundcloud"));

        settings.findViewById(R.id.ll_settings_country).performClick();
        settings.getFragmentManager().executePendingTransactions();
        android.app.DialogFragment dialog = (android.app.DialogFragment) settings.getFragmentManager()
                .findFragmentByTag("Country Chooser Dialog");
        // Row 0 is the worldwide choice.
        shadowOf((ListView) dialog.getDialog().findViewById(R.id.lv_country)).performItemClick(0);
        TestSupport.idle();
        // Choosing a country sets result code 50, which MainActivity acts on.
        assertEquals(50, shadowOf(settings).getResultCode());
        settings.findViewById(R.id.toolbar_settings_back).performClick();
        assertTrue(settings.isFinishing());

        // the result reloads TopHit with the worldwide chart
        shadowOf(main).receiveResult(open, 50, null);
        // 12 rows instead of 8 show the chart was fetched again for the new choice.
        assertTrue(TestSupport.idleUntil(() -> chart.getCount() == 12));
    }
}
