/*
 * Exercises video views (kind 1) on a tiny MP4 built in memory. serve stands in for the engine:
 * while the main looper runs, it answers each byte range the view asks for with that slice of the
 * array. ready launches the app, opens the clip and waits until info reports it open with a 1500
 * duration. The tests then post control codes and read info, text slots and stills, including a
 * cached copy kept when bytes come through the app and removed again on close.
 */
package dev.invar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaDataSource;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Video views: the player, its bytes through the read protocol, its frame times and stills. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /** A box of an MP4 file: its size, its type and its parts. */
    static byte[] box(String type, byte[]... parts) {
        // Size counts the 8 header bytes plus every part; for example box("url ", ints(1)) is 12
        // bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = 8;
        for (byte[] part : parts) size += part.length;
        // ByteBuffer writes big-endian by default, which is the byte order MP4 boxes use.
        out.writeBytes(ByteBuffer.allocate(4).putInt(size).array());
        out.writeBytes(type.getBytes());
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    static byte[] ints(int... values) {
        // Each value becomes four big-endian bytes, so ints(0, 1) is 8 bytes.
        ByteBuffer out = ByteBuffer.allocate(values.length * 4);
        for (int value : values) out.putInt(value);
        return out.array();
    }

    /** A 16x16 H.263 video of three 4-byte frames, 500 ms apart: the index first, then the samples. */
    static byte[] mp4() {
        // The MP4 unity matrix: 1.0 as 0x10000 in 16.16 fixed point and 0x40000000 in 2.30 fixed
        // point for the last term.
        int[] matrix = {0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000};
        byte[] ftyp = box("ftyp", "isom".getBytes(), ints(0), "isom".getBytes());
        // The movie's timescale is 1000 and its duration 1500 units, so the clip is 1.5 s long;
        // the last value, 2, is the next track id.
        byte[] mvhd = box("mvhd", ints(0, 0, 0, 1000, 1500, 0x10000, 0x01000000, 0, 0), ints(matrix),
                new byte[24], ints(2));
        // Track 1, flags 7, duration 1500, and width and height each 16 in 16.16 fixed point.
        byte[] tkhd = box("tkhd", ints(7, 0, 0, 1, 0, 1500, 0, 0, 0, 0), ints(matrix), ints(16 << 16, 16 << 16));
        // One H.263 entry; 16 << 16 | 16 packs a width and a height of 16 into two 16-bit halves,
        // and 0x480000 is 72 dpi in 16.16 fixed point.
        byte[] stsd = box("stsd", ints(0, 1), box("H263", ints(0, 1, 0, 0, 0, 0, 16 << 16 | 16,
                0x480000, 0x480000, 0), new byte[38]));
        int moovSize = 0;
        byte[] moov = null;
        // stco must hold the media's file offset, which depends on moov's length, and moov
        // contains stco. The first pass builds it with moovSize 0 to learn that length; box sizes
        // do not change with the offset's value, so the second pass writes ftyp.length +
        // moov.length + 8, the first byte after mdat's header.
        for (int pass = 0; pass < 2; pass++) {
            // stts gives 3 samples 500 units apart (times 0, 500 and 1000), stsc puts all 3 in one
            // chunk, stsz makes each sample 4 bytes, and stco gives that chunk's one offset.
            byte[] stbl = box("stbl", stsd, box("stts", ints(0, 1, 3, 500)), box("stsc", ints(0, 1, 1, 3, 1)),
                    box("stsz", ints(0, 0, 3, 4, 4, 4)), box("stco", ints(0, 1, ftyp.length + moovSize + 8)));
            byte[] minf = box("minf", box("vmhd", ints(1, 0, 0)),
                    box("dinf", box("dref", ints(0, 1), box("url ", ints(1)))), stbl);
            byte[] mdia = box("mdia", box("mdhd", ints(0, 0, 0, 1000, 1500, 0x55c40000)),
                    box("hdlr", ints(0, 0), "vide".getBytes(), ints(0, 0, 0, 0)), minf);
            moov = box("moov", mvhd, box("trak", tkhd, mdia));
            moovSize = moov.length;
        }
        // mdat's 12 bytes are the three 4-byte samples that stsz describes.
        return concat(ftyp, moov, box("mdat", ints(1, 2, 3)));
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    /** Runs the main looper until done, serving the view's reads from file as the engine does. */
    static void serve(int id, byte[] file, BooleanSupplier done) throws InterruptedException {
        // readNext fills out with an offset and a length; a return of 0 ends the loop and a
        // negative one is skipped.
        double[] out = new double[2];
        StartTest.until(() -> {
            for (int read; (read = NativeViews.readNext(id, out)) != 0; ) {
                if (read < 0) continue;
                // Both ends are clamped to the file, so a request past the end gets a short or
                // empty slice; the full length is sent with every answer.
                int from = (int) Math.min(out[0], file.length);
                int to = (int) Math.min(out[0] + out[1], file.length);
                NativeViews.readAnswer(id, read, Arrays.copyOfRange(file, from, to), file.length, false);
            }
            return done.getAsBoolean();
        });
    }

    static NativeViews.Video video(int id) {
        return (NativeViews.Video) NativeViews.views.get(id);
    }

    /** Opens the video and serves it until the player is ready. */
    static int ready(byte[] file, boolean direct) throws InterruptedException {
        Start.launch();
        int id = NativeViews.open(1, "clip.mp4");
        if (direct) NativeViews.tell(id, 6, "clip.mp4");
        double[] info = new double[10];
        // Reads are served until info returns 1; info[0] must then equal the 1500-unit duration in
        // the index.
        serve(id, file, () -> NativeViews.info(id, info) == 1);
        assertEquals(1500, info[0], 0);
        return id;
    }

    /** Posts a control as the engine does and runs the main looper until it has been applied. */
    static double[] control(int id, int order, double value, byte[] file, BooleanSupplier done)
            throws InterruptedException {
        // The control is posted first, then reads keep being served, since applying it can make
        // the player ask for more bytes.
        NativeViews.control(id, order, value);
        serve(id, file, done);
        double[] info = new double[10];
        NativeViews.info(id, info);
        return info;
    }

    @Test
    public void playsPausesSeeksAndEnds() throws InterruptedException {
        byte[] file = mp4();
        int id = ready(file, false);
        NativeViews.Video video = video(id);
        double[] info = new double[10];
        // Code 1 starts playback and info[2] turns 1; the next lines pause, seek to 1000, set the
        // speed to 2 and ask for volume 3.
        assertEquals(1, control(id, 1, 0, file, () -> NativeViews.info(id, info) == 1 && info[2] == 1)[2], 0);
        control(id, 2, 0, file, () -> !video.player.getPlayWhenReady());
        control(id, 3, 1000, file, () -> video.player.getCurrentPosition() == 1000);
        control(id, 4, 2, file, () -> video.player.getPlaybackParameters().speed == 2);
        // Volume is kept within 0 to 1.
        control(id, 10, 3, file, () -> video.player.getVolume() == 1);
        // Played again from 1000 ms, the clip runs out: info[9] becomes 1, info[2] drops back to 0
        // and the engine gets "outside 13 id 0".
        control(id, 1, 0, file, () -> NativeViews.info(id, info) == 1 && info[9] == 1);
        assertEquals(0, info[2], 0);
        assertTrue(StartTest.log().contains("engine: outside 13 " + id + " 0"));
    }

    @Test
    public void servesBytesThroughTheAppWhenTheCoreDoesNot() throws Exception {
        byte[] file = mp4();
        int id = ready(file, true);
        List<String> log = StartTest.log();
        // The app's direct reader asked the core first; the core serves nothing here.
        assertTrue(log.toString(), log.contains("core: read clip.mp4 0 262144"));
        assertTrue(log.toString(), log.contains("engine: outside 2 " + id + " 0"));
        // The kept copy is named from the process id and the view id under the cache directory;
        // after close and an idle main looper it is gone.
        File kept = new File(video(id).cacheDir, "mbui-views/view-" + android.os.Process.myPid() + "-" + id);
        assertArrayEquals(file, Files.readAllBytes(kept.toPath()));
        NativeViews.close(id);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(kept.exists());
    }

    @Test
    public void indexesFrameTimesInSeconds() throws InterruptedException {
        byte[] file = mp4();
        int id = ready(file, false);
        // The text in slot 1 lists the frame times in seconds, from stts' 0, 500 and 1000 units at
        // timescale 1000.
        control(id, 20, 0, file, () -> NativeViews.text(id, 1) != null);
        assertEquals("0.0,0.5,1.0", NativeViews.text(id, 1));
    }

    @Test
    public void grabsAStillAsPng() throws InterruptedException {
        byte[] file = mp4();
        int id = ready(file, false);
        Bitmap frame = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        // The emulated retriever gets a frame at 500000 µs for a null data source; asking for 500
        // ms then finds it.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource((MediaDataSource) null), 500_000, frame);
        control(id, 21, 500, file, () -> StartTest.log().contains("engine: outside 6 " + id + " 1"));
        assertEquals("2", NativeViews.text(id, 2));
        byte[] png = NativeViews.still(id);
        // Bytes 1 to 3 of a PNG's signature read "PNG"; a second call gives an empty array, so
        // each still is handed over once.
        assertEquals("PNG", new String(png, 1, 3));
        assertEquals(0, NativeViews.still(id).length);
        // No frame at that time: the grab fails and the engine is told so.
        control(id, 21, 900, file, () -> StartTest.log().contains("engine: outside 6 " + id + " -1"));
        assertEquals("-1", NativeViews.text(id, 2));
    }
}
