/*
 * Robolectric tests that launch the app through Start and check the engine lines it writes to the
 * log shared with StartTest. Each test records the log size as a mark, acts on the view or the
 * activity, then uses await to wait for a line after the mark and compares only the lines written
 * since. Surface calls are run on a separate thread through onGl, and lifecycle, touch and key
 * events go in on the main thread.
 */
package dev.invar;

import static dev.invar.StartTest.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInstrumentation;

/** The view hands the surface, the lifecycle, touches and hardware keys to the engine. */
@RunWith(RobolectricTestRunner.class)
public class ViewTest {

    /**
     * Runs the main looper while the app thread works until a log line after mark starts with
     * want; returns the engine's lines after mark.
     */
    static List<String> await(int mark, String want) throws InterruptedException {
        StartTest.seen(mark, want);
        List<String> all = log();
        // The log is read once, after the wait, so lines that arrive later are left out; only
        // lines starting with "engine: " are kept, in log order.
        return all.subList(mark, all.size()).stream().filter(l -> l.startsWith("engine: ")).toList();
    }

    /** Plays the GL thread's part: runs r on another thread and waits for it. */
    static void onGl(Runnable r) throws InterruptedException {
        Thread gl = new Thread(r, "GLThread stand-in");
        gl.start();
        // The join waits at most a minute; if the call has not finished by then, the test goes on
        // without it.
        gl.join(60_000);
    }

    @Test
    public void surfaceAndLifecycleReachEngine() throws InterruptedException {
        MBView v = Start.launch().view;
        // Launching already reports the view's own size, before any surface change.
        assertTrue(log().contains("engine: resize " + v.getWidth() + " " + v.getHeight()));
        // The mark limits later waits to lines written from here on, so the resize line from the
        // launch cannot satisfy them.
        int mark = log().size();
        onGl(() -> v.onSurfaceChanged(null, 200, 300));
        await(mark, "engine: resize 200 300");

        ShadowInstrumentation.getInstrumentation().callActivityOnPause(Host.activity());
        // Both lifecycle waits search from the same mark, so each succeeds once its own appState
        // line appears.
        await(mark, "engine: appState 0");
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(Host.activity());
        await(mark, "engine: appState 3");

        mark = log().size();
        Host.activity().getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        onGl(() -> v.onDrawFrame(null));
        await(mark, "engine: trim");
    }

    @Test
    public void touchesReachEngineInPhases() throws InterruptedException {
        MBView v = Start.launch().view;
        // Events are built in pixels and the engine lines carry density-independent values, so 30
        // * d arrives as 30.0.
        float d = v.density;
        int mark = log().size();
        long t = SystemClock.uptimeMillis();
        MotionEvent move = MotionEvent.obtain(t, t + 8, MotionEvent.ACTION_MOVE, 40 * d, 70 * d, 0);
        // The batch makes the first sample (40, 70 at t + 8) historical and (50, 80 at t + 16)
        // current, so this one event yields two engine lines, the historical one first.
        move.addBatch(t + 16, 50 * d, 80 * d, 1, 1, 0);
        for (MotionEvent e : new MotionEvent[]{
                MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30 * d, 60 * d, 0), move,
                MotionEvent.obtain(t, t + 24, MotionEvent.ACTION_UP, 50 * d, 80 * d, 0),
                MotionEvent.obtain(t + 30, t + 30, MotionEvent.ACTION_DOWN, 5 * d, 6 * d, 0),
                MotionEvent.obtain(t + 30, t + 40, MotionEvent.ACTION_CANCEL, 7 * d, 8 * d, 0)}) {
            v.dispatchTouchEvent(e);
        }
        // The cancel's line is the last one expected, so waiting for it covers the earlier lines
        // when they arrive in order.
        List<String> got = await(mark, "engine: touch 13");
        // Each expected line holds a code, then 0, x, y and the event time in uptime milliseconds;
        // the order must match exactly.
        assertEquals(List.of("engine: touch 10 0 30.0 60.0 " + t,
                "engine: touch 14 0 40.0 70.0 " + (t + 8), "engine: touch 11 0 50.0 80.0 " + (t + 16),
                "engine: touch 12 0 50.0 80.0 " + (t + 24), "engine: touch 10 0 5.0 6.0 " + (t + 30),
                "engine: touch 13 0 7.0 8.0 " + (t + 40)),
                got.stream().filter(l -> l.startsWith("engine: touch")).toList());
    }

    @Test
    public void keysReachEngineAndCatchingTakesThem() throws InterruptedException {
        MBView v = Start.launch().view;
        int mark = log().size();
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        long t = SystemClock.uptimeMillis();
        v.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON));
        // The wait ends at the Ctrl+Shift+A line; the two arrow-key lines are then checked for
        // presence, not position.
        List<String> got = await(mark, "engine: key 12");
        assertTrue(got.toString(), got.containsAll(List.of("engine: key 3 0", "engine: outside 19 3 0")));
        assertTrue(got.toString(), got.contains("engine: key 12 3"));

        // The engine catches keys in a field: Ctrl+Shift+A goes as the character with its mods.
        mark = log().size();
        // Key catching, the field session and the IME state are set through static calls, so the
        // finally block turns them off again for the tests that follow.
        Device.keyCatch(true);
        Host.imeFieldSession(41);
        Host.setIme(true, 0, 0, 100, 20, "", 0, 0);
        try {
            shadowOf(Looper.getMainLooper()).idle();
            v.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0,
                    KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON));
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
            got = await(mark, "engine: key 18");
            assertTrue(got.toString(), got.contains("engine: key 1097 3"));
        } finally {
            Device.keyCatch(false);
            Host.setIme(false, 0, 0, 0, 0, "", 0, 0);
        }
    }
}
