/*
 * Static helpers, each of which returns null for null input, so a missing bitmap passes through
 * unchanged.
 */
package com.obralix.musicforsoundcloud.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Conversions between Bitmaps and the PNG bytes stored in the artwork BLOB column.
 */
public class BitmapUtils {

    public static byte[] toBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored and the bytes decode back through
        // toBitmap.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap toBitmap(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        // decodeByteArray returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static byte[] fromResource(Resources resources, int drawableId) {
        return toBytes(BitmapFactory.decodeResource(resources, drawableId));
    }

    public static Bitmap cropToSquare(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Keeps the centred square on the shorter side: a 300×200 bitmap gives size 200, taken
        // from x 50, y 0.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        // Stretches to exactly the given size without keeping the aspect ratio; filtering smooths
        // the scaled pixels.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
