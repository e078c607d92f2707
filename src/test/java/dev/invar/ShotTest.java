package dev.invar;

import static dev.invar.StartTest.log;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A screenshot run builds its frames on the GL thread and takes the shot at its time. */
@RunWith(RobolectricTestRunner.class)
public class ShotTest {

    @Test
    public void shotAtLaunchIsTaken() throws Exception {
        // The first view of a process decides the mode; this test plays a fresh process.
        Field decided = MBView.class.getDeclaredField("decided");
        decided.setAccessible(true);
        boolean was = decided.getBoolean(null);
        decided.setBoolean(null, false);
        Host.shotAt = 50;
        try {
            Start.launch();
            assertTrue(MBView.ONE);
            // Frames at 0, 16.7 and 33.3 ms, then the shot at 50 ms, said two frames later.
            assertTrue(log().toString(), log().contains("SHOT 4 50.0"));
        } finally {
            Host.shotAt = -1;
            MBView.ONE = false;
            decided.setBoolean(null, was);
        }
    }
}
