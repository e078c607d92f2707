package dev.invar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        HapticTask exit = null;
        for (long end = System.nanoTime() + 60_000_000_000L; exit == null && System.nanoTime() < end; ) {
            Thread.sleep(20);
            exit = HostTest.exitQueued();
        }
        assertEquals(0, exit.value);
        assertTrue(StartTest.log().toString(),
                StartTest.log().stream().anyMatch(l -> l.startsWith("LATENCY mode=anim refresh=60 events=0 ")));
    }
}
