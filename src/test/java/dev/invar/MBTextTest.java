/*
 * Calls MBText's statics after launch and checks what they fill in. shape writes four doubles per
 * cluster into meta (start, length, advance, key) and returns the cluster count; the advances are
 * also left in MBText.adv, and the keys index MBText.entries. glyph fills seven doubles for a key.
 * glyphPut queues Placed bitmaps that atlasPages hands to the next GL frame. setScale and face
 * changes reset the atlas. Scale and faces are static, so the tests restore them in finally
 * blocks.
 */
package dev.invar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text engine's statics, called as the engine calls them once the app has started. */
@RunWith(RobolectricTestRunner.class)
public class MBTextTest {

    /** Draws one frame as the GL thread would and waits for it. */
    static void glFrame(MBView view) throws InterruptedException {
        // join gives up after 60 seconds, leaving the assertions that follow to catch a frame that
        // never finished.
        Thread gl = new Thread(() -> view.onDrawFrame(null), "GLThread stand-in");
        gl.start();
        gl.join(60_000);
    }

    static int have(MBText.Entry e) {
        // Reads have under the draw-ahead lock so that bits set by the worker threads are seen on
        // this thread.
        synchronized (MBText.ahead.lock) { return e.have; }
    }

    /**
     * The log keeps earlier lines, so callers compare counts taken before and after an action.
     */
    static long count(String line) {
        return StartTest.log().stream().filter(line::equals).count();
    }

    @Test
    public void shapesClustersKeysAndBidiRuns() throws InterruptedException {
        Start.launch();
        double[] meta = new double[400];
        assertEquals(11, MBText.shape("Hello world", 12, 400, 0, meta));
        for (int i = 0; i < 11; i++) {
            assertEquals(i, meta[i * 4], 0);
            assertEquals(1, meta[i * 4 + 1], 0);
            assertTrue(meta[i * 4 + 2] > 0);
            assertEquals(MBText.adv[i], meta[i * 4 + 2], 0);
        }
        // The space at cluster 5 gets key -1: it has no glyph entry.
        assertEquals(-1, meta[5 * 4 + 3], 0);
        // Each "l" (clusters 2, 3 and 9) shares one key, while "H" at cluster 0 has another.
        int l = (int) meta[2 * 4 + 3];
        assertEquals(l, meta[3 * 4 + 3], 0);
        assertEquals(l, meta[9 * 4 + 3], 0);
        assertEquals("l", MBText.entries.get(l).text);
        assertNotEquals(l, meta[3], 0);

        // Latin, a Hebrew run, a combining mark and an emoji: graphemes become clusters.
        String mixed = "ab \u05e9\u05dc\u05d5\u05dd e\u0301 \ud83d\ude00";
        // Thirteen chars make eleven clusters. The e with its combining mark starts at 8, and the
        // emoji's two surrogates start at 11; each is one cluster of length 2, which is why starts
        // skips 9 and 12.
        assertEquals(11, MBText.shape(mixed, 12, 400, 0, meta));
        int[] starts = {0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11};
        for (int i = 0; i < 11; i++) {
            int from = starts[i], len = (int) meta[i * 4 + 1], key = (int) meta[i * 4 + 3];
            assertEquals(from, meta[i * 4], 0);
            if (mixed.charAt(from) == ' ') { assertEquals(-1, key); continue; }
            assertTrue(mixed + " " + i, meta[i * 4 + 2] > 0);
            assertEquals(mixed.substring(from, from + len), MBText.entries.get(key).text);
        }
        assertEquals(2, meta[8 * 4 + 1], 0);
        assertEquals(2, meta[10 * 4 + 1], 0);
        // The Hebrew clusters 3 to 6 each get a positive advance in adv, indexed by cluster.
        for (int i = 3; i < 7; i++) assertTrue(MBText.adv[i] > 0);
    }

    @Test
    public void shapeRules() throws InterruptedException {
        Start.launch();
        // A tab runs to the next 20 px stop.
        double[] meta = new double[40];
        MBText.shape("a\tb", 12, 400, 0, meta);
        // adv times density gives pixels: the advances of the a and the tab add up to 20.
        assertEquals(20, (MBText.adv[0] + MBText.adv[1]) * MBText.density(), 1e-3);
        assertEquals(-1, meta[7], 0);
        // unitClusters reports true for a tab between Latin letters and false once a Hebrew letter
        // is present.
        assertTrue(MBText.unitClusters("a\tb".toCharArray(), 3));
        assertFalse(MBText.unitClusters("a\u05e9".toCharArray(), 2));
        // The count stops at meta's room.
        assertEquals(2, MBText.shape("abcdef", 12, 400, 0, new double[8]));
        // Monospaced ASCII takes the probed single advance from the seventh call on, with the
        // same clusters and keys as before.
        double[] first = new double[40];
        // first keeps the output of the first call. Eight more calls pass the seventh, after which
        // monoAsciiState reads 1 and the output must still match first.
        MBText.shape("x = 1;", 13.5, 400, 2, first);
        for (int i = 0; i < 8; i++) MBText.shape("x = 1;", 13.5, 400, 2, meta);
        assertEquals(1, MBText.clusters(13.5f, 400, 2).pieces.monoAsciiState);
        assertArrayEquals(first, meta, 1e-4);
    }

