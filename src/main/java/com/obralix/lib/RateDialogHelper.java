/*
 * Counts app openings in SharedPreferences and launches RateDialogActivity once the stored count
 * reaches a threshold given by the caller. The counter uses the preference file and key named by
 * RateDialogActivity's constants, so this helper and that activity share it. storeRateInfoAndCount
 * saves the review flag, email and package first and then runs the same count step. markRateShown
 * only sets a boolean in the file named by prefSharingEnableShowRate.
 */
package com.obralix.lib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Helper count times open app Open RateDialogHelper to show RateDialog
 */

public class RateDialogHelper {


	static private int	rateCount			= 0;

	// Key for SharedPreference
	public static String keyShowRateDialogAppear	= "KEY_SHOW_RATEDIALOG_APPEAR";
	/**
	 * Used as a preference file name, not a key; prefSharingIsShowRate is the boolean key inside
	 * that file.
	 */
	public static String prefSharingEnableShowRate	= "PRE_SHARING_ENABLE_SHOW_RATE";
	public static String prefSharingIsShowRate		= "PRE_SHARING_IS_SHOW_RATE";

	public static void markRateShown(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(prefSharingEnableShowRate, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(RateDialogHelper.prefSharingIsShowRate, true);
		editor.commit();
	}

	/**
	 * Returns true only on the call where the stored count equals countValue. With countValue 3,
	 * stored counts 0, 1 and 2 are each raised by one and return false. At 3 it writes 4, starts
	 * the activity and returns true. From 4 on nothing is written, so the dialog does not open
	 * again for that threshold.
	 */
	public static boolean countAndShowRateDialog(Context context, int countValue) {
		rateCount = countValue;

		boolean countResult = false;
		SharedPreferences sharedPrefFreqShowNum = context.getApplicationContext().getSharedPreferences(RateDialogActivity.prefFreqShowNum, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefFreqShowNum.edit();

		int countReOpenAppTimes = sharedPrefFreqShowNum.getInt(RateDialogActivity.keyReopenAppTimes, 0);
		if (countReOpenAppTimes <= countValue) {
			if (countReOpenAppTimes == countValue) {
				editor.putInt(RateDialogActivity.keyReopenAppTimes, countValue + 1);
				// commit writes synchronously, so the raised count is stored before the activity
				// starts.
				editor.commit();
				context.startActivity(new Intent(context, RateDialogActivity.class));
				countResult = true;
			} else {
				editor.putInt(RateDialogActivity.keyReopenAppTimes, countReOpenAppTimes + 1);
				editor.commit();
			}
		}
		return countResult;
	}

	public static boolean storeRateInfoAndCount(Context context, int countValue,
	                                            String emailAddress, String appPackage) {
		SharedPreferences sharedPrefHasSentReview = context.getApplicationContext().getSharedPreferences(RateDialogActivity.keyHasSentReview, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefHasSentReview.edit();

		// Review has been sent.
		editor.putBoolean(RateDialogActivity.keyHasSentReview, true);
		// Save Email Address
		editor.putString(RateDialogActivity.keyEmailAddress, emailAddress);
		// Save App Package
		editor.putString(RateDialogActivity.keyAppPackage, appPackage);

		editor.commit();

		// The counter still advances after the review info is stored, and the count step's result
		// is returned as is.
		return countAndShowRateDialog(context, countValue);
	}
	// End RateDialogHelper
}
