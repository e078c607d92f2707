/*
 * Robolectric tests of sharing in both directions and of the app's file provider. Outgoing shares
 * go through a chooser wrapping ACTION_SEND. Incoming shares arrive at OverActivity or
 * MainActivity and are read by the engine once as JSON, with files fetched by index. The provider
 * is addressed by uris built in provided. It serves only its known cache roots and accepts writes
 * only under camera; other requests fail with FileNotFoundException, SecurityException or a null
 * query.
 */
package dev.invar;

import static dev.invar.NoticesTest.deliver;
import static dev.invar.NoticesTest.started;
import static dev.invar.StartTest.log;
import static dev.invar.StartTest.seen;
import static dev.invar.StartTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sharing out through the chooser, sharing in through OverActivity, and the file provider. */
@RunWith(RobolectricTestRunner.class)
public class SharesTest {

    /**
     * The path is appended as given, so values like ".." or a bare root name reach the provider
     * unchanged.
     */
    static Uri provided(MainActivity act, String path) {
        return Uri.parse("content://" + act.getPackageName() + ".shared/" + path);
    }

    /**
     * openInputStream throws FileNotFoundException for anything the provider refuses to serve,
     * which the provider test relies on.
     */
    static byte[] read(MainActivity act, Uri uri) throws Exception {
        try (InputStream in = act.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void shareOutSendsTextOrAFileThroughTheChooser() throws Exception {
        MainActivity act = Start.launch();
        // A text-only share returns true; the chooser carries the real ACTION_SEND in
        // EXTRA_INTENT.
        assertEquals(true, Shares.share("hello there", "", "", null));
        Intent sheet = started();
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        Intent send = sheet.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        assertEquals("hello there", send.getStringExtra(Intent.EXTRA_TEXT));

        // The slash in the name "a/b.txt" becomes "_", so the bytes are written to a single file,
        // a_b.txt, that the provider serves back.
        Shares.share("", "a/b.txt", "text/plain", "abc".getBytes(StandardCharsets.UTF_8));
        send = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(provided(act, "a_b.txt"), file);
        assertEquals("text/plain", send.getType());
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), read(act, file));
    }

    @Test
    public void shareInReachesTheEngineReads() throws Exception {
        MainActivity act = Start.launch();
        // Another app's share opens the overlay, which tells the engine that it draws over that app.
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, " hi there ").putExtra(Intent.EXTRA_SUBJECT, "Subj");
        ResolveInfo taker = act.getPackageManager().resolveActivity(text, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(OverActivity.class.getName(), taker.activityInfo.name);
        // Searching the log from this index keeps lines from earlier launches from matching.
        int from = log().size();
        Robolectric.buildActivity(OverActivity.class, text.setClassName(act, taker.activityInfo.name)).setup();
        seen(from, "engine: overOther 1");
        // The text is trimmed and the subject becomes the title. The share is handed over once,
        // and the next read is null.
        assertEquals("{\"text\":\"hi there\",\"title\":\"Subj\"}", Shares.sharedIn());
        assertNull(Shares.sharedIn());

        File dir = new File(act.getCacheDir(), "shared");
        dir.mkdirs();
        Files.write(new File(dir, "one.txt").toPath(), "abc".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "two.bin").toPath(), new byte[] {1, 2});
        // The missing gone.txt is left out of the list, so indices follow only the readable files.
        // Types come from the extension, with application/octet-stream for .bin.
        deliver(act, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        provided(act, "one.txt"), provided(act, "gone.txt"), provided(act, "two.bin")))));
        // The multi-file share is gathered in the background, and sharedIn() consumes it, so the
        // test waits on the field rather than calling the method.
        until(() -> Shares.sharedIn != null);
        assertEquals("{\"text\":\"\",\"files\":[{\"name\":\"one.txt\",\"type\":\"text\\/plain\",\"size\":3},"
                + "{\"name\":\"two.bin\",\"type\":\"application\\/octet-stream\",\"size\":2}]}", Shares.sharedIn());
        // sharedFile(1) is two.bin because the missing file was dropped. Each file's bytes are
        // given once; a second read returns an empty array.
        assertArrayEquals(new byte[] {1, 2}, Shares.sharedFile(1));
        assertArrayEquals(new byte[0], Shares.sharedFile(1));
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), Shares.sharedFile(0));
    }

    @Test
    public void providerServesItsRootsAndWritesOnlyToCamera() throws Exception {
        MainActivity act = Start.launch();
        ContentResolver resolver = act.getContentResolver();
        File clips = new File(act.getCacheDir(), "screen-clips");
        clips.mkdirs();
        Files.write(new File(clips, "c.mp4").toPath(), new byte[] {7});
        // Columns 0 and 1 of the query are the display name and the size, and the MIME type
        // follows the .mp4 extension.
        assertArrayEquals(new byte[] {7}, read(act, provided(act, "screen-clips/c.mp4")));
        try (Cursor c = resolver.query(provided(act, "screen-clips/c.mp4"), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("c.mp4", c.getString(0));
            assertEquals(1, c.getLong(1));
        }
        assertEquals("video/mp4", resolver.getType(provided(act, "screen-clips/c.mp4")));

        File camera = new File(act.getCacheDir(), "camera");
        camera.mkdirs();
        // The file must already exist, because camera/missing.jpg is refused below; only then can
        // it be opened for writing.
        new File(camera, "p.jpg").createNewFile();
        try (OutputStream out = resolver.openOutputStream(provided(act, "camera/p.jpg"))) {
            out.write(9);
        }
        assertArrayEquals(new byte[] {9}, read(act, provided(act, "camera/p.jpg")));

        try {
            // A writable open outside camera throws SecurityException rather than
            // FileNotFoundException.
            resolver.openOutputStream(provided(act, "screen-clips/c.mp4"));
            fail("screen-clips opened for writing");
        } catch (SecurityException expected) {
        }
        // An unknown root, "..", a bare root directory and a missing file are each refused as not
        // found.
        for (String path : new String[] {"other/c.mp4", "..", "screen-clips", "camera/missing.jpg"}) {
            try {
                read(act, provided(act, path));
                fail(path + " served");
            } catch (FileNotFoundException expected) {
            }
        }
        assertNull(resolver.query(provided(act, "other/c.mp4"), null, null, null, null));
    }
}
