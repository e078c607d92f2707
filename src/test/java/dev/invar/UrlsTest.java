/*
 * Covers opening links: Host.openUrl through its launch queue on an emulated package manager, and
 * UrlOpener.plan called directly with package lists. install registers a package whose one
 * exported activity takes VIEW links for http and https; with no host the filter takes any link,
 * which makes the package look like a browser, and with a host it becomes an app for that host
 * alone. The first test goes from no handler (the engine gets url_failed) to a browser, then to an
 * app link; the second traces the plan's choices.
 */
package dev.invar;

import static dev.invar.StartTest.logged;
import static dev.invar.StartTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening URLs: the launch queue, the plan over the apps and browsers that take a link. */
@RunWith(RobolectricTestRunner.class)
public class UrlsTest {

    /** Installs a package whose one exported activity views the filter's links. */
    static void install(String pkg, String host) throws Exception {
        ActivityInfo a = new ActivityInfo();
        a.packageName = pkg;
        a.name = pkg + ".Main";
        a.exported = true;
        a.applicationInfo = new ApplicationInfo();
        a.applicationInfo.packageName = pkg;
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = a.applicationInfo;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(p);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(a);
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addCategory(Intent.CATEGORY_BROWSABLE);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("https");
        f.addDataScheme("http");
        // A null host leaves the filter with no authority, so it matches every http and https
        // link.
        if (host != null) f.addDataAuthority(host, null);
        // The filter is tied to the activity's component name, so resolving a link finds that
        // activity.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, a.name), f);
    }

    /** Waits for the next activity started. */
    static Intent nextStarted() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] got = new Intent[1];
        // Links are started from the launch queue, off the test thread, so the application's
        // shadow is polled for the next started intent.
        until(() -> (got[0] = shadowOf(app).getNextStartedActivity()) != null);
        return got[0];
    }

    @Test
    public void urlOpensInAnAppOrBrowserAndNoHandlerTellsTheEngine() throws Exception {
        Start.launch();
        // openUrl returns true even with nothing installed to take the link; the failure reaches
        // the engine later as a url_failed post.
        assertTrue(Host.openUrl("https://x.example/a"));
        logged("engine: postBytes system {\"url_failed\":true}");
        // Waits up to 5000 ms for the queue, then runs the main looper so that anything the queue
        // posted has run before the check that nothing was started.
        assertTrue(Host.urlLaunchQueue.awaitIdle(5_000));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        install("com.browser", null);
        install("com.maps", "maps.example");
        Host.openUrl("https://x.example/a");
        Intent web = nextStarted();
        assertEquals("https://x.example/a", web.getDataString());
        // Only the browser matches x.example, so the intent goes without the non-browser flag.
        assertEquals(0, web.getFlags() & Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER);

        // A verified app for the link is tried first, ahead of any browser.
        Host.openUrl("HTTPS://maps.example/p");
        Intent app = nextStarted();
        assertEquals("https://maps.example/p", app.getDataString());
        // The non-browser flag marks the try that only an app, and not a browser, may take.
        assertTrue((app.getFlags() & Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER) != 0);
    }

    @Test
    public void planPrefersAppsThenTheDefaultBrowserWhenTheLinkIsOurOwn() {
        // Handlers [android, own, b2, app, app] with browsers [b1, own, b2, b1] and default b1:
        // the plan keeps "app" once as the only app, dropping android, own and the browser b2, and
        // offers only the default browser b1.
        List<String> browsers = Arrays.asList("b1", "own", "b2", "b1");
        UrlOpener.Plan plan = UrlOpener.plan("own", Arrays.asList("android", "own", "b2", "app", "app"), browsers,
                "b1", null);
        assertEquals(UrlOpener.Kind.APP, plan.kind);
        assertEquals(false, plan.tryVerifiedFirst);
        assertEquals(List.of("app"), plan.appPackages);
        assertEquals(List.of("b1"), plan.browserPackages);
        // With no default and a check that accepts no package, "app" is not kept and the one
        // handling browser that is not own, b2, is offered instead.
        plan = UrlOpener.plan("own", Arrays.asList("own", "b2", "app"), browsers, null, pkg -> false);
        assertEquals(UrlOpener.Kind.BROWSER, plan.kind);
        assertEquals(List.of("b2"), plan.browserPackages);
        // When only our own package handles the link and there are no browsers, nothing is
        // planned.
        assertEquals(UrlOpener.Kind.NONE, UrlOpener.plan("own", List.of("own"), List.of(), null, null).kind);
    }
}
