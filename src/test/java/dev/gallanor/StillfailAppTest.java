/*
 * Builds the launcher activity and checks what the app installs on start: the crash handler, the
 * window's touch callback, the direct-read router, the core-call receiver and the push token. It
 * also checks that the core is started ahead only once per process and that direct reads are
 * passed to the core.
 */
package dev.gallanor;

import static dev.invar.StartTest.seen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;

import dev.invar.MainActivity;
import dev.invar.NativeViews;
import dev.invar.Notices;
import dev.invar.StartTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

/** The app's start: StillfailApp's wiring, the core started ahead, the video views' direct reads. */
@RunWith(RobolectricTestRunner.class)
public class StillfailAppTest {

    @Test
    public void startWiresCrashesCoreWatchTouchesAdbDirectReadsAndPush() throws Exception {
        // The token is cleared first, so a non-empty Notices.text(1) later shows that the push
        // thread set it again.
        Notices.token("");
        // Built from the launcher intent without the GL thread's part, which the engine's one
        // start per process belongs to (StartTest).
        ActivityController<MainActivity> made = Robolectric.buildActivity(MainActivity.class,
                StillfailApp.app.getPackageManager().getLaunchIntentForPackage(StillfailApp.app.getPackageName()));
        MainActivity activity = made.setup().get();
        assertSame(activity.getApplication(), StillfailApp.app);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() != null);
        assertTrue(activity.getWindow().getCallback() instanceof BarTiming.Touches);
        assertTrue(NativeViews.direct() instanceof PushRouter);
        assertTrue(shadowOf(StillfailApp.app).hasReceiverForIntent(
                new android.content.Intent("fail.still.android.CORE_CALL")));
        int at = StartTest.log().size();
        StillfailApp.app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        // TRIM_MEMORY_RUNNING_CRITICAL is level 15 on the platform, and the logged line names that
        // level.
        assertEquals("memory: trim level 15, view trimmed", seen(at, "memory: "));
        // The push thread's token reached the notices.
        seen(0, "push: a token");
        assertFalse(Notices.text(1).isEmpty());
        // The activity goes through pause, stop and destroy, so its lifecycle ends within this
        // test.
        made.pause().stop().destroy();
    }

    @Test
    public void coreStartsAheadOnceAndTellsAdbShare() throws Exception {
        int at = StartTest.log().size();
        StillfailApp.startCoreNow(RuntimeEnvironment.getApplication(), "https://cloud.test", true);
        // The trailing 1 stands for the true passed as the last argument.
        seen(at, "core: startAlone https://cloud.test 1");
        assertTrue(seen(at, "core ahead: started in ").endsWith(" ms after the process started"));
        seen(at, "adb: the core is up");
        // Once per process: the process's own start already went.
        at = StartTest.log().size();
        StillfailApp.startAhead(RuntimeEnvironment.getApplication());
        // startAhead gets 200 ms, and because the process's start has already run, no further
        // startAlone line may appear.
        Thread.sleep(200);
        assertFalse(StartTest.log().subList(at, StartTest.log().size()).toString().contains("core: startAlone"));
    }

    @Test
    public void directReadsGoToTheCore() throws Exception {
        CoreHost.startAlone("https://cloud.test", false);
        int at = StartTest.log().size();
        // The read returns null, and the core logs the id and both numbers unchanged.
        assertNull(NativeViews.direct().read("file-1", 4096, 512, (body, total, more) -> {}));
        assertEquals("core: read file-1 4096 512", seen(at, "core: read"));
    }
}
