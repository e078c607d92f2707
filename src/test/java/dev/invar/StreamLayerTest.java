/*
 * Drives stream layers (view kind 4) the way the engine does, through NativeViews calls on the
 * launched app, and checks the order of the lines they leave in the log that StartTest.log
 * gathers. The second half opens one stream in two views and reads StreamLayer's private static
 * map to see whose placement holds.
 */
package dev.invar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Stream layers the engine opens, places and closes through NativeViews. */
@RunWith(RobolectricTestRunner.class)
public class StreamLayerTest {

    @Test
    public void streamLayerOpensPlacesAndCloses() throws InterruptedException {
        Start.launch();
        // "five" is refused with 0, while " 5 " gets an id above 0 that the log below names as
        // stream 5, so spaces around the number are accepted.
        assertEquals(0, NativeViews.open(4, "five"));
        int id = NativeViews.open(4, " 5 ");
        assertTrue(id > 0);
        double[] out = new double[10];
        // info answers 1 while the view is open and -1 once it is closed.
        assertEquals(1, NativeViews.info(id, out));
        NativeViews.place(id, 10, 20, 160, 90, 0, 0, 320, 470, 0, 0, 0, 0, true);
        FramePacingTest.run(0);
        NativeViews.close(id);
        assertEquals(-1, NativeViews.info(id, out));
        List<String> log = StartTest.log();
        // The two lines right after "under id 1" must be the view's open line and then "outside 2
        // id 1", in that order; subList(at + 1, at + 3) takes exactly those two.
        int at = log.indexOf("engine: under " + id + " 1");
        assertTrue(log.toString(), at >= 0);
        assertEquals(List.of("view " + id + ": open stream 5's layer", "engine: outside 2 " + id + " 1"),
                log.subList(at + 1, at + 3));
        assertTrue(log.toString(), log.containsAll(List.of("engine: under " + id + " 0", "view " + id + ": closed")));

        // Stream 6 reopened in a second view is placed by that view; the first one's hiding is not taken.
        int first = NativeViews.open(4, "6");
        int second = NativeViews.open(4, "6");
        NativeViews.place(second, 10, 20, 160, 90, 0, 0, 320, 470, 0, 0, 0, 0, true);
        NativeViews.place(first, 0, 0, 50, 50, 0, 0, 320, 470, 0, 0, 0, 0, false);
        // The map is keyed by stream number, so both views share entry 6; it stays shown although
        // the first view placed itself hidden after the second.
        Map<Integer, StreamLayer.Layer> layers = ReflectionHelpers.getStaticField(StreamLayer.class, "layers");
        assertTrue(layers.get(6).shown);
        NativeViews.close(first);
        NativeViews.close(second);
    }
}
