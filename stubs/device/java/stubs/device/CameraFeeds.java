// Stands in for the camera and its native SDK: the picture, sound and recording stream a camera sends.
package stubs.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test-pattern feeds. Video: I420 (Y plane, then U, then V; w*h*3/2 bytes) colour bars over a grey
 * band with a white box moving to and fro. Audio: PCM s16le mono 8000 Hz, a soft 440 Hz tone whose
 * loudness rises and falls every 4 s. Recording: H.264 Annex-B, start-code framed NAL units with
 * SPS and PPS before each IDR.
 */
final class CameraFeeds {

    static final int AUDIO_RATE = 8000;
    /** 100 ms of sound per chunk. */
    static final int AUDIO_SAMPLES = 800;

    /** BT.601 Y, U, V of white, yellow, cyan, green, magenta, red, blue, black. */
    private static final int[][] BARS = {
        {235, 128, 128}, {210, 16, 146}, {170, 166, 16}, {145, 54, 34},
        {106, 202, 222}, {81, 90, 240}, {41, 240, 110}, {16, 128, 128}
    };
    private static final int BAND_Y = 60;
    private static final Map<Long, byte[]> BASE = new ConcurrentHashMap<>();

    private static final byte[] START = {0, 0, 0, 1};
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xD9, 0x00, (byte) 0xA0, 0x2F, (byte) 0xF9, 0x70, 0x11};
    private static final byte[] PPS = {0x68, (byte) 0xCB, (byte) 0x83, (byte) 0xCB, 0x20};

    private CameraFeeds() {
    }

    static int frameSize(int w, int h) {
        return w * h * 3 / 2;
    }

    /** Writes frame n of the pattern into buf and leaves position 0, limit = frame size. */
    static void fillFrame(ByteBuffer buf, int w, int h, long n) {
        byte[] base = BASE.computeIfAbsent(((long) w << 32) | h, k -> bars(w, h));
        buf.clear();
        buf.put(base);
        buf.flip();
        int y0 = bandTop(h);
        int side = h - y0;
        int span = w - side;
        int step = (int) (n % 40);
        int x0 = ((step < 20 ? step : 40 - step) * span / 20) & ~1;
        for (int y = y0; y < h; y++) {
            for (int x = x0; x < x0 + side; x++) {
                buf.put(y * w + x, (byte) 235);
            }
        }
    }

    private static int bandTop(int h) {
        return (h * 3 / 4) & ~1;
    }

    private static byte[] bars(int w, int h) {
        byte[] f = new byte[frameSize(w, h)];
        int y0 = bandTop(h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                f[y * w + x] = (byte) (y < y0 ? BARS[x * 8 / w][0] : BAND_Y);
            }
        }
        int cw = w / 2;
        int ch = h / 2;
        int u = w * h;
        int v = u + cw * ch;
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                boolean bar = y * 2 < y0;
                f[u + y * cw + x] = (byte) (bar ? BARS[x * 16 / w][1] : 128);
                f[v + y * cw + x] = (byte) (bar ? BARS[x * 16 / w][2] : 128);
            }
        }
        return f;
    }

    /** Chunk n of the tone: position 0, limit = byte count. */
    static ByteBuffer audioChunk(long n) {
        ByteBuffer b = ByteBuffer.allocateDirect(AUDIO_SAMPLES * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < AUDIO_SAMPLES; i++) {
            long t = n * AUDIO_SAMPLES + i;
            double loudness = 0.5 - 0.5 * Math.cos(2 * Math.PI * t / (AUDIO_RATE * 4.0));
            double amplitude = 300 + 2700 * loudness;
            b.putShort((short) (amplitude * Math.sin(2 * Math.PI * 440 * t / AUDIO_RATE)));
        }
        b.flip();
        return b;
    }

    /** One coded frame of the recording stream; an IDR carries SPS and PPS first. */
    static ByteBuffer h264Frame(long n, boolean idr) {
        int payload = idr ? 1200 : 300;
        int headers = idr ? START.length * 2 + SPS.length + PPS.length : 0;
        ByteBuffer b = ByteBuffer.allocateDirect(headers + START.length + 1 + payload);
        if (idr) {
            b.put(START).put(SPS).put(START).put(PPS);
        }
        b.put(START).put((byte) (idr ? 0x65 : 0x41));
        for (int i = 0; i < payload; i++) {
            // never 0, so the slice data holds no start code
            b.put((byte) (1 + (n * 31 + i * 7) % 254));
        }
        b.flip();
        return b;
    }
}
