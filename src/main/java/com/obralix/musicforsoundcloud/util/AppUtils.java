/*
 * Static helpers for an Android music app, covering URL coding, screen, keyboard and network
 * queries, display formatting of counts and durations, and reversible string scrambling built from
 * gzip, Base64 and random filler characters. Ad support takes up the rest of the class. It builds
 * and loads ad views with the shared request in HomeConfig, and it places shared ad views into
 * mixed item lists or containers. The insert methods place ads relative to positions in the list
 * they receive, so resetListAds first strips existing ad entries and then calls insertListAds
 * again. Loaded flags in HomeConfig decide which shared ads go in.
 */
package com.obralix.musicforsoundcloud.util;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.obralix.musicforsoundcloud.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class AppUtils {

    /**
     * Form-encodes as UTF-8, so a space becomes '+'. A null input passes through, and on any
     * exception the input is returned unchanged.
     */
    public static String urlEncode(String url) {
        if (url != null) {
            try {
                url = URLEncoder.encode(url, "utf-8");
            } catch (Exception ignored) {

            }
        }
        return url;
    }

    /**
     * Returns null for null input and the unchanged input if decoding throws, for example on a
     * malformed percent escape.
     */
    public static String urlDecode(String url) {
        if (url != null) {
            try {
                url = URLDecoder.decode(url, "utf-8");
            } catch (Exception ignored) {

            }
        }
        return url;
    }

    public static int[] getScreenSize(Activity activity) {
        // Index 0 holds the width and index 1 the height, in physical pixels of the current
        // display metrics.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int[] size = new int[2];
        size[0] = metrics.widthPixels;
        size[1] = metrics.heightPixels;
        return size;
    }

    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        // Looks up the platform's own dimen by name. An id of 0 means it was not found, and the
        // method then returns 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static void toggleKeyboard(Activity activity, boolean isOpenSoftKeyboard) {
        if (activity == null)
            return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isOpenSoftKeyboard) {
            // Forced toggle plus showSoftInput on the focused view asks for the keyboard twice.
            // The soft input mode keeps it visible when the window gets focus.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            // A window token is needed to hide the keyboard, so hiding only happens when some view
            // has focus. The always-hidden mode still applies either way.
            if (activity.getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    public static boolean isOnline(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports connected. Null active network info,
        // as with airplane mode, gives false.
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Same check as the Activity overload, for callers running in a Service.
     */
    public static boolean isOnline(Service context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    public static int dpToPx(int dp, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Scales by the logical density (dpi / 160), so at 320 dpi, 10 dp gives 20 px.
        return Math.round(dp * displayMetrics.density);
    }

    public static String getLocaleCountry(Activity activity) {
        String result = null;
        // Two-letter country code of the configuration locale, which can be empty when the locale
        // has no country.
        result = activity.getResources().getConfiguration().locale.getCountry();
        return result;
    }

    public static String getNetworkCountry(Activity activity) {
        String result = null;
        TelephonyManager telephonyManager = (TelephonyManager) activity
                .getSystemService(Context.TELEPHONY_SERVICE);
        // ISO country code of the registered mobile network, which can differ from the locale
        // country.
        result = telephonyManager.getNetworkCountryIso();
        return result;
    }

    public static String getTrackName(String path) {
        // Falls back to "<unknown>" when the path is null or no file exists there.
        String result = "<unknown>";
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                String title = file.getName();
                result = removeAudioExtension(title);
            }
        }
        return result;
    }

    /**
     * The path must not be null. replace removes every occurrence anywhere in the name, not only a
     * trailing one, so "a.mp3.mp3" becomes "a". Only lowercase ".aiff" is handled.
     */
    public static String removeAudioExtension(String path) {
        String result = path;
        result = result.replace(".mp3", "");
        result = result.replace(".MP3", "");
        result = result.replace(".wav", "");
        result = result.replace(".WAV", "");
        result = result.replace(".m4a", "");
        result = result.replace(".M4A", "");
        result = result.replace(".aiff", "");
        return result;
    }

    /**
     * count must not be null, since it is unboxed for the comparisons.
     */
    public static String formatCount(Long count) {
        String result = "";
        if (count < 1000) {
            result = result + count;
        } else if (count < 1000000) {
            // Two truncated decimals of thousands: 1234 gives 1 and 234/10 = 23, so "1.23k". 1005
            // gives "1.00k".
            result = result + count / 1000 + "." + String.format("%02d", count % 1000 / 10) + "k";
        } else {
            // 2,500,000 gives 2 and 500000/10000 = 50, so "2.50M".
            result = result + count / 1000000 + "." + String.format("%02d", count % 1000000 / 10000) + "M";
        }
        return result;
    }

    public static String formatDuration(long millis) {
        String output;
        if (millis < 1000) {
            double fSec = millis / 1000.0;
            // Under a second the raw fraction is shown, so 500 ms gives "0.5s".
            output = fSec + "s";
        } else if (millis >= 1000 * 60 * 60) {
            // Peels off whole hours, then minutes, then seconds: 3,725,000 ms gives 1 h, 125,000
            // ms left, 2 min, 5,000 ms left, so "01:02:05".
            long hours = TimeUnit.MILLISECONDS.toHours(millis);
            millis -= TimeUnit.HOURS.toMillis(hours);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
            millis -= TimeUnit.MINUTES.toMillis(minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);

            output = String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            // 65,000 ms gives 1 min and 5 s, so "01:05".
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
            millis -= TimeUnit.MINUTES.toMillis(minutes);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
            output = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
        return output;
    }

    public static String formatDurationString(String strMilliSecond) {
        // "00:00" is returned for null, non-numeric or overflowing input.
        String result = "00:00";
        if (strMilliSecond != null) {
            try {
                Long millis = Long.valueOf(strMilliSecond);
                if (millis != null) {
                    result = AppUtils.formatDuration(millis);
                }
            } catch (Exception ex) {
            }
        }
        return result;
    }

    public static int scaleByPercent(int percent, int total) {
        int result = 0;
        double dPrecent = (double) percent / 100;
        // Integer division drops the sub-thousand part before scaling. With percent 50 and total
        // 123,456, 123 × 0.5 = 61.5, truncated to 61, giving 61,000. The result is always a
        // multiple of 1000.
        double dTotal = (double) (total / 1000) * dPrecent;
        result = (int) dTotal;
        result = result * 1000;
        return result;
    }

    public static int percent(long number, long total) {
        // Double division truncated toward zero: 1 of 3 gives 33. A total of 0 yields infinity,
        // which casts to Integer.MAX_VALUE, or NaN for 0/0, which casts to 0.
        double result = (double) number / total;
        return (int) (result * 100);
    }

    private static boolean isGzipped(byte[] compressed) {
        // A gzip stream starts with the low byte of GZIP_MAGIC followed by the high byte. Input
        // shorter than two bytes throws, which decompress catches.
        return (compressed[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) && (compressed[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
    }

    /**
     * Returns null if any step throws. Closing the gzip stream before toByteArray flushes the
     * trailer, and without that the bytes would be incomplete.
     */
    private static byte[] compress(String string) {
        ByteArrayOutputStream os = null;
        byte[] compressed = null;
        try {
            os = new ByteArrayOutputStream(string.length());
            GZIPOutputStream gos = new GZIPOutputStream(os);
            gos.write(string.getBytes("UTF-8"));
            gos.close();
            compressed = os.toByteArray();
            os.close();
        } catch (Exception ex) {
        }
        return compressed;
    }

    private static String decompress(byte[] compressed) {
        String decompressed = "";
        if (compressed == null || compressed.length == 0) {
            return decompressed;
        }
        try {
            if (isGzipped(compressed)) {
                GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressed));
                BufferedReader br = new BufferedReader(new InputStreamReader(gis, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                // readLine strips line terminators, so any newlines in the original text are lost
                // when the lines are joined.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                decompressed = sb.toString();
            } else {
                // Bytes without the gzip header are decoded with the platform default charset.
                decompressed = new String(compressed);
            }
        } catch (Exception e) {
        }
        return decompressed;
    }

    // Gzips and Base64-encodes the string, then pads it with random characters
    public static String encode(String originalString) {
        String encoded = null;
        byte[] byteArr = compress(originalString);
        encoded = Base64.encodeToString(byteArr, Base64.DEFAULT);
        // Inserts 5 random characters after the first 10 Base64 characters. The layout becomes 5
        // random, 10 data, 5 random, rest of data, 5 random. Gzip output is at least 18 bytes, so
        // the Base64 text is long enough for substring(0, 10).
        encoded = encoded.substring(0, 10) + randomString(5) + encoded.substring(10);
        encoded = randomString(5) + encoded + randomString(5);
        // Base64.DEFAULT breaks lines every 76 characters, and those breaks are removed here. URL
        // encoding then escapes '+', '/' and '='.
        encoded = encoded.replace("\n", "");
        encoded = urlEncode(encoded);
        return encoded;
    }

    // Reverses encode(): strips the random padding, decodes and unzips
    public static String decode(String originalString) {
        String decoded = null;
        if (originalString == null || originalString.isEmpty())
            return decoded;
        try {
            // Removes the padding in the opposite order it was added: the last 5 characters, then
            // the first 5, then characters 10 to 14 of what remains. Any exception yields null.
            String tempString = originalString.substring(0, originalString.length() - 5);
            tempString = tempString.substring(5);
            tempString = tempString.substring(0, 10) + tempString.substring(15);
            byte[] byteArr = Base64.decode(tempString, Base64.DEFAULT);
            String decodedOriginal = decompress(byteArr);
            // URL decoding is applied to the decompressed text, after the Base64 and gzip steps.
            decoded = urlDecode(decodedOriginal);
        } catch (Exception ex) {
        }
        return decoded;
    }

    private static String randomString(int size) {
        // Draws each character uniformly from the 62 ASCII letters and digits. A new SecureRandom
        // is created on every call.
        SecureRandom sRand = new SecureRandom();
        String letters = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        StringBuffer sbTemp = new StringBuffer();
        for (int i = 0; i < size; i++) {
            sbTemp.append(letters.charAt(sRand.nextInt(letters.length())));
        }
        return sbTemp.toString();
    }

    public static Object getLoadingIcon(Context context, boolean isDark) {
        Object rsId = null;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Chooses an icon bucket from the logical density, so 1.5 selects the _h files and 3.0 the
        // _xx files. A density below 1.0 matches no branch and returns null.
        if (displayMetrics.density == 1.0) {
            rsId = isDark ? R.raw.loading_icon_m : R.raw.loading_icon_white_m;
        } else if (displayMetrics.density > 1.0 && displayMetrics.density < 1.5) {
            rsId = isDark ? R.raw.loading_icon_mh : R.raw.loading_icon_white_mh;
        } else if (displayMetrics.density >= 1.5 && displayMetrics.density < 2.0) {
            rsId = isDark ? R.raw.loading_icon_h : R.raw.loading_icon_white_h;
        } else if (displayMetrics.density == 2.0) {
            rsId = isDark ? R.raw.loading_icon_x : R.raw.loading_icon_white_x;
        } else if (displayMetrics.density > 2.0) {
            rsId = isDark ? R.raw.loading_icon_xx : R.raw.loading_icon_white_xx;
        }

        return rsId;
    }

    public static void resetListAds(List<Object> musicList) {
        for (int i = 0; i < musicList.size(); i++) {
            try {
                // Only ad views cast without error. Other item types throw ClassCastException, are
                // caught and stay in place. A null entry also casts successfully, so it is removed
                // as well.
                NativeExpressAdView adView = (NativeExpressAdView) musicList.get(i);
                // The next entry moves into this index, so it is checked next.
                musicList.remove(i--);
            } catch (Exception ex) {
            }
        }
        // A list emptied by the removal gets no ads, unlike insertListAds, which would append one
        // to an empty list.
        if (musicList.size() > 0) {
            insertListAds(musicList);
        }
    }

    // Inserts an ad after every fifth item, alternating between two ads
    public static void insertListAds(List<Object> musicList) {
        // Lists of five or fewer items get one ad appended at the end. temp counts slots already
        // passed, so each later position shifts by one. It advances even when an ad is not loaded.
        // For 12 items, ads go to index 5 and then 11. The loop bound rereads the size, which
        // grows with each insert.
        int duration = 5;
        int temp = 0;
        int retry = 1;
        if (musicList.size() <= duration) {
            if (HomeConfig.isSearchAdLoaded)
                musicList.add(HomeConfig.nativeAdTop);
            return;
        }
        for (int index = duration; index < musicList.size(); index += duration) {
            // Stops once the target position would lie past the end of the list. add allows an
            // index equal to the size.
            if (index + temp > musicList.size()) break;
            if (retry == 1) {
                if (HomeConfig.isSearchAdLoaded) {
                    musicList.add(index + temp, HomeConfig.nativeAdTop);
                }
                temp++;
                retry = 2;
            } else if (retry == 2) {
                if (HomeConfig.isRecentAdLoaded) {
                    musicList.add(index + temp, HomeConfig.nativeAdSearch);
                }
                temp++;
                retry = 1;
            }
        }
    }

    /**
     * Same placement as insertListAds, alternating a different pair of shared ads, each guarded by
     * its own loaded flag.
     */
    public static void insertSecondaryAds(List<Object> musicList) {
        int duration = 5;
        int temp = 0;
        int retry = 1;
        if (musicList.size() <= duration) {
            if (HomeConfig.isLocalAdLoaded)
                musicList.add(HomeConfig.nativeAdRecent);
            return;
        }
        for (int index = duration; index < musicList.size(); index += duration) {
            if (index + temp > musicList.size()) break;
            if (retry == 1) {
                if (HomeConfig.isLocalAdLoaded) {
                    musicList.add(index + temp, HomeConfig.nativeAdRecent);
                }
                temp++;
                retry = 2;
            } else if (retry == 2) {
                if (HomeConfig.isPlaylistAdLoaded) {
                    musicList.add(index + temp, HomeConfig.nativeAdLocal);
                }
                temp++;
                retry = 1;
            }
        }
    }

    /**
     * Same placement as insertListAds with the pair in the other order: nativeAdSearch first, then
     * nativeAdTop.
     */
    public static void insertSwappedAds(List<Object> musicList) {
        int duration = 5;
        int temp = 0;
        int retry = 1;
        if (musicList.size() <= duration) {
            if (HomeConfig.isRecentAdLoaded)
                musicList.add(HomeConfig.nativeAdSearch);
            return;
        }
        for (int index = duration; index < musicList.size(); index += duration) {
            if (index + temp > musicList.size()) break;
            if (retry == 1) {
                if (HomeConfig.isRecentAdLoaded) {
                    musicList.add(index + temp, HomeConfig.nativeAdSearch);
                }
                temp++;
                retry = 2;
            } else if (retry == 2) {
                if (HomeConfig.isSearchAdLoaded) {
                    musicList.add(index + temp, HomeConfig.nativeAdTop);
                }
                temp++;
                retry = 1;
            }
        }
    }

    public static void insertEveryNineAds(List<Object> musicList) {
        int duration = 9;
        int temp = 1;

        // duration / 3 is 3, so lists of three or fewer items get the ad appended. Longer lists
        // get their first ad at index 3.
        if (musicList.size() <= duration / 3) {
            if (HomeConfig.isAlbumAdLoaded)
                musicList.add(HomeConfig.nativeAdPlaylist);
            return;
        }

        if (HomeConfig.isAlbumAdLoaded) {
            musicList.add(duration / 3, HomeConfig.nativeAdPlaylist);
        }

        // The loop starts at 12 with temp 1 to allow for the ad already at 3, leaving nine items
        // between ads. For 20 items, ads land at 3 and 13. The next step, 21 + 2 = 23, exceeds the
        // size of 22, so the loop stops.
        for (int index = duration + duration / 3; index < musicList.size(); index += duration) {
            if (index + temp > musicList.size()) break;
            if (HomeConfig.isAlbumAdLoaded) {
                musicList.add(index + temp, HomeConfig.nativeAdPlaylist);
            }
            temp++;
        }
    }

    public static NativeExpressAdView createListNativeAd(Activity activity) {
        // AdSize dimensions are in dp. Both empty-state ads share one unit id and differ only in
        // size.
        return createNativeAd(activity, new AdSize(360, 80), R.string.admob_native_id_list);
    }

    public static NativeExpressAdView createGridNativeAd(Activity activity) {
        return createNativeAd(activity, new AdSize(328, 100), R.string.admob_native_id_grid);
    }

    public static NativeExpressAdView createPlayingNativeAd(Activity activity) {
        return createNativeAd(activity, new AdSize(360, 80), R.string.admob_native_id_playing);
    }

    public static NativeExpressAdView createEmptyLargeNativeAd(Activity activity) {
        return createNativeAd(activity, new AdSize(330, 300), R.string.admob_native_id_empty);
    }

    public static NativeExpressAdView createEmptySmallNativeAd(Activity activity) {
        return createNativeAd(activity, new AdSize(280, 250), R.string.admob_native_id_empty);
    }

    private static NativeExpressAdView createNativeAd(Activity activity, AdSize adSize, int adId) {
        // loadAd starts loading with the shared request in HomeConfig, and the view is returned
        // while the ad is still loading.
        NativeExpressAdView expressAdView = new NativeExpressAdView(activity);
        expressAdView.setAdSize(adSize);
        expressAdView.setAdUnitId(activity.getResources().getString(adId));
        expressAdView.loadAd(HomeConfig.adRequest);
        return expressAdView;
    }

    public static void attachNativeAd(ViewGroup adContainer) {
        // The container is cleared first, so it is left empty when no shared ad exists.
        adContainer.removeAllViews();
        if (HomeConfig.nativeAdDownloaded != null) {
            NativeExpressAdView mAdView = HomeConfig.nativeAdDownloaded;
            // A View can have only one parent, and addView throws IllegalStateException otherwise.
            // The shared ad is therefore detached from its previous container before moving here.
            if (mAdView.getParent() != null) {
                ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            }
            mAdView.setVisibility(View.VISIBLE);
            adContainer.addView(mAdView);
        }
    }

    public static void attachBannerAd(ViewGroup adContainer) {
        // Same move-between-containers rule as attachNativeAd, applied to the shared banner.
        adContainer.removeAllViews();
        if (HomeConfig.adView != null) {
            AdView mAdView = HomeConfig.adView;
            if (mAdView.getParent() != null) {
                ((ViewGroup) mAdView.getParent()).removeView(mAdView);
            }
            mAdView.setVisibility(View.VISIBLE);
            adContainer.addView(mAdView);
        }
    }

    public static AdView createBannerAd(Activity activity) {
        AdView mAdView = new AdView(activity);
        // A smart banner takes the screen width, and its height depends on the device.
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(activity.getString(R.string.admob_banner_id));

        mAdView.loadAd(HomeConfig.adRequest);
        return mAdView;
    }

    /**
     * Returns 1 when the entry casts to an ad view, including a null entry, and 0 otherwise. An
     * index out of range also gives 0 because the exception is caught.
     */
    public static int isAdAt(List<Object> musicInfoList, int position) {
        int result = 0;
        try {
            NativeExpressAdView adView = (NativeExpressAdView) musicInfoList.get(position);
            result = 1;
        } catch (Exception ex) {
        }
        return result;
    }
}
