/*
 * Encodes a camera-setup payload holding accented and CJK characters into a QR bitmap, reads its
 * pixels back and decodes them with ZXing's QRCodeReader. The decoded text must equal the payload
 * exactly, so the encoding has to keep every non-ASCII character intact. @Config runs the test
 * under a plain Application instead of the app's own.
 */
package com.evnodex.monitor.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QRCodeGeneratorTest {

    @Test
    public void qrCodeDecodesToTheSetupPayload() throws Exception {
        // The payload CameraSetupPage6QRCodeFragment builds, with a non-ASCII network name
        String payload = "IF=1\nIT=1\nWI=Café Kinderzimmer 家\nWP=pässwört\nDT=1\nTZ=0\nPI=client-42\n";
        Bitmap qr = QRCodeGenerator.createQRCode(payload);
        int width = qr.getWidth();
        int height = qr.getHeight();
        int[] pixels = new int[width * height];
        // getPixels fills ARGB ints row by row with a stride of width, the layout
        // RGBLuminanceSource expects.
        qr.getPixels(pixels, 0, width, 0, 0, width, height);

        assertEquals(Color.WHITE, pixels[0]);   // quiet zone
        String decoded = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)))).getText();
        assertEquals(payload, decoded);
    }
}
