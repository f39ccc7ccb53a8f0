/*
 * Reads every entry of the prefFreqShowNum file once and discards the result. Then, in the file
 * named by keyHasSentReview, it stores the application's package name under keyAppPackage only
 * when that key is absent, so a package stored earlier is kept.
 */
package com.obralix.lib;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's start-up, run off the main thread: it loads the rate prompt's preference files,
 * so later reads on the main thread don't wait for the disk, and saves the host app's package
 * for the store link until the exit flow stores its own.
 */
public class LibInitializer {

	public static void init(Context context) {
		Context appContext = context.getApplicationContext();
		appContext.getSharedPreferences(RateDialogActivity.prefFreqShowNum, Context.MODE_PRIVATE).getAll();
		SharedPreferences sharedPreferences = appContext.getSharedPreferences(RateDialogActivity.keyHasSentReview, Context.MODE_PRIVATE);
		if (!sharedPreferences.contains(RateDialogActivity.keyAppPackage)) {
			// commit() writes synchronously and returns only once the value has been stored.
			sharedPreferences.edit().putString(RateDialogActivity.keyAppPackage, appContext.getPackageName()).commit();
		}
	}
}
