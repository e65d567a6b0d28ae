package com.dorrator.video.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** IVTheme's colour rules. */
@RunWith(RobolectricTestRunner.class)
public class IVThemeTest {

    @Test
    public void shortFormsAreExpanded() {
        assertEquals(0xff00aaff, IVTheme.normalizeColor("#0af"));
        assertEquals(0x8800aaff, IVTheme.normalizeColor("#80af"));
        assertEquals(0xff1e88e5, IVTheme.normalizeColor("#1e88e5"));
    }

    @Test
    public void brightnessSplitsAt200() {
        assertTrue(IVTheme.isBrightColor(0xffffffff));
        assertTrue(IVTheme.isBrightColor(0xffc8c8c8));
        assertFalse(IVTheme.isBrightColor(0xffc7c7c7));
        assertFalse(IVTheme.isBrightColor(0xff1e88e5));
    }

    @Test
    public void darkenAndLightenKeepAlphaAndStayInRange() {
        assertEquals(0x808c0046, IVTheme.darkenColor(0x80c80064));
        assertEquals(0xff646464, IVTheme.lightenColor(0xff000000));
        assertEquals(0xff96c7f9, IVTheme.lightenColor(0xff6485a6));
        assertEquals(0xffff962d, IVTheme.lightenColor(0xffc86400));
    }
}
