package dev.invar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.window.WindowOnBackInvokedDispatcher;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start joins the view, the engine and the activity's hooks. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The app's log lines so far, Host.log's and the stand-ins'. */
    public static List<String> log() {
        return ShadowLog.getLogsForTag("mbui").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * Runs the main looper, 16 ms of its clock at a time, until ok holds; fails after a minute of
     * real time, which a loaded machine's threads need at most.
     */
    public static void until(BooleanSupplier ok) throws InterruptedException {
        for (long end = System.nanoTime() + 60_000_000_000L; !ok.getAsBoolean(); Thread.sleep(5)) {
            if (System.nanoTime() > end) throw new AssertionError("not seen in " + log());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    /** Waits for the line in the app's log. */
    public static void logged(String line) throws InterruptedException {
        until(() -> log().contains(line));
    }

    /** Waits for a log line from index from on that starts so, and gives it. */
    public static String seen(int from, String start) throws InterruptedException {
        String[] got = new String[1];
        until(() -> {
            List<String> log = log();
            got[0] = log.subList(Math.min(from, log.size()), log.size()).stream()
                    .filter(l -> l.startsWith(start)).findFirst().orElse(null);
            return got[0] != null;
        });
        return got[0];
    }

    /**
     * Puts back what a new process starts with, whichever test class launched the app before:
     * the engine not started, no app state told.
     */
    static void freshProcess() throws ReflectiveOperationException {
        Field started = MBView.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setBoolean(null, false);
        Field told = Host.class.getDeclaredField("toldAppState");
        told.setAccessible(true);
        told.setInt(null, -1);
    }

    @Test
    public void launchJoinsViewEngineAndHooks() throws Exception {
        freshProcess();
        MainActivity activity = Start.launch();
        assertSame(activity, Host.activity());
        assertSame(activity.view, Host.view);
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(root, activity.view.getParent());
        List<String> log = log();
        assertTrue(log.toString(), log.contains("engine: surfaceCreated"));
        assertTrue(log.toString(), log.contains("engine: start"));
        assertTrue(log.toString(), log.contains("engine: appState 3"));
        assertEquals(3, Host.appState());

        // The engine asks for back; the window's back callback then reaches it through the view.
        Host.backEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        WindowOnBackInvokedDispatcher back = activity.getWindow().getDecorView().getViewRootImpl()
                .getOnBackInvokedDispatcher();
        int mark = log().size();
        back.getTopCallback().onBackInvoked();
        seen(mark, "engine: back");
    }
}