    @Test
    public void fontMetrics() throws InterruptedException {
        Start.launch();
        double[] out = new double[6];
        // At size 12, out[2] is 17 and out[5] is 1, and out[3] is at least out[0].
        MBText.fontMetrics(12, 400, 0, out);
        assertTrue(Arrays.toString(out), out[0] > 0 && out[1] > 0 && out[3] > 0 && out[4] > 0);
        assertEquals(17, out[2], 0);
        assertEquals(1, out[5], 0);
        assertTrue(out[3] >= out[0] - 1e-6);
    }

    @Test
    public void glyphsGoToTheirAtlasAndPagesReachTheEngine() throws InterruptedException {
        MBView view = Start.launch().view;
        double[] meta = {1, 1, 1, 1, 1, 1, 1};
        // A key one past the last entry zeroes all seven slots.
        MBText.glyph(MBText.entries.size(), meta);
        assertArrayEquals(new double[7], meta, 0);
        int m = MBText.textKey("m", 12, 400, 0);
        MBText.glyph(m, meta);
        // meta[2] and meta[3] are positive and meta[5] is negative. meta[6] is 0 here and 1 for
        // the emoji below, marking a colour glyph.
        assertTrue(Arrays.toString(meta), meta[2] > 0 && meta[3] > 0 && meta[5] < 0);
        assertEquals(0, meta[6], 0);
        // An alpha glyph is refused for the colour atlas, and a glyph is placed once.
        int before = MBText.placed.size();
        MBText.glyphPut(m, MBText.COLOUR_U + 1, 1);
        assertEquals(before, MBText.placed.size());
        // Of these two puts only the first is placed; the put at 20 adds nothing.
        MBText.glyphPut(m, 1, 1);
        MBText.glyphPut(m, 20, 1);
        assertEquals(before + 1, MBText.placed.size());
        MBText.Placed alpha = MBText.placed.get(before);
        // One byte per pixel, with the width equal to meta[2] times density, rounded.
        assertEquals(alpha.w * alpha.h, alpha.bytes.length);
        assertEquals(Math.round(meta[2] * MBText.density()), alpha.w);

        int emoji = MBText.textKey("\ud83d\ude00", 12, 400, 0);
        MBText.glyph(emoji, meta);
        assertEquals(1, meta[6], 0);
        MBText.glyphPut(emoji, MBText.COLOUR_U + 2, 0);
        MBText.Placed colour = MBText.placed.get(before + 1);
        assertTrue(colour.colour);
        // A colour put at COLOUR_U + 2 gets x 2, so x is kept relative to COLOUR_U.
        assertEquals(2, colour.x);

        // A page request hands the queue to the GL thread, whose next frame uploads it.
        MBText.atlasPages(false, 2, true);
        // atlasPages empties placed at once; the bytes are released only after the frame has run.
        assertTrue(MBText.placed.isEmpty());
        glFrame(view);
        assertTrue(StartTest.log().contains("engine: atlasPages 0 2"));
        assertNull(alpha.bytes);
    }

    @Test
    public void scaleResetsAtlasAndDropsHeldGlyphs() throws InterruptedException {
        Start.launch();
        double[] meta = new double[7];
        int w = MBText.textKey("W", 12, 400, 0);
        MBText.glyph(w, meta);
        double wide = meta[2];
        MBText.glyphPut(w, 1, 1);
        int gen = MBText.generation;
        long resets = count("engine: atlasReset");
        try {
            MBText.setScale(MBText.density() * 2);
            assertEquals(resets + 1, count("engine: atlasReset"));
            assertTrue(MBText.placed.isEmpty());
            assertTrue(MBText.generation > gen);
            MBText.glyph(w, meta);
            // Drawn at twice the pixels, the same size in points.
            assertEquals(wide, meta[2], 1.5);
        } finally {
            // The scale goes back to 0 in finally so the doubled scale does not reach later tests.
            MBText.setScale(0);
        }
    }

