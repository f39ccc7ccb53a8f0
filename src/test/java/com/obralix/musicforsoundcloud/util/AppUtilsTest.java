package com.obralix.musicforsoundcloud.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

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

    // The server's layout: 5 random chars, Base64[0:10], 5 random chars, Base64[10:], 5 random chars.
    private static String wire(byte[] payload) {
        String b = Base64.getEncoder().encodeToString(payload);
        return "abcde" + b.substring(0, 10) + "fghij" + b.substring(10) + "klmno";
    }

    @Test
    public void decodeReadsTheWireLayout() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write("{\"q\":\"a+b%26c\"}\nend".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("{\"q\":\"a b&c\"}end", AppUtils.decode(wire(bytes.toByteArray())));
        assertEquals("client-id!", AppUtils.decode(wire("client-id%21".getBytes(StandardCharsets.UTF_8))));
        assertNull(AppUtils.decode("short"));
        assertNull(AppUtils.decode(null));
    }
}
