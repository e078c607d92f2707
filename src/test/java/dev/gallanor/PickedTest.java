/*
 * Picks a file just over 16 MiB, then reads, hashes and releases it through CoreHost's picked.*
 * calls, checking each answer in the log. Picks supplies the file's id, size and uri, and the core
 * refers to the file by that id.
 */
package dev.gallanor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import dev.invar.MainActivity;
import dev.invar.StartTest;
import dev.invar.Picks;
import dev.invar.PicksTest;
import dev.invar.Start;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A pick held at its uri, read, hashed and released through the core's picked.* calls. */
@RunWith(RobolectricTestRunner.class)
public class PickedTest {

    @Test
    public void heldPickIsReadAndHashedThroughTheCore() throws Exception {
        MainActivity act = Start.launch();
        byte[] big = new byte[16 * 1024 * 1024 + 5];
        // The last byte is set to 42, so the end of the file differs from the zeroes before it.
        big[big.length - 1] = 42;
        Uri uri = PicksTest.shared(act, "big.bin", big);
        int id = Picks.start(0x12);
        shadowOf(act).receiveResult(PicksTest.asked(act).intent, Activity.RESULT_OK, new Intent().setData(uri));
        StartTest.logged("engine: outside 3 " + id + " 1");
        String[] info = Picks.info(id, 0).split("\t");
        assertEquals(big.length + "", info[1]);
        assertEquals(uri.toString(), info[2]);
        // The pick is held at its uri, so Picks.bytes gives an empty array.
        assertEquals(0, Picks.bytes(id, 0).length);

        CoreHost core = new CoreHost(act.getFilesDir().getPath());
        core.started(1);
        String file = "{\"file\":" + info[0];
        // The range runs from two bytes before the end to nine bytes past it. With 16777221 bytes,
        // only 16777219 and 16777220 exist, so the answer reports 2 bytes read.
        core.onApp(41, "picked.read", (file + ",\"start\":" + (big.length - 2) + ",\"end\":" + (big.length + 9) + "}")
                .getBytes(StandardCharsets.UTF_8), null);
        StartTest.logged("core: complete 41 {} null 2");
        core.onApp(42, "picked.hash", (file + "}").getBytes(StandardCharsets.UTF_8), null);
        String hex = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(big));
        StartTest.logged("core: complete 42 {\"sha256\":\"" + hex + "\"} null -1");
        core.onApp(43, "picked.release", (file + "}").getBytes(StandardCharsets.UTF_8), null);
        // After the release, the same id is unknown to the core, so hashing it fails with a no
        // such file error.
        core.onApp(44, "picked.hash", (file + "}").getBytes(StandardCharsets.UTF_8), null);
        StartTest.logged("core: complete 44 null picked.hash: no such file picked: " + info[0] + " -1");
    }
}
