package com.dorrator.video.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IVUtil's time and expiry rules. */
@RunWith(RobolectricTestRunner.class)
public class IVUtilTest {

    @Test
    public void secondsShowHoursOnlyWhenThereAreAny() {
        assertEquals("01:02:05", IVUtil.fromatSeconds(3725));
        assertEquals("01:05", IVUtil.fromatSeconds(65));
        assertEquals("00:00", IVUtil.fromatSeconds(0));
    }

    @Test
    public void daysUntilExpirationCountsWholeDaysAndZeroOnceExpired() {
        long now = System.currentTimeMillis() / 1000;
        assertEquals(0, IVUtil.daysUntilExpiration(now - 60));
        assertEquals(0, IVUtil.daysUntilExpiration(now + 86400 / 2));
        assertEquals(3, IVUtil.daysUntilExpiration(now + 86400 * 7 / 2));
    }
}
