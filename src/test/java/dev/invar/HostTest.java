/*
 * Robolectric tests of the Host calls the engine makes, each on an activity from Start.launch,
 * checked through the activity, its window, Robolectric shadows and the engine lines StartTest
 * records. They cover the theme preference and its older preferences file, bars, ground colour and
 * orientation, the overlay activity handing back to MainActivity, the queued exit, app state and
 * view generations, input devices, font scale, text helpers, IME typing, scripts, haptics, warm-up
 * and logging. Window changes are checked only after the main looper is idled, and static state
 * such as Host.script is reset in finally so later tests see its default.
 */
package dev.invar;

import static dev.invar.StartTest.seen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.test.platform.app.InstrumentationRegistry;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The engine's calls into Host that set up the screen, the app's state and the engine's tools. */
@RunWith(RobolectricTestRunner.class)
public class HostTest {

    /**
     * Runs every task now due on the main looper, so a Host change queued there is applied before
     * the asserts read the window or activity.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void themePreferenceIsKeptAndSetsNightMode() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Start.launch();
        // The test runs with a light system, so systemDark starts false.
        assertFalse(Host.systemDark());
        Host.saveThemePref(app, "dark");
        // The choice is kept as theme_pref in the invar preferences file and sets the application
        // night mode: dark gives MODE_NIGHT_YES.
        assertEquals("dark", app.getSharedPreferences("invar", Context.MODE_PRIVATE).getString("theme_pref", null));
        assertEquals(UiModeManager.MODE_NIGHT_YES,
                shadowOf(app.getSystemService(UiModeManager.class)).getApplicationNightMode());
        assertEquals("dark", Host.cachedThemePref(app));
        // A stored dark gives a dark start although the second argument is false.
        assertTrue(Host.initialDark(app, false));
        // blue is not a known choice, so the cached preference stays dark.
        Host.saveThemePref(app, "blue");
        assertEquals("dark", Host.cachedThemePref(app));
        // system hands the choice back: night mode goes to AUTO and the start follows the false
        // passed in.
        Host.saveThemePref(app, "system");
        assertFalse(Host.initialDark(app, false));
        assertEquals(UiModeManager.MODE_NIGHT_AUTO,
                shadowOf(app.getSystemService(UiModeManager.class)).getApplicationNightMode());
    }

    @Test
    public void olderPrefsAreReadWhileTheNewOnesAreAbsent() {
        Application app = RuntimeEnvironment.getApplication();
        // Only the older mbui file holds a preference, so its light is read and the start is light
        // even with true passed.
        app.getSharedPreferences("mbui", Context.MODE_PRIVATE).edit().putString("theme_pref", "light").commit();
        assertEquals("light", Host.cachedThemePref(app));
        assertFalse(Host.initialDark(app, true));
        // Once the invar file holds a value it is read instead, and an unknown one reads as
        // system, not the older light.
        app.getSharedPreferences("invar", Context.MODE_PRIVATE).edit().putString("theme_pref", "blue").commit();
        assertEquals("system", Host.cachedThemePref(app));
    }

    @Test
    public void setDarkSetsBarsAndGround() throws InterruptedException {
        MainActivity a = Start.launch();
        View root = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        WindowInsetsController bars = a.getWindow().getInsetsController();
        // Both light-bar appearance flags: set on a light ground, cleared on a dark one.
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        Host.setDark(false);
        idle();
        assertEquals(light, bars.getSystemBarsAppearance() & light);
        // The root view's background takes Host.groundLight here and groundDark below.
        assertEquals(Host.groundLight, ((ColorDrawable) root.getBackground()).getColor());
        Host.setDark(true);
        idle();
        assertEquals(0, bars.getSystemBarsAppearance() & light);
        assertEquals(Host.groundDark, ((ColorDrawable) root.getBackground()).getColor());
    }

    @Test
    public void orientationFollowsTurnableAndSideways() throws InterruptedException {
        MainActivity a = Start.launch();
        // MainActivity starts in portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        // setTurnable(true) returns true and hands rotation to the user's setting.
        assertTrue(Host.setTurnable(true));
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, a.getRequestedOrientation());
        Host.setSideways(true);
        idle();
        // Sideways forces sensor landscape and lets the system bars appear by swipe.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                a.getWindow().getInsetsController().getSystemBarsBehavior());
        // While sideways the orientation holds.
        Host.setTurnable(false);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        // Leaving sideways with turning off goes back to portrait.
        Host.setSideways(false);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        Configuration wide = new Configuration();
        wide.smallestScreenWidthDp = 800;
        // A configuration with a smallest width of 800dp gets no fixed orientation from upright.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, Host.upright(wide));
    }

    @Test
    public void overDoneClosesTheOverlayAndReopens() throws InterruptedException {
        MainActivity main = Start.launch();
        // overDone on MainActivity leaves it running.
        Host.overDone(true);
        idle();
        assertFalse(main.isFinishing());
        // Setting up the overlay makes it Host's current activity.
        OverActivity over = Robolectric.buildActivity(OverActivity.class).setup().get();
        assertEquals(over, Host.activity());
        // An overlay keeps no ground colour.
        View root = ((ViewGroup) over.findViewById(android.R.id.content)).getChildAt(0);
        Host.setDark(true);
        idle();
        assertEquals(null, root.getBackground());
        Host.overDone(true);
        idle();
        // On the overlay, overDone finishes it and starts MainActivity with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(over.isFinishing());
        Intent next = shadowOf(over).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The log size before the relaunch, so seen checks only the engine line logged by starting
        // MainActivity from that intent.
        int from = StartTest.log().size();
        Robolectric.buildActivity(MainActivity.class, next).setup();
        seen(from, "engine: overOther 0");
    }

    @Test
    public void exitIsQueuedWithItsCode() throws Exception {
        Start.launch();
        // exit only queues its task; exitQueued reads it off the main queue before it can run and
        // checks its code.
        Host.exit(3);
        assertEquals(3, exitQueued().value);
    }

    /**
     * The exit task on the main queue, read off it and dropped unrun: it finishes the task and
     * ends the process (System.exit), which is followed through the code, never run in a test.
     */
    static HapticTask exitQueued() {
        // Keeps the last HapticTask of kind 10 found while walking the main queue's message list.
        HapticTask exit = null;
        MessageQueue queue = Looper.getMainLooper().getQueue();
        // MessageQueue guards its list with its own monitor, so the walk holds it; mMessages is
        // the head and next links each message to the one after.
        synchronized (queue) {
            Message m = ReflectionHelpers.getField(queue, "mMessages");
            for (; m != null; m = ReflectionHelpers.getField(m, "next")) {
                if (m.getCallback() instanceof HapticTask t && t.kind == 10) exit = t;
            }
        }
        // Clears every callback and message on Host.main, the exit among them, so the process is
        // never ended; with none found the queue is left alone.
        if (exit != null) Host.main.removeCallbacksAndMessages(null);
        return exit;
    }

