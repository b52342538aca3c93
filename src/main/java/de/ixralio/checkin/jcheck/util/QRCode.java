/*
 * Renders any format the ZXing MultiFormatWriter supports into an ARGB Bitmap, using UTF-8 as the
 * character set. Each matrix module becomes an opaque black or near-white pixel, and the pixel
 * array is copied into the bitmap in one setPixels call.
 */
package de.ixralio.checkin.jcheck.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public class QRCode {
    private static final int WHITE = 0xFFFAFAFA;
    private static final int BLACK = 0xFF000000;

    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int w, int h) throws WriterException {
        Hashtable<EncodeHintType, String> hints = new Hashtable<>(2);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        BitMatrix result = new MultiFormatWriter().encode(contents, format, w, h, hints);

        // The matrix size is read back instead of using w and h, because the writer may return a
        // different size than requested.
        int bw = result.getWidth();
        int bh = result.getHeight();

        int[] pixels = new int[bw * bh];
        for (int y = 0; y < bh; y++) {
            // Row-major offset: with bw 100, module (3, 2) lands at index 203.
            int rb = y * bw;
            for (int x = 0; x < bw; x++) {
                pixels[rb + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, bw, 0, 0, bw, bh);
        return bitmap;
    }
}
