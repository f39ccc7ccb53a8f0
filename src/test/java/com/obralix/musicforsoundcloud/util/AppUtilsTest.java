package com.obralix.musicforsoundcloud.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void formatCountKeepsTwoFractionDigits() {
        assertEquals("999", AppUtils.formatCount(999L));
        assertEquals("1.05k", AppUtils.formatCount(1050L));
        assertEquals("1.00k", AppUtils.formatCount(1005L));
        assertEquals("1.23k", AppUtils.formatCount(1234L));
        assertEquals("2.05M", AppUtils.formatCount(2050000L));
    }
}