    @Test
    public void appStateReachesTheEngineOnFocusPauseAndResume() throws InterruptedException {
        MainActivity a = Start.launch();
        assertTrue(Host.isResumed());
        // Each mark is the log size before an event, so seen looks only at lines logged after it.
        int mark = StartTest.log().size();
        a.onWindowFocusChanged(false);
        // Losing focus while resumed reports state 1, a pause reports 0, and resuming with focus
        // back reports 3.
        seen(mark, "engine: appState 1");
        mark = StartTest.log().size();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        seen(mark, "engine: appState 0");
        assertFalse(Host.isResumed());
        mark = StartTest.log().size();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        a.onWindowFocusChanged(true);
        seen(mark, "engine: appState 3");
    }

    @Test
    public void aNewViewBumpsTheGeneration() throws InterruptedException {
        MainActivity a = Start.launch();
        int gen = Host.activeViewGen;
        // Attaching the view already active keeps the generation.
        Host.attachView(a, a.view);
        assertEquals(gen, Host.activeViewGen);
        MBView next = new MBView(a);
        // A new view raises the generation by one and takes it as its viewGen; the engine gets a
        // text line carrying the new generation.
        Host.attachView(a, next);
        int bumped = gen + 1;
        assertEquals(bumped, next.viewGen);
        seen(0, "engine: text 12  " + bumped + " 0");
        // Reattaches the launched view so it is the active one again.
        Host.attachView(a, a.view);
    }

