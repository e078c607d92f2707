/*
 * Tests GrabState's generations: begin starts a grab and returns its generation, and commit lands
 * bytes only for the newest one still open. Cancel ends a waiting grab but leaves a ready or
 * failed one, takeStill hands ready bytes out once and an empty array after, and close makes every
 * later commit return STILL_NONE.
 */
package dev.invar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Still grabs: only the newest grab lands, and its bytes are handed out once. */
public class GrabStateTest {

    @Test
    public void onlyTheNewestGrabLands() {
        GrabState g = new GrabState();
        byte[] png = {1, 2, 3};
        int first = g.begin();
        assertEquals(GrabState.STILL_WAITING, g.state());
        // Cancelling a waiting grab drops it, so its late commit lands nothing.
        g.cancel();
        assertEquals(GrabState.STILL_NONE, g.state());
        assertEquals(GrabState.STILL_NONE, g.commit(first, png));
        int second = g.begin();
        int third = g.begin();
        // After two begins only the third generation is current, so the second's commit is refused
        // and the third's returns 1.
        assertEquals(GrabState.STILL_NONE, g.commit(second, png));
        assertEquals(1, g.commit(third, png));
        assertEquals(GrabState.STILL_READY, g.state());
        // A cancel leaves a ready still alone; it is taken once.
        g.cancel();
        assertArrayEquals(png, g.takeStill());
        assertEquals(GrabState.STILL_NONE, g.state());
        assertArrayEquals(new byte[0], g.takeStill());
    }

    @Test
    public void failedAndClosedGrabs() {
        GrabState g = new GrabState();
        int gen = g.begin();
        // Null bytes mark the grab failed; that state survives cancel and a take, which returns an
        // empty array.
        assertEquals(GrabState.STILL_FAILED, g.commit(gen, null));
        g.cancel();
        assertEquals(GrabState.STILL_FAILED, g.state());
        assertArrayEquals(new byte[0], g.takeStill());
        assertEquals(GrabState.STILL_FAILED, g.state());
        gen = g.begin();
        // After close, neither the open generation nor a new begin can commit.
        g.close();
        assertFalse(g.isCurrent(gen));
        assertEquals(GrabState.STILL_NONE, g.commit(gen, new byte[] {1}));
        assertEquals(GrabState.STILL_NONE, g.commit(g.begin(), new byte[] {1}));
    }
}
