/*
 * Runs an update end to end against a local HTTP server that serves only a delta. The test resets
 * Updates' static queue, starts it with this Application, launches the app, builds a target APK
 * and a delta from the installed APK to it, then calls fetch twice (not wanted now, then wanted),
 * apply, and finally resumes with install leave granted. waitFor follows the "phase" field of the
 * Updates.state() JSON through waiting, ready, allow, installing and failed, while the main looper
 * keeps running.
 */
package dev.invar;

import static dev.invar.StartTest.seen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Updates: fetch on a metered network, download of a delta, ready, allow, install, its status. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {

    /**
     * Polls with StartTest.until on the raw string, then parses it and checks the field itself; it
     * returns the parsed state so callers can read other fields, such as "file" or "error".
     */
    static JSONObject waitFor(String phase) throws Exception {
        StartTest.until(() -> Updates.state().contains("\"phase\":\"" + phase + "\""));
        JSONObject s = new JSONObject(Updates.state());
        assertEquals(s.toString(), phase, s.getString("phase"));
        return s;
    }

    @Test
    public void deltaDownloadsReadiesAsksLeaveAndInstalls() throws Exception {
        // The queue is made once per process, with the first Application; this test's app takes it.
        Field queue = Updates.class.getDeclaredField("queue");
        queue.setAccessible(true);
        queue.set(null, null);
        Updates.start(RuntimeEnvironment.getApplication());
        MainActivity activity = Start.launch();
        Application app = activity.getApplication();
        File tmp = Files.createTempDirectory("updates").toFile();
        File src = new File(tmp, "src.zip"), target = new File(tmp, "target.apk");
        Files.write(src.toPath(), DeltaTest.zip());
        Delta.repack(src, target);
        byte[] made = Files.readAllBytes(target.toPath());
        // The delta goes from the bytes at the app's sourceDir to the repacked target, so applying
        // it to the installed APK has to give made exactly, which the check after "ready"
        // compares.
        byte[] delta = DeltaTest.delta(Files.readAllBytes(new File(app.getApplicationInfo().sourceDir).toPath()), made);
        // Port 0 lets the system pick a free port; it is read back from getAddress() to build the
        // base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/u.delta", x -> {
            x.sendResponseHeaders(200, delta.length);
            x.getResponseBody().write(delta);
            x.close();
        });
        server.start();
        String at = "http://127.0.0.1:" + server.getAddress().getPort();
        // The target's SHA-256 as lowercase hex, passed to fetch together with made.length.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(made));
        try {
            // The network turns metered: a fetch not wanted now waits for the fetch job.
            ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
            // Each registered callback is told about capabilities with none set; without the
            // not-metered capability the network counts as metered.
            for (ConnectivityManager.NetworkCallback c : shadowOf(cm).getNetworkCallbacks())
                c.onCapabilitiesChanged(ShadowNetwork.newInstance(1), ShadowNetworkCapabilities.newInstance());
            Updates.fetch(at + "/u.apk", sha, made.length, "u.apk", at + "/u.delta", delta.length, false);
            waitFor("waiting");
            JobScheduler jobs = app.getSystemService(JobScheduler.class);
            // The job is scheduled off this thread, so the test polls until one is pending; only
            // the first pending job's network type is checked.
            StartTest.until(() -> !jobs.getAllPendingJobs().isEmpty());
            assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, jobs.getAllPendingJobs().get(0).getNetworkType());

            // The server has no handler for /u.apk, so reaching "ready" with bytes equal to made
            // shows the file was built from /u.delta.
            Updates.fetch(at + "/u.apk", sha, made.length, "u.apk", at + "/u.delta", delta.length, true);
            assertEquals("u.apk", waitFor("ready").getString("file"));
            assertArrayEquals(made, Files.readAllBytes(new File(app.getFilesDir(), "updates/u.apk").toPath()));

            // Without leave to install apps the person is sent to give it.
            Updates.apply("now in");
            waitFor("allow");
            Intent[] started = new Intent[1];
            // The settings screen is started from the activity, and possibly later, so the
            // activity's shadow is polled until an intent shows up.
            StartTest.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
            Intent settings = started[0];
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            // With leave granted, the pause and resume stand in for the person coming back from
            // settings, and the phase moves on to "installing".
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            // told marks the log's length so that the seen calls below look only at lines written
            // after it.
            int told = StartTest.log().size();
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
            waitFor("installing");
            seen(told, "update: u.apk handed to the system's installer");
            // Robolectric's installer answers the commit through the session's IntentSender with
            // no status in it, which the receiver takes as a failure; the engine is told.
            seen(told, "update: the installer said 1 null");
            assertEquals("install failed", waitFor("failed").getString("error"));
            activity.view.onDrawFrame(null);
            seen(told, "engine: outside 7 -1 0");
        } finally {
            // Stopped with no delay even when an assertion fails, so the port is not left bound.
            server.stop(0);
        }
    }
}