    @Test
    public void inputDevicesAreCountedAndWatched() throws InterruptedException {
        Start.launch();
        // With no devices added, keyboard is 0 and nativePointing 1.
        assertEquals(0, Host.keyboard());
        assertEquals(1, Host.nativePointing());
        idle();
        InputDevice mouse = new InputDevice.Builder().setId(5).setName("mouse")
                .setSources(InputDevice.SOURCE_MOUSE).build();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(android.hardware.input.InputManager.class)).addInputDevice(mouse);
        // The added mouse raises nativePointing to 2 with no looper idle in between.
        assertEquals(2, Host.nativePointing());
    }

    @Test
    public void motionAndFontScale() throws InterruptedException {
        // Set before launch so the activity's configuration carries 1.5; finally puts it back to 1
        // even when an assert fails.
        RuntimeEnvironment.setFontScale(1.5f);
        try {
            MainActivity a = Start.launch();
            assertEquals(1.5f, Host.fontScale(), 0f);
            assertEquals(0, Host.reduceMotion());
            // An animator duration scale of 0 turns reduceMotion on.
            Settings.Global.putFloat(a.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
            assertEquals(1, Host.reduceMotion());
        } finally {
            RuntimeEnvironment.setFontScale(1f);
        }
    }

    @Test
    public void textUtilities() {
        // wordAt packs the word around an index as start times 2^32 plus end: index 4 in hi there
        // lies in there, start 3 and end 8. The space at 2 and the end of hi at 2 both give -1.
        assertEquals(3 * 4294967296.0 + 8, Host.wordAt("hi there", 4), 0);
        assertEquals(-1, Host.wordAt("hi there", 2), 0);
        assertEquals(-1, Host.wordAt("hi", 2), 0);
        // A known charset decodes; an unknown name decodes to an empty string rather than
        // throwing, and the empty name is not known.
        assertEquals("é", Host.charsetDecode("é".getBytes(StandardCharsets.ISO_8859_1), "ISO-8859-1"));
        assertEquals("", Host.charsetDecode(new byte[]{65}, "no such"));
        assertTrue(Host.charsetKnown("Shift_JIS"));
        assertFalse(Host.charsetKnown("no such"));
        assertFalse(Host.charsetKnown(""));
    }

    @Test
    public void driveTypesIntoTheField() throws InterruptedException {
        Start.launch();
        // Opens IME field session 41 and shows the field, so drive has a field to type into.
        Host.imeFieldSession(41);
        Host.setIme(true, 0, 0, 100, 20, "", 0, 0);
        idle();
        try {
            // drive with kind 0 types its text and returns 1, the engine receiving hey with 3 and
            // 3; kinds 4 and 12 return 0 here.
            assertEquals(1, Host.drive(0, "hey"));
            seen(0, "engine: text 5 hey 3 3");
            assertEquals(0, Host.drive(4, "x"));
            assertEquals(0, Host.drive(12, "fly 1 2"));
        } finally {
            // Hides the field in finally so later tests start with no IME open.
            Host.setIme(false, 0, 0, 0, 0, "", 0, 0);
            idle();
        }
    }

    @Test
    public void flingScriptRunsFromTheFirstFrame() throws InterruptedException {
        // Host.script and Script.ran are static: ran is cleared so the script runs again in this
        // process, and script is reset in finally.
        Host.script = "fling";
        Script.ran = false;
        try {
            Start.launch();
            // Thirty seconds of main looper time let the fling script finish and its touches reach
            // the engine.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            seen(0, "script fling: done");
            seen(0, "engine: touch");
        } finally {
            Host.script = null;
        }
    }

    @Test
    public void imeScriptTypesThroughTheConnection() throws InterruptedException {
        MainActivity a = Start.launch();
        Host.script = "ime";
        Script.ran = false;
        try {
            // Started by hand on the launched view, since script is set only after launch.
            Script.start(a.view);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
            seen(0, "script ime: tap composer");
            seen(0, "engine: pointer 0");
            seen(0, "engine: pointer 1");
        } finally {
            Host.script = null;
        }
    }

    @Test
    public void hapticsAndKeepAwake() throws InterruptedException {
        MainActivity a = Start.launch();
        // Haptic kinds 5 and 6 both perform CONFIRM on the view.
        Device.haptic(5);
        idle();
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(a.view).lastHapticFeedbackPerformed());
        Device.haptic(6);
        idle();
        assertEquals(HapticFeedbackConstants.CONFIRM, shadowOf(a.view).lastHapticFeedbackPerformed());
        // keepAwake sets and then clears FLAG_KEEP_SCREEN_ON on the window.
        Device.keepAwake(true);
        idle();
        int on = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(on, a.getWindow().getAttributes().flags & on);
        Device.keepAwake(false);
        idle();
        assertEquals(0, a.getWindow().getAttributes().flags & on);
    }

    @Test
    public void warmUpRunsOnceAtTheStart() throws Exception {
        // Both are kept for the process; cleared, the start warms up again.
        set(WarmUp.class, "started", false);
        set(Streams.class, "h264Known", null);
        // Robolectric offers no hardware H.264 decoder, so the repeated warm-up logs that line.
        Start.launch();
        seen(0, "streams: no hardware H.264 decoder");
    }

    static void set(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        // setAccessible reaches private fields; the null target works because each field set here
        // is static.
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void logGoesToLogcat() throws InterruptedException {
        // MBUI_LOG_FILE and MBUI_IME_LOG are read from the process environment, which a test
        // cannot set: without them the log is logcat's alone.
        Start.launch();
        // Host.log lines reach the log StartTest reads; logFile stays null and imeLog false.
        Host.log("hello from the engine");
        assertTrue(StartTest.log().contains("hello from the engine"));
        assertEquals(null, Host.logFile);
        assertFalse(Host.imeLog());
    }
}