    @Test
    public void drawsAheadOnWorkerThreads() throws InterruptedException {
        Start.launch();
        int key = MBText.textKey("Q", 12.5, 400, 0);
        MBText.Entry e = MBText.entries.get(key);
        // The bits from 26 up pick a variant of the key. Variant 1 sets bit 2 of have and variant
        // 2 sets bit 4, and glyph on the variant clears its bit again.
        MBText.ahead(new int[] {key | 1 << 26}, 1);
        StartTest.until(() -> (have(e) & 2) != 0);
        double[] meta = new double[7];
        MBText.glyph(key | 1 << 26, meta);
        assertTrue(meta[2] > 0);
        assertEquals(0, have(e) & 2);

        // A scale change forgets what was drawn ahead at the old one.
        MBText.ahead(new int[] {key | 2 << 26}, 1);
        StartTest.until(() -> (have(e) & 4) != 0);
        try {
            MBText.setScale(MBText.density() * 2);
            // setScale clears every have bit, so nothing drawn ahead at the old scale is used.
            assertEquals(0, have(e));
        } finally {
            MBText.setScale(0);
        }
    }

    @Test
    public void appFacesAreUsedByShaping() throws Exception {
        Start.launch();
        byte[] mono;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/DroidSansMono.ttf")) {
            mono = in.readAllBytes();
        }
        File file = new File(Host.activity().getFilesDir(), "mono.ttf");
        Files.write(file.toPath(), mono);
        double[] meta = new double[8];
        MBText.shape("im", 12, 400, 0, meta);
        // In the default face, i and m differ in advance (meta[2] against meta[6]); with the
        // monospaced face added they match.
        assertNotEquals(meta[2], meta[6], 1e-3);
        int faces = MBText.faces;
        long resets = count("engine: atlasReset");
        try {
            // Adding to slot 1 raises faces by one and logs one atlasReset; atlasGeneration is
            // called before shaping again.
            assertTrue(MBText.faceAddBytes(1, mono, 400));
            assertEquals(faces + 1, MBText.faces);
            assertEquals(resets + 1, count("engine: atlasReset"));
            MBText.atlasGeneration();
            MBText.shape("im", 12, 400, 0, meta);
            assertEquals(meta[2], meta[6], 1e-3);
            // A try slot only goes stale on its own, with no atlas reset.
            assertTrue(MBText.faceAdd(9, file.getPath(), 400));
            assertEquals(faces + 1, MBText.faces);
            assertEquals(9, MBText.faceId(9 << 8));
            MBText.shape("im", 12, 400, 9 << 8, meta);
            assertEquals(meta[2], meta[6], 1e-3);
            // A missing file, 64 zero bytes and slot 0 are each refused.
            assertFalse(MBText.faceAdd(9, file.getPath() + ".none", 400));
            assertFalse(MBText.faceAddBytes(5, new byte[64], 400));
            assertFalse(MBText.faceAddBytes(0, mono, 400));
        } finally {
            // Both slots are cleared in finally. Afterwards faceId is 0 again and the two advances
            // differ once more.
            MBText.faceClear(1);
            MBText.faceClear(9);
        }
        assertEquals(0, MBText.faceId(9 << 8));
        MBText.atlasGeneration();
        MBText.shape("im", 12, 400, 0, meta);
        assertNotEquals(meta[2], meta[6], 1e-3);
    }

    @Test
    public void referenceImagesArePngs() throws InterruptedException {
        MBView view = Start.launch().view;
        double[] meta = new double[5];
        // Before refBegin, refText leaves meta all zero and refEnd reports false.
        MBText.refText("Hi", 12, 400, 0, 2, 15, 0, meta);
        assertArrayEquals(new double[5], meta, 0);
        assertFalse(MBText.refEnd("none"));
        // A 100 by 20 reference with 2 as the third argument comes out as a 200 by 40 PNG.
        MBText.refBegin(100, 20, 2, 0xffffff);
        MBText.refText("Hi", 12, 400, 0, 2, 15, 0, meta);
        assertTrue(Arrays.toString(meta), meta[0] > 0 && meta[3] > meta[1] && meta[4] > meta[2]);
        assertTrue(MBText.refEnd("hi"));
        File dir = new File(Host.activity().getFilesDir(), "textdiff");
        Bitmap png = BitmapFactory.decodeFile(new File(dir, "hi.png").getPath());
        assertEquals(200, png.getWidth());
        assertEquals(40, png.getHeight());
        boolean ink = false;
        for (int x = 0; x < 200; x++) for (int y = 0; y < 40; y++) ink |= png.getPixel(x, y) != 0xffffffff;
        assertTrue(ink);

        // A frame asked for by name is read back after the next frame the GL thread draws.
        assertTrue(MBText.refFrame("frame"));
        // Polls until frameName is cleared, requesting a frame each time it is still set; glFrame
        // then draws the frame that is read back as frame.png.
        StartTest.until(() -> {
            if (MBText.frameName == null) return true;
            Host.requestFrame();
            return false;
        });
        glFrame(view);
        assertEquals(view.getWidth(), BitmapFactory.decodeFile(new File(dir, "frame.png").getPath()).getWidth());
    }
}
