/*
 * Robolectric tests of Picks, which launches a picker for a result and reports the outcome to the
 * engine. Picks.start(kind) launches a picker with request code REQUEST plus the returned id. The
 * result, injected with receiveResult, is reported as "outside 3 <id> 1" on success or -1 on
 * cancel or failure, after which count, name, bytes and info read the picked files by index. The
 * test shows kind 0 is the camera, 1 photos and 2 documents. Picks.photo takes a given uri through
 * the same reporting path.
 */
package dev.invar;

import static dev.invar.StartTest.logged;
import static dev.invar.SharesTest.provided;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Picking files, photos and camera shots; a given uri read as a pick (held picks: dev.gallanor.PickedTest). */
@RunWith(RobolectricTestRunner.class)
public class PicksTest {

    /**
     * startActivityForResult is posted to the main thread, so the looper is idled first. The
     * returned entry is consumed.
     */
    public static ShadowActivity.IntentForResult asked(MainActivity act) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(act).getNextStartedActivityForResult();
    }

    /**
     * Writes the file under cache/shared and returns its content uri from the app's own provider,
     * so picks read it through the ContentResolver.
     */
    public static Uri shared(MainActivity act, String name, byte[] data) throws Exception {
        File dir = new File(act.getCacheDir(), "shared");
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), data);
        return provided(act, name);
    }

    @Test
    public void pickedDocumentsCameraShotAndCancelReachTheEngine() throws Exception {
        MainActivity act = Start.launch();
        int id = Picks.start(2);
        ShadowActivity.IntentForResult open = asked(act);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        // The id offset in the request code is what ties the returned result back to this pick.
        assertEquals(Picks.REQUEST + id, open.requestCode);
        Uri x = shared(act, "x.bin", "abc".getBytes(StandardCharsets.UTF_8));
        shadowOf(act).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(x));
        logged("engine: outside 3 " + id + " 1");
        assertEquals(1, Picks.count(id));
        assertEquals("x.bin", Picks.name(id, 0));
        assertArrayEquals("abc".getBytes(StandardCharsets.UTF_8), Picks.bytes(id, 0));
        // info joins fields with tabs: a leading 0, the size (3 bytes for "abc"), then the uri.
        assertEquals("0\t3\t" + x, Picks.info(id, 0));
        Picks.end(id);
        // After end releases the pick, state for that id reads -1.
        assertEquals(-1, Picks.state(id));

        int shot = Picks.start(0);
        open = asked(act);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, open.intent.getAction());
        // The camera pick supplies an output uri and expects a null result intent. The test writes
        // the "shot" itself, and the pick's name is the uri's last path segment.
        Uri out = open.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream o = act.getContentResolver().openOutputStream(out)) {
            o.write(new byte[] {1, 2, 3});
        }
        shadowOf(act).receiveResult(open.intent, Activity.RESULT_OK, null);
        logged("engine: outside 3 " + shot + " 1");
        assertEquals(out.getLastPathSegment(), Picks.name(shot, 0));
        assertArrayEquals(new byte[] {1, 2, 3}, Picks.bytes(shot, 0));

        int photos = Picks.start(1);
        open = asked(act);
        assertEquals(MediaStore.ACTION_PICK_IMAGES, open.intent.getAction());
        shadowOf(act).receiveResult(open.intent, Activity.RESULT_CANCELED, null);
        logged("engine: outside 3 " + photos + " -1");

        // With no host activity a camera pick ends at once.
        Host.activity = null;
        try {
            int none = Picks.start(0);
            shadowOf(Looper.getMainLooper()).idle();
            logged("engine: outside 3 " + none + " -1");
        } finally {
            Host.activity = act;
        }
    }

    @Test
    public void givenUriIsReadAsAPick() throws Exception {
        MainActivity act = Start.launch();
        Uri uri = shared(act, "given.png", new byte[] {5, 6});
        // photo returns a positive id at once and reports completion through the engine line.
        int id = Picks.photo(uri.toString());
        assertTrue(id > 0);
        logged("engine: outside 3 " + id + " 1");
        assertEquals("given.png", Picks.name(id, 0));
        assertArrayEquals(new byte[] {5, 6}, Picks.bytes(id, 0));
        // A uri whose file does not exist still gets an id, but it is reported with -1.
        int missing = Picks.photo(provided(act, "missing.png").toString());
        logged("engine: outside 3 " + missing + " -1");
    }
}
