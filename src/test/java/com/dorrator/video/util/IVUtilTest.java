package com.dorrator.video.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IVUtil's time, expiry and launch counting rules. */
@RunWith(RobolectricTestRunner.class)
public class IVUtilTest {

    @Test
    public void secondsShowHoursOnlyWhenThereAreAny() {
        assertEquals("01:02:05", IVUtil.formatSeconds(3725));
        assertEquals("01:05", IVUtil.formatSeconds(65));
        assertEquals("00:00", IVUtil.formatSeconds(0));
    }

    @Test
    public void daysUntilExpirationCountsWholeDaysAndZeroOnceExpired() {
        long now = System.currentTimeMillis() / 1000;
        assertEquals(0, IVUtil.daysUntilExpiration(now - 60));
        assertEquals(0, IVUtil.daysUntilExpiration(now + 86400 / 2));
        assertEquals(3, IVUtil.daysUntilExpiration(now + 86400 * 7 / 2));
    }

    @Test
    public void launchesAreCountedWithinAMonthAndNotOnceRated() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        // The first launch starts the month; the next ones count
        IVUtil.logAppLaunch(context);
        assertEquals(0, prefs.getInt(IVUtil.APP_LAUNCHES_PREF, -1));
        for (int i = 0; i < 5; i++) {
            assertFalse(IVUtil.shouldDisplayRatingDialog(context));
            IVUtil.logAppLaunch(context);
        }
        assertTrue(IVUtil.shouldDisplayRatingDialog(context));

        // Once the month is over the count starts again
        prefs.edit().putLong(IVUtil.APP_RATING_DATE_PREF, System.currentTimeMillis() / 1000 - 1).apply();
        IVUtil.logAppLaunch(context);
        assertEquals(0, prefs.getInt(IVUtil.APP_LAUNCHES_PREF, -1));

        IVUtil.setRated(context);
        for (int i = 0; i < 6; i++) {
            IVUtil.logAppLaunch(context);
        }
        assertEquals(0, prefs.getInt(IVUtil.APP_LAUNCHES_PREF, -1));
        assertFalse(IVUtil.shouldDisplayRatingDialog(context));
    }
}
