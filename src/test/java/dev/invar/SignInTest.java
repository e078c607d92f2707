/*
 * Robolectric tests of the browser sign-in paths. WebAuth opens a custom tab and reports either
 * the app-scheme return delivered to MainActivity or a cancel when the activity resumes without
 * one. BrowserLogin runs a loopback HTTP listener per id and keeps the matching return for the
 * engine, which reads it with back. It then brings MainActivity to the front and can redirect to a
 * given page. LoginService keeps a foreground notice while listening is on, and stops when
 * listening is cleared or after a time limit.
 */
package dev.invar;

import static dev.invar.NoticesTest.deliver;
import static dev.invar.StartTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Sign-in in the browser: the app-scheme return, the loopback return, the service that keeps the app up. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The Custom Tabs session extra; its presence on a started intent shows the page was opened as
     * a tab.
     */
    static final String TAB_SESSION = "android.support.customtabs.extra.SESSION";

    @Test
    public void webAuthReturnsThroughTheAppSchemeOrCancels() throws Exception {
        MainActivity act = Start.launch();
        // With no browser installed, the engine gets a null url and a reason.
        WebAuth.open("https://login.example/start");
        logged("engine: webAuthBack null no browser here to open the page");

        UrlsTest.install("com.browser", null);
        WebAuth.open("https://login.example/start");
        Intent tab = UrlsTest.nextStarted();
        assertEquals("https://login.example/start", tab.getDataString());
        assertTrue(tab.hasExtra(TAB_SESSION));
        // The return arrives as an app-scheme VIEW intent. The engine gets the full uri and a null
        // error.
        deliver(act, new Intent(Intent.ACTION_VIEW, Uri.parse(act.getPackageName() + "://auth?code=1")));
        logged("engine: webAuthBack " + act.getPackageName() + "://auth?code=1 null");

        // Leaving for the browser and coming back without a return cancels.
        WebAuth.open("https://login.example/start");
        UrlsTest.nextStarted();
        // Pausing then resuming with no return counts as cancelled.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(act);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(act);
        logged("engine: webAuthBack null cancelled");
    }

    /**
     * Redirects are not followed, so a 302 and its Location header stay visible. The 5-second
     * timeouts make a stuck listener fail the test rather than hang it.
     */
    static HttpURLConnection get(int port, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(5_000);
        c.setReadTimeout(5_000);
        return c;
    }

    @Test
    public void loopbackListenerTakesTheBrowsersReturn() throws Exception {
        MainActivity act = Start.launch();
        // start returns an id whose listener port is above 0. open returns 0 here with no browser
        // installed, and 1 once one is installed.
        int id = BrowserLogin.start("/done", "");
        int port = BrowserLogin.port(id);
        assertTrue(port > 0);
        assertEquals(0, BrowserLogin.open(id, "https://login.example/"));

        // A request on another path gets 404 and keeps nothing, so back stays "".
        assertEquals(404, get(port, "/other?code=1").getResponseCode());
        assertEquals("", BrowserLogin.back(id));
        HttpURLConnection ok = get(port, "/done?code=9");
        assertEquals(200, ok.getResponseCode());
        try (InputStream in = ok.getInputStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("intent://back#Intent;scheme=" + act.getPackageName()));
        }
        // The answer goes out before the return is kept, so the engine reads it a little later.
        StartTest.until(() -> BrowserLogin.back(id).equals("http://127.0.0.1:" + port + "/done?code=9"));
        // frontAgain is posted just after the return is kept, so the start is waited for.
        Intent front = UrlsTest.nextStarted();
        assertEquals(MainActivity.class.getName(), front.getComponent().getClassName());
        // CLEAR_TOP with SINGLE_TOP brings the existing MainActivity forward instead of stacking a
        // new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, front.getFlags());
        BrowserLogin.end(id);
        // end closes the listener, after which port reads 0.
        assertEquals(0, BrowserLogin.port(id));

        int redirect = BrowserLogin.start("/cb", "https://app.example/done");
        int redirectPort = BrowserLogin.port(redirect);
        HttpURLConnection moved = get(redirectPort, "/cb");
        assertEquals(302, moved.getResponseCode());
        // With a redirect target, the listener answers 302 to that page with app=<package>
        // appended as its query.
        assertEquals("https://app.example/done?app=" + act.getPackageName(), moved.getHeaderField("Location"));
        UrlsTest.install("com.browser", null);
        assertEquals(1, BrowserLogin.open(redirect, "https://login.example/"));
        // The tab comes after the app's own return to the front.
        StartTest.until(() -> {
            Intent next = shadowOf(act.getApplication()).getNextStartedActivity();
            return next != null && next.hasExtra(TAB_SESSION);
        });
        BrowserLogin.end(redirect);
        // After end, nothing listens on the port, so connecting throws IOException.
        try {
            get(redirectPort, "/cb").getResponseCode();
            fail("still listening");
        } catch (IOException expected) {
        }
    }

    @Test
    public void serviceKeepsTheAppUpWithItsNoticeUntilStopped() throws Exception {
        MainActivity act = Start.launch();
        Application app = act.getApplication();
        // The three words set the channel name, the notice title and its text.
        LoginService.words("Sign-in", "Signing in", "Waiting for the browser");
        // Turning listening on starts LoginService; the test then builds the service from the
        // recorded start intent.
        LoginService.listening(1);
        assertTrue(LoginService.listening());
        Intent asked = shadowOf(app).getNextStartedService();
        ServiceController<LoginService> one = Robolectric.buildService(LoginService.class, asked).create().startCommand(0, 1);
        // The foreground notice uses id 9 on channel "login".
        assertEquals(9, shadowOf(one.get()).getLastForegroundNotificationId());
        Notification notice = shadowOf(one.get()).getLastForegroundNotification();
        assertEquals("login", notice.getChannelId());
        assertEquals("Signing in", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Sign-in", app.getSystemService(NotificationManager.class).getNotificationChannel("login")
                .getName().toString());

        // Running the clock 16 minutes passes the service's time limit, so it stops itself and
        // clears listening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertTrue(shadowOf(one.get()).isStoppedBySelf());
        assertFalse(LoginService.listening());

        LoginService.listening(1);
        ServiceController<LoginService> two = Robolectric.buildService(LoginService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        // Turning listening off stops the running service once the main looper runs.
        LoginService.listening(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(two.get()).isStoppedBySelf());
        assertFalse(LoginService.listening());
    }
}
