/*
 * Checks Keeps, which stores bytes under a handle: begin with a name, type and way, append,
 * finish, then poll state until it leaves 0 (1 kept, 2 dismissed, -1 after end). Way 0 writes to
 * Download and way 3 writes to Pictures or Movies under the app's folder. Way 2 asks the user
 * through ACTION_CREATE_DOCUMENT and routes the answer back by request code.
 */
package dev.invar;

import static dev.invar.HostTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Files the engine keeps for the user. */
@RunWith(RobolectricTestRunner.class)
public class KeepsTest {

    /** Runs the main looper until the keep is no longer open; returns its state. */
    static int settled(int handle) throws InterruptedException {
        StartTest.until(() -> Keeps.state(handle) != 0);
        return Keeps.state(handle);
    }

    /**
     * Returns the handle as soon as finish is called, before the keep has settled; the single
     * append must report 1.
     */
    static int kept(String name, String mime, int way, String text) {
        int h = Keeps.begin(name, mime, way);
        assertEquals(1, Keeps.append(h, text.getBytes(StandardCharsets.UTF_8)));
        Keeps.finish(h);
        return h;
    }

    @Test
    public void keepsToDownloads() throws InterruptedException {
        Start.launch();
        // The slashes become underscores, so "notes/../a.txt" stays one file directly in Download.
        int h = kept("notes/../a.txt", "text/plain", 0, "hello");
        assertEquals(1, settled(h));
        assertEquals("Download/notes_.._a.txt", Keeps.where(h));
        assertEquals(0, Keeps.append(h, new byte[1]));
        // Reading from 1 to 4 of "hello" yields "ell", so the last argument is an end offset, not
        // a count.
        assertArrayEquals("ell".getBytes(StandardCharsets.UTF_8), Keeps.read(Keeps.where(h), 1, 4));
        assertEquals(null, Keeps.read("Pictures/a.txt", 0, 1));
        Keeps.end(h);
        assertEquals(-1, Keeps.state(h));
        assertEquals("", Keeps.where(h));
    }

    @Test
    public void keepsPicturesAndMoviesUnderTheAppsName() throws InterruptedException {
        Start.launch();
        // A null type still lands under Pictures, going by the .png name.
        int picture = kept("p.png", null, 3, "x");
        int movie = kept("m", "video/mp4", 3, "x");
        assertEquals(1, settled(picture));
        assertEquals(1, settled(movie));
        assertEquals("Pictures/Stillfail/p.png", Keeps.where(picture));
        // The store names the file after its type.
        assertEquals("Movies/Stillfail/m.mp4", Keeps.where(movie));
    }

    @Test
    public void keepsWhereTheUserChooses() throws Exception {
        MainActivity a = Start.launch();
        int h = kept("report.csv", "text/csv", 2, "1,2");
        idle();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals("report.csv", asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The request code is Keeps.REQUEST plus the handle, so the handle can be recovered from
        // the code.
        assertEquals(Keeps.REQUEST + h, asked.requestCode);
        File chosen = new File(a.getFilesDir(), "chosen.csv");
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertEquals(1, settled(h));
        // where reports the title, not the path of the file the user picked.
        assertEquals("report.csv", Keeps.where(h));
        assertArrayEquals("1,2".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(chosen.toPath()));

        int dismissed = kept("b.csv", "text/csv", 2, "3");
        idle();
        asked = shadowOf(a).getNextStartedActivityForResult();
        // A cancelled picker is already state 2 here, without waiting for the keep to settle.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, Keeps.state(dismissed));
    }
}
