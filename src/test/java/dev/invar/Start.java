package dev.invar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the app in Robolectric the way Android does. Robolectric creates StillfailApp
 * from the manifest; {@link #launch} starts MainActivity from the launcher intent, resumes it with
 * window focus, plays the GL thread's part for the MBView (the surface created and sized, a few
 * frames drawn) and runs the main looper for a few seconds. The app's log shows with
 * {@code mvn -B -q test -Dtest=Start -Drobolectric.logging=stdout}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Frames the GL thread's part draws. */
    static final int FRAMES = 5;
    /** How long the main looper runs, in its own clock. */
    static final Duration RUN = Duration.ofSeconds(3);

    /** Launches MainActivity as the launcher does and runs it for {@link #RUN}; returns it. */
    public static MainActivity launch() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher)
                .setup().windowFocusChanged(true).get();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        // Under Robolectric GLSurfaceView's own thread cannot make a surface, so this thread
        // calls the renderer as it would.
        MBView view = activity.view;
        Thread gl = new Thread(() -> {
            view.onSurfaceCreated(null, null);
            view.onSurfaceChanged(null, Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
            for (int i = 0; i < FRAMES; i++) {
                view.onDrawFrame(null);
                try { Thread.sleep(16); } catch (InterruptedException e) { return; }
            }
        }, "GLThread stand-in");
        Throwable[] failed = new Throwable[1];
        gl.setUncaughtExceptionHandler((t, e) -> failed[0] = e);
        gl.start();
        long end = System.nanoTime() + 60_000_000_000L;
        for (Duration ran = Duration.ZERO; ran.compareTo(RUN) < 0 || gl.isAlive(); ran = ran.plusMillis(16)) {
            main.idleFor(Duration.ofMillis(16));
            Thread.sleep(4);
            if (System.nanoTime() > end) throw new AssertionError("the GL thread's part is stuck");
        }
        if (failed[0] != null) throw new AssertionError("the GL thread's part failed", failed[0]);
        return activity;
    }

    @Test
    public void start() throws InterruptedException {
        launch();
    }
}
