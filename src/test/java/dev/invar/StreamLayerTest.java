package dev.invar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stream layers the engine opens, places and closes through NativeViews. */
@RunWith(RobolectricTestRunner.class)
public class StreamLayerTest {

    @Test
    public void streamLayerOpensPlacesAndCloses() throws InterruptedException {
        Start.launch();
        assertEquals(0, NativeViews.open(4, "five"));
        int id = NativeViews.open(4, " 5 ");
        assertTrue(id > 0);
        double[] out = new double[10];
        assertEquals(1, NativeViews.info(id, out));
        NativeViews.place(id, 10, 20, 160, 90, 0, 0, 320, 470, 0, 0, 0, 0, true);
        FramePacingTest.run(0);
        NativeViews.close(id);
        assertEquals(-1, NativeViews.info(id, out));
        List<String> log = StartTest.log();
        int at = log.indexOf("engine: under " + id + " 1");
        assertTrue(log.toString(), at >= 0);
        assertEquals(List.of("view " + id + ": open stream 5's layer", "engine: outside 2 " + id + " 1"),
                log.subList(at + 1, at + 3));
        assertTrue(log.toString(), log.containsAll(List.of("engine: under " + id + " 0", "view " + id + ": closed")));
    }
}
