/*
 * Small app helpers: a share chooser, time and expiry formatting, dp-to-pixel conversion, intent
 * logging, and screen queries. They also keep rating-prompt state in the "settings" preferences
 * under three keys. logAppLaunch counts launches inside a one-month window. setRateLater restarts
 * that window, and setRated stops the counting. shouldDisplayRatingDialog reads the flag and the
 * count to decide on the prompt.
 */
package com.dorrator.video.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;

import com.dorrator.video.R;

import java.util.Iterator;
import java.util.Set;

public class IVUtil {
    private static final String TAG = "IVUtil";

    private static final int SEC_PER_DAY = 86400;
    /**
     * Thirty days, in seconds.
     */
    private static final int SEC_PER_MONTH = 2592000;

    public static final String IS_RATED_PREF = "is_app_rated";
    public static final String APP_LAUNCHES_PREF = "app_launches";
    public static final String APP_RATING_DATE_PREF = "app_rating_date";

    /**
     * Display a Share Chooser dialog to allow the user to select which method
     * to share the product.
     */
    public static void share(String shareUrl, Context context) {
        // Plain-text send intent wrapped in a chooser, so the user picks the target app.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        sharingIntent.putExtra(Intent.EXTRA_SUBJECT,
                context.getString(R.string.product_share_subject));
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
        context.startActivity(Intent.createChooser(sharingIntent,
                context.getString(R.string.share_via_title)));

    }

    /**
     * Hours appear only when nonzero. 3725 gives "01:02:05" and 65 gives "01:05".
     */
    public static String formatSeconds(int seconds) {
        String duration = "";

        int hour = seconds / 3600;
        int mins = seconds % 3600 / 60;
        int secs = seconds % 60;

        if (hour > 0) {
            duration += twoDecimalInt(hour) + ":";
        }

        duration += twoDecimalInt(mins) + ":" + twoDecimalInt(secs);

        return duration;
    }

    /**
     * Values under 10 get a leading zero. Larger values, including three-digit hours, are
     * unchanged.
     */
    public static String twoDecimalInt(int i) {
        if (i < 10)
            return "0" + i;
        else
            return String.valueOf(i);
    }

    /**
     * The expiration is in Unix seconds. Whole days are truncated, so 1.5 days left gives 1, and a
     * time at or before now gives 0.
     */
    public static int daysUntilExpiration(long expiration_unix) {
        long currentinSec = System.currentTimeMillis() / 1000;

        long secUntilExpr = expiration_unix - currentinSec;

        if (secUntilExpr <= 0) {
            return 0;
        }

        return (int) ((float) secUntilExpr / SEC_PER_DAY);
    }

    /**
     * Converts dp with the display density and truncates the result to an int.
     */
    public static int getPixels(Context context, int dipValue) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dipValue, r.getDisplayMetrics());
    }

    /**
     * Logs every extra at error level between start and end markers. It logs nothing when the
     * intent has no extras.
     */
    public static void dumpIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        if (bundle != null) {

            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();

            Log.e(TAG, "Dumping Intent start");
            while (it.hasNext()) {
                String key = it.next();
                Log.e(TAG, "[" + key + "=" + bundle.get(key) + "]");
            }
            Log.e(TAG, "Dumping Intent end");
        }

    }

    /**
     * The app has been rated be the user so don't show any more anoying dialogs
     */
    public static void setRated(Context context) {
        // Once this flag is set, logAppLaunch stops updating the counter and
        // shouldDisplayRatingDialog returns false.
        SharedPreferences sharedPref = context.getSharedPreferences(
                "settings", Context.MODE_PRIVATE);

        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        sharedPrefEditor.putBoolean(IVUtil.IS_RATED_PREF, true);
        sharedPrefEditor.apply();

    }

    /**
     * Delay rating for one month
     */
    public static void setRateLater(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                "settings", Context.MODE_PRIVATE);

        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        long currentTime = System.currentTimeMillis() / 1000;

        // The count restarts and the next reset date moves a month ahead, so the prompt waits for
        // five fresh counted launches.
        sharedPrefEditor.putInt(IVUtil.APP_LAUNCHES_PREF, 0); // reset
        sharedPrefEditor.putLong(IVUtil.APP_RATING_DATE_PREF, currentTime
                + SEC_PER_MONTH);

        sharedPrefEditor.apply();

    }

    /**
     * Show the rating dialog if the app has not been rated and has had more
     * than 4 launches.
     */
    public static boolean shouldDisplayRatingDialog(Context context) {

        SharedPreferences sharedPref = context.getSharedPreferences(
                "settings", Context.MODE_PRIVATE);

        boolean isAppRated = sharedPref.getBoolean(IVUtil.IS_RATED_PREF,
                false);
        int launches = sharedPref.getInt(IVUtil.APP_LAUNCHES_PREF, 0);

        // Needs at least five counted launches since the last reset.
        return (!isAppRated && launches > 4);

    }

    public static int getScreenWidthPx(Context context) {
        Resources r = context.getResources();
        Configuration config = r.getConfiguration();
        int widthDp = config.screenWidthDp;

        // Uses the current configuration's width in dp, converted to pixels.
        return getPixels(context, widthDp);
    }

    public static int getScreenHeightPx(Context context) {
        Resources r = context.getResources();
        Configuration config = r.getConfiguration();
        int heightDp = config.screenHeightDp;

        return getPixels(context, heightDp);
    }

    /**
     * Record a launch of the app for the rating prompt
     */
    public static void logAppLaunch(Context context) {

        SharedPreferences sharedPref = context.getSharedPreferences(
                "settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

        long currentTime = System.currentTimeMillis() / 1000;

        boolean isAppRated = sharedPref.getBoolean(IVUtil.IS_RATED_PREF,
                false);
        int launches = sharedPref.getInt(IVUtil.APP_LAUNCHES_PREF, 0);

        // With no stored date the default is now, so the very first launch takes the reset branch
        // and opens a month-long window.
        long displayAppRatingDate = sharedPref.getLong(
                IVUtil.APP_RATING_DATE_PREF, currentTime);

        if (!isAppRated) {

            // When the window has passed, the count restarts from 0 on this launch and a new
            // window begins. Launches inside the window add one each, so the fifth launch after a
            // reset makes the prompt eligible.
            if (displayAppRatingDate <= currentTime) {

                launches = 0; // reset
                displayAppRatingDate = currentTime + SEC_PER_MONTH;

            } else {
                // Count this launch
                launches++;
            }

            sharedPrefEditor.putInt(IVUtil.APP_LAUNCHES_PREF, launches);
            sharedPrefEditor.putLong(IVUtil.APP_RATING_DATE_PREF,
                    displayAppRatingDate);

            sharedPrefEditor.apply();

        }
    }

    /**
     * Is the app running on a Tablet?
     */
    public static boolean isTablet(Context context) {
        Resources r = context.getResources();
        Configuration config = r.getConfiguration();

        // Treated as a tablet when the smallest screen width is at least 600dp.
        return (config.smallestScreenWidthDp >= 600);
    }
}
