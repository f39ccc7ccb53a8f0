/*
 * Shows a three-button prompt whose targets are read from the preference file named by
 * keyHasSentReview. The store package falls back to this app's own package when none was saved.
 * Rate marks the prompt through RateDialogHelper before leaving, feedback opens a mail chooser,
 * and later just closes; every button finishes the activity.
 */
package com.obralix.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.obralix.musicforsoundcloud.R;

/**
 * The rate prompt that RateDialogHelper opens: rate the saved package in the store, write to the
 * saved address, or later.
 */
public class RateDialogActivity extends Activity {

	// Preference files and keys shared with RateDialogHelper
	public static String prefFreqShowNum	= "PREF_FREQ_SHOW_NUM";
	public static String keyReopenAppTimes	= "KEY_REOPEN_APP_TIMES";
	/**
	 * Names a preference file, not a key: both LibInitializer and this activity open it to read
	 * and write keyAppPackage and keyEmailAddress.
	 */
	public static String keyHasSentReview	= "KEY_HAS_SENT_REVIEW";
	public static String keyEmailAddress	= "KEY_EMAIL_ADDRESS";
	public static String keyAppPackage		= "KEY_APP_PACKAGE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate_dialog);

		SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(keyHasSentReview, MODE_PRIVATE);
		final String appPackage = sharedPreferences.getString(keyAppPackage, getPackageName());
		final String emailAddress = sharedPreferences.getString(keyEmailAddress, "");

		findViewById(R.id.btn_rate_now).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recorded before the store is opened, so the mark is set whichever store intent
				// ends up handling the click.
				RateDialogHelper.markRateShown(RateDialogActivity.this);
				try {
					// The market: scheme is tried first; when no installed app handles it, the web
					// store page for the same package is opened instead.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackage)));
				}
				finish();
			}
		});

		findViewById(R.id.btn_rate_feedback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailAddress));
				try {
					// The chooser lists apps that accept a mailto intent; if none can start, the
					// exception is swallowed and the activity still finishes.
					startActivity(Intent.createChooser(emailIntent, getString(R.string.rate_feedback)));
				} catch (ActivityNotFoundException e) {
				}
				finish();
			}
		});

		findViewById(R.id.btn_rate_later).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only closes the prompt; unlike rate, nothing is recorded.
				finish();
			}
		});
	}
}
