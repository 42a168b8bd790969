/*
 * Renders a synthetic I420 video frame through CameraSurfaceView, then checks three things. The
 * view must tell its hosting fragment that a frame arrived, draw the frame rotated into a portrait
 * layout, and save a JPEG snapshot of the unrotated frame. Native graphics mode makes the pixel
 * reads real, so the colour checks allow some tolerance.
 */
package com.evnodex.monitor.activities.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.evnodex.monitor.model.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraSurfaceViewTest {

    public static class Container extends Fragment implements CameraSurfaceView.ACCameraFragment {
        final List<Object> messages = new ArrayList<>();

        @Override
        public void postUiMessage(int what, Object value) {
            messages.add(what);
            messages.add(value);
        }
    }

    @Test
    public void frameIsShownAndSavedAsSnapshot() throws Exception {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        Container container = new Container();
        activity.getSupportFragmentManager().beginTransaction().add(container, "video").commitNow();
        Camera camera = new Camera("cam1", "Nursery");
        CameraSurfaceView view = new CameraSurfaceView(container, camera);
        // Sets a 64x32 video size to match the frame built below.
        view.setVideoSize(64, 32);

        // A 64x32 I420 frame: black, with a red top-left quarter (Y 82, U 90, V 240)
        ByteBuffer frame = ByteBuffer.allocateDirect(64 * 32 * 3 / 2);
        // Plane layout: 64*32 = 2048 luma bytes, then a 32x16 U plane of 512 bytes at offset 2048,
        // then the V plane at 2560. Each chroma sample covers a 2x2 block of pixels. For example,
        // pixel (x 10, y 5) uses chroma index 2*32 + 5 = 69.
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 64; x++) {
                boolean red = x < 32 && y < 16;
                frame.put(y * 64 + x, (byte) (red ? 82 : 16));
                int chroma = (y / 2) * 32 + x / 2;
                frame.put(2048 + chroma, (byte) (red ? 90 : 128));
                frame.put(2048 + 512 + chroma, (byte) (red ? 240 : 128));
            }
        }
        // The view is expected to post message code 3 with the camera as its value once a frame is
        // drawn.
        view.drawFrame(frame, 1, 64, 32);
        assertEquals(Arrays.asList(3, camera), container.messages);

        // In a portrait view the frame is turned clockwise: its top-left lands at the top right
        view.layout(0, 0, 32, 64);
        Bitmap screen = Bitmap.createBitmap(32, 64, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // The red quarter of the frame, 32x16, ends up in the right half of the top 32 rows after
        // the turn. Point (24, 8) falls inside that area, and (8, 56) falls in the black area.
        assertColor(Color.RED, screen.getPixel(24, 8));
        assertColor(Color.BLACK, screen.getPixel(8, 56));

        // The array lets the callback lambda hand back the saved file.
        final File[] saved = new File[1];
        view.getFrameBitmap(file -> saved[0] = file);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved[0].getParentFile());
        byte[] jpegBytes = Files.readAllBytes(saved[0].toPath());
        Bitmap jpeg = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
        // The snapshot keeps the frame's own 64-pixel width without the screen rotation, so (8, 4)
        // lies in the red top-left quarter.
        assertEquals(64, jpeg.getWidth());
        assertColor(Color.RED, jpeg.getPixel(8, 4));
        assertColor(Color.BLACK, jpeg.getPixel(48, 24));
    }

    /**
     * Each channel may differ by up to 39, since YUV conversion and JPEG compression are not
     * exact. With BT.601 studio-range maths, Y 82, U 90, V 240 comes to about R 255, G 1, B 0. The
     * failure message is the actual colour in hex.
     */
    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }
}
