/*
 * Settings screen whose rows open a country dialog, a feedback email chooser, the store rating
 * page, the developer's store page, a share chooser, and an interstitial ad behind a gift row. The
 * gift row and its divider start hidden. They appear only once the interstitial loads and are
 * hidden again when retries run out. The interstitial listener retries a failed load up to three
 * times and loads a new ad after each close; the banner retries up to five times. The screen also
 * shows the installed version name. Both back paths tell MainActivity to skip its next refresh.
 */
package com.obralix.musicforsoundcloud.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.obralix.musicforsoundcloud.MainActivity;
import com.obralix.musicforsoundcloud.R;
import com.obralix.musicforsoundcloud.fragments.CountryDialog;
import com.obralix.musicforsoundcloud.util.HomeConfig;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {
    private InterstitialAd interstitialAd;
    /**
     * Counts consecutive failed interstitial loads, and is reset to 0 whenever an ad is closed.
     */
    private int interstitialRetryCount = 0;
    /**
     * Counts banner reload attempts, and is never reset while this activity lives.
     */
    private int adRetryCount;
    private LinearLayout giftLayout;
    private View lineView;

    /**
     * Looks up every activity that handles a plain-text ACTION_SEND and picks the first whose
     * package or class name, lowercased, contains the keyword. It returns an intent pinned to that
     * package, or null when nothing matches. Matching is by substring, so "plus" matches any name
     * containing that text.
     */
    private Intent createShareIntent(String keyword) {
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        boolean shared = false;
        List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                if (resolveInfo.activityInfo.packageName.toLowerCase().contains(keyword) ||
                        resolveInfo.activityInfo.name.toLowerCase().contains(keyword)) {
                    // The subject and text are added only once a matching app is found, so a null
                    // return carries nothing.
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Music Player app");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=com.example.musicforsoundcloud");

                    // setPackage restricts the intent to the matched app, so it opens that app
                    // rather than a generic chooser.
                    shareIntent.setPackage(resolveInfo.activityInfo.packageName);
                    shared = true;
                    break;
                }
            }
        }

        if (shared)
            return shareIntent;

        return null;
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ImageButton backButton = (ImageButton) toolbar.findViewById(R.id.toolbar_settings_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                MainActivity.setSkipNextRefresh();
                SettingsActivity.this.finish();
            }
        });
    }

    private void sendFeedback() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a mailto URI limits the targets to email apps.
        emailIntent.setData(Uri.parse("mailto:feedback@mail.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_title));
        try {
            startActivity(Intent.createChooser(emailIntent, "Send feedback"));
        } catch (ActivityNotFoundException e) {
            // If no activity can handle the intent, the user gets a toast instead of a crash.
            Toast.makeText(this, R.string.msg_no_email_app, Toast.LENGTH_SHORT).show();
        }
    }

    private void rateApp() {
        try {
            // The market scheme opens the store app; without one, ActivityNotFoundException sends
            // the user to the web page in a browser instead.
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.musicforsoundcloud"));
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.example.musicforsoundcloud"));
            startActivity(rateIntent);
        }
    }

    private void showMoreApps() {
        try {
            // Same store-app-then-browser fallback as rateApp, pointed at the developer page.
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Example+Developer"));
            startActivity(rateIntent);
        } catch (ActivityNotFoundException e) {
            Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
            startActivity(rateIntent);
        }
    }

    private void shareApp() {
        List<Intent> targetedShareIntents = new ArrayList<>();
        Intent temp;
        // The keyword order decides which app becomes the chooser's main target, because the first
        // match is used as the base intent.
        String[] keywords = new String[]{"facebook", "twitter", "plus", "line", "zalo", "gmail"};

        for (String word : keywords) {
            temp = createShareIntent(word);
            if (temp != null) {
                targetedShareIntents.add(temp);
            }
        }
        // When no installed app matches any keyword, the tap does nothing and shows no message.
        if (targetedShareIntents.isEmpty()) {
            return;
        }
        // The first pinned intent becomes the chooser's base and the rest go in
        // EXTRA_INITIAL_INTENTS as extra targets. With three matches, one is the base and two are
        // extras.
        Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Share app");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
        startActivity(chooserIntent);
    }

    private void showGiftAd() {
        // Starts a load when no ad is ready; normally the gift row is only visible after
        // onAdLoaded.
        if (!interstitialAd.isLoaded()) {
            interstitialAd.loadAd(HomeConfig.adRequest);
        }
        interstitialAd.show();
    }

    @Override
    public void onBackPressed() {
        // Matches the toolbar back button, so either exit skips MainActivity's next refresh.
        MainActivity.setSkipNextRefresh();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null discards the saved bundle, so the activity always starts fresh.
        super.onCreate(null);
        setContentView(R.layout.activity_settings);

        //setup toolbar
        setupToolbar();

        //country
        LinearLayout country = (LinearLayout) findViewById(R.id.ll_settings_country);
        country.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                CountryDialog dialog = new CountryDialog();
                // getFragmentManager is the platform fragment manager, so CountryDialog has to be
                // a platform DialogFragment.
                dialog.show(SettingsActivity.this.getFragmentManager(), "Country Chooser Dialog");
            }
        });

        //feedback
        LinearLayout feedback = (LinearLayout) findViewById(R.id.ll_settings_feedback);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                sendFeedback();
            }
        });

        //rate us
        LinearLayout rate = (LinearLayout) findViewById(R.id.ll_settings_rate);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                rateApp();
            }
        });

        //more application
        LinearLayout moreApp = (LinearLayout) findViewById(R.id.ll_settings_moreapp);
        moreApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                showMoreApps();
            }
        });

        //share application
        LinearLayout share = (LinearLayout) findViewById(R.id.ll_settings_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                shareApp();
            }
        });

        //Gift
        giftLayout = (LinearLayout) findViewById(R.id.ll_settings_gift);
        giftLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(HomeConfig.fadeAnimation);
                showGiftAd();
            }
        });
        lineView = findViewById(R.id.view_line);
        // The gift row and its divider stay hidden until onAdLoaded makes them visible.
        lineView.setVisibility(View.GONE);
        giftLayout.setVisibility(View.GONE);

        //application version
        TextView version = (TextView) findViewById(R.id.tv_settings_version);
        // If the version lookup fails, the exception is ignored and the view keeps its layout
        // text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version.setText(getResources().getString(R.string.app_version) + " " + pInfo.versionName);
        } catch (Exception e) {
        }

        //Interstitial Ad
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Retries run while the count is 0, 1 or 2, so four loads in a row can fail (the
                // first plus three retries). After that the gift row and line are hidden.
                if (interstitialRetryCount < 3) {
                    interstitialAd.loadAd(HomeConfig.adRequest);
                    interstitialRetryCount++;
                } else {
                    giftLayout.setVisibility(View.GONE);
                    lineView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded() {
                //show the gift entry
                super.onAdLoaded();
                // Showing the row only after a successful load means a gift tap normally has an ad
                // ready.
                giftLayout.setVisibility(View.VISIBLE);
                lineView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed() {
                //reset the retry count and load the next ad
                interstitialRetryCount = 0;
                // Resetting the count gives the next ad three fresh retries; the row stays visible
                // while it reloads.
                interstitialAd.loadAd(HomeConfig.adRequest);
            }
        });
        // First interstitial load; its outcome drives the listener above.
        interstitialAd.loadAd(HomeConfig.adRequest);

        //banner ad
        adRetryCount = 0;
        final AdView adView = (AdView) findViewById(R.id.adView2);
        // The listener is attached right after the load starts, so a failure of this first request
        // can also be retried.
        adView.loadAd(HomeConfig.adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // After five retries the banner simply stays empty.
                if (adRetryCount < 5) {
                    adView.loadAd(HomeConfig.adRequest);
                    adRetryCount++;
                }
            }
        });
    }
}
