/*
 * Plain JUnit tests, run without Robolectric, of RawPremul's static helpers. These cover parsing
 * the raster header, resampling premultiplied RGBA bytes in either direction, and fitting a size
 * under a limit.
 */
package dev.invar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** The raw premultiplied raster: header, downscale and target size. */
public class RawPremulTest {

    /**
     * The raster has the 8-byte tag, then width and height as little-endian ints, then pixelBytes
     * zero bytes. Casting the long lets 0x80000001 be written as a negative int.
     */
    static byte[] raster(long w, long h, int pixelBytes) {
        ByteBuffer b = ByteBuffer.allocate(RawPremul.HEADER_BYTES + pixelBytes).order(ByteOrder.LITTLE_ENDIAN);
        b.put("MBRAWPRE".getBytes()).putInt((int) w).putInt((int) h);
        return b.array();
    }

    @Test
    public void headerIsCheckedExactly() {
        // A 3×2 raster needs exactly 3·2·4 = 24 pixel bytes, so 23 and 25 are rejected. A zero
        // width, a width of 16385 and a width that reads as negative are also rejected.
        assertArrayEquals(new int[] {3, 2}, RawPremul.parseRawPremulHeader(raster(3, 2, 24)));
        assertNull(RawPremul.parseRawPremulHeader(raster(3, 2, 23)));
        assertNull(RawPremul.parseRawPremulHeader(raster(3, 2, 25)));
        assertNull(RawPremul.parseRawPremulHeader(raster(0, 2, 0)));
        assertNull(RawPremul.parseRawPremulHeader(raster(16385, 1, 16385 * 4)));
        assertNull(RawPremul.parseRawPremulHeader(raster(0x80000001L, 1, 4)));
        byte[] bad = raster(1, 1, 4);
        // Altering one tag byte fails both the quick check and the full parse.
        bad[7] = 'X';
        assertFalse(RawPremul.isRawPremul(bad));
        assertNull(RawPremul.parseRawPremulHeader(bad));
    }

    @Test
    public void downscaleIsAreaWeightedAndUpscaleBilinear() {
        // Three pixels into two: each destination weighs 2:1 and 1:2 of its sources.
        byte[] row = {30, 30, 0, 30, 90, 0, 0, 90, (byte) 150, 0, 0, (byte) 150};
        // Arguments are source, byte offset, source width and height, then target width and
        // height. Worked example: the first target pixel is (2·p0 + p1)/3, so red (60+90)/3 = 50,
        // green 60/3 = 20 and alpha 50. The second is (p1 + 2·p2)/3, giving 130.
        assertArrayEquals(new byte[] {50, 20, 0, 50, (byte) 130, 0, 0, (byte) 130},
                RawPremul.downscale(row, 0, 3, 1, 2, 1));
        // 2x2 into 1: halves round up, and colour above alpha is pulled down to alpha.
        byte[] quad = {(byte) 255, 0, 0, (byte) 255, 0, 0, 0, 0, 0, (byte) 255, 0, (byte) 255, 0, 0, 0, 0};
        // Red and green each average 255/4 = 63.75, which rounds to 64; alpha averages 127.5,
        // which rounds to 128.
        assertArrayEquals(new byte[] {64, 64, 0, (byte) 128}, RawPremul.downscale(quad, 0, 2, 2, 1, 1));
        // Read from offset 1, the pixel is red 200 with alpha 100, so red is clamped down to 100.
        assertArrayEquals(new byte[] {100, 0, 0, 100},
                RawPremul.downscale(new byte[] {9, (byte) 200, 0, 0, 100}, 1, 1, 1, 1, 1));
        // Growing samples the neighbours around each centre, clamped at the edges.
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 50, 0, 0, 0, (byte) 150, 0, 0, 0, (byte) 200},
                RawPremul.downscale(new byte[] {0, 0, 0, 0, 0, 0, 0, (byte) 200}, 0, 2, 1, 4, 1));
    }

    @Test
    public void targetSizeFitsKeepingAspect() {
        // The longer side is scaled to the limit (4000×3000 → 1000×750). A side that would fall
        // below 1 stays 1. A size already within the limit is kept, and a limit of 0 leaves the
        // size unchanged.
        assertArrayEquals(new int[] {1000, 750}, RawPremul.targetSize(4000, 3000, 1000));
        assertArrayEquals(new int[] {100, 1}, RawPremul.targetSize(10000, 1, 100));
        assertArrayEquals(new int[] {500, 400}, RawPremul.targetSize(500, 400, 1000));
        assertArrayEquals(new int[] {5000, 400}, RawPremul.targetSize(5000, 400, 0));
    }
}
