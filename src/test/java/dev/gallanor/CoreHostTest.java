/*
 * Drives CoreHost and the profile receiver under Robolectric and checks each effect through the
 * shared log, where the core's answers show up as lines. Each test takes the log size first, so
 * StartTest.seen and subList look only at lines logged after that point. The host is started
 * before app calls are made, and once it is closing it answers nothing.
 */
package dev.gallanor;

import static dev.invar.StartTest.seen;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import dev.invar.StartTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The core's calls into the app: the CPU profile, app calls answered by complete, the helpers. */
@RunWith(RobolectricTestRunner.class)
public class CoreHostTest {

    @Test
    public void profileSecondsAreClampedIntoExternalFiles() throws Exception {
        int at = StartTest.log().size();
        // 900 seconds are asked for, and the logged line shows 600, so the receiver caps the span
        // at 600.
        StillfailApp.app.sendBroadcast(new Intent().setClass(StillfailApp.app, CoreProfileReceiver.class).putExtra("seconds", 900));
        String line = seen(at, "core: sample ");
        assertTrue(line, line.startsWith("core: sample 600 " + StillfailApp.app.getExternalFilesDir(null) + "/core-"));
        // The rest of the line after the prefix is the profile's path, and the file must already
        // exist there.
        assertTrue(new File(line.substring("core: sample 600 ".length())).isFile());
    }

    /** Makes the app call and gives the line the core's complete logged for it. */
    static String call(CoreHost host, long call, String type, String args) throws Exception {
        // The mark is taken before the call, so the returned line answers this call and not an
        // older one.
        int at = StartTest.log().size();
        host.onApp(call, type, args.getBytes(UTF_8), null);
        return seen(at, "core: complete " + call + " ");
    }

    @Test
    public void appCallsAreAnsweredThroughComplete() throws Exception {
        CoreHost host = new CoreHost(CoreHost.dataDir());
        host.started(1);
        // Releasing file 77, which was never picked, still answers an empty object with no error.
        assertEquals("core: complete 1 {} null -1", call(host, 1, "picked.release", "{\"file\":77}"));
        assertTrue(call(host, 2, "picked.read", "{\"file\":77,\"start\":0,\"end\":4}").contains(" picked.read: "));
        // No AndroidKeyStore on the JVM: the sealed values answer its absence.
        assertEquals("core: complete 3 null secure.set: AndroidKeyStore not found -1",
                call(host, 3, "secure.set", "{\"key\":\"k\"}"));
        assertEquals("core: complete 4 null unsupported -1", call(host, 4, "x.y", "{}"));
        assertEquals("core: complete 5 {\"end\":true} null -1", call(host, 5, "listen.next", "{}"));
        host.closing();
        int at = StartTest.log().size();
        host.onApp(6, "x.y", "{}".getBytes(UTF_8), null);
        // After closing, call 6 is made and 300 ms are left for an answer; none may reach the log.
        Thread.sleep(300);
        assertFalse(StartTest.log().subList(at, StartTest.log().size()).toString().contains("complete 6"));
    }

    @Test
    public void collateDataDirAssetFormerTracing() throws Exception {
        // a2 and A2 share rank 0, a10 comes next at 2 because 2 sorts before 10 by number, and b
        // is last at 3.
        assertEquals("{\"value\":[3,2,0,0]}", CoreHost.sync("text.collate", "{\"names\":[\"b\",\"a10\",\"a2\",\"A2\"]}"));
        assertNull(CoreHost.sync("text.collate", "{\"names\":[1]}"));
        assertNull(CoreHost.sync("other", "{}"));
        File files = StillfailApp.app.getFilesDir();
        File old = new File(files, "stillfail-core/x");
        // The move from stillfail-core to core is checked only while core is absent, because an
        // earlier test in the same process may already have made it.
        if (!new File(files, "core").exists()) {
            assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
            assertEquals(new File(files, "core").getPath(), CoreHost.dataDir());
            assertTrue(new File(files, "core/x").isFile());
        }
        assertNull(CoreHost.asset("no such asset"));
        assertEquals(new File(files, "stillfail-sealed/key_1-a"), CoreHost.former("key_1-a"));
        assertFalse(CoreHost.tracing());
        assertEquals(StillfailApp.app, CoreHost.context());
    }
}
