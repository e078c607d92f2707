package dev.invar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The latency run the engine starts through Host.drive(12, "mode x y"). */
@RunWith(RobolectricTestRunner.class)
public class LatencyTest {

    @Test
    public void animRunLogsItsLineThenAsksToExit() throws InterruptedException {
        Start.launch();
        assertEquals(0, Host.drive(12, "anim 10"));
        assertEquals(0, Host.drive(12, "walk 10 20"));
        assertEquals(1, Host.drive(12, "anim 10 20"));
        assertEquals(0, Host.drive(12, "anim 10 20"));
        // The main looper is left still, so the exit the run posts at its end never runs here.
        for (int i = 0; i < 300 && StartTest.log().stream().noneMatch(l -> l.startsWith("LATENCY")); i++) {
            Thread.sleep(100);
        }
        assertTrue(StartTest.log().toString(),
                StartTest.log().stream().anyMatch(l -> l.startsWith("LATENCY mode=anim refresh=60 events=0 ")));
        Thread.sleep(100);
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        // Host.exit's task would end the JVM: dropped.
        Host.main.removeCallbacksAndMessages(null);
    }
}
