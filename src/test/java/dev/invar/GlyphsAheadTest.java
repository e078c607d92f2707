package dev.invar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The draw-ahead queue's fences: nothing drawn for an older tuple lands, and the work is bounded. */
public class GlyphsAheadTest {

    static final class S extends GlyphsAhead.Slot<String> {}

    final List<String> released = new ArrayList<>();
    final GlyphsAhead<S, String> q = new GlyphsAhead<>(released::add, 2);
    final List<S> slots = List.of(new S(), new S(), new S());

    GlyphsAhead.Claim<S> claim() {
        synchronized (q.lock) { return q.claimNext(); }
    }

    @Test
    public void aDrawForAnOlderTupleNeverLands() {
        assertTrue(q.ahead(slots, new int[] {1 << 26}, 1, 1f, 0, 0));
        GlyphsAhead.Claim<S> old = claim();
        assertEquals(2, old.bit);
        // Asked again at a new scale while drawing: the new ask waits for the old draw to end.
        assertFalse(q.ahead(slots, new int[] {1 << 26}, 1, 2f, 0, 0));
        assertNull(claim());
        assertTrue(q.finish(old, "at 1"));
        assertEquals(List.of("at 1"), released);
        GlyphsAhead.Claim<S> now = claim();
        assertEquals(2f, now.scale, 0);
        q.finish(now, "at 2");
        assertNull(q.takeDrawn(slots.get(0), 1, 1f, 0, 0));
        assertEquals(List.of("at 1", "at 2"), released);

        // A lane taken for paint while it is drawn is fenced, and so is one forgotten.
        assertTrue(q.ahead(slots, new int[] {2}, 1, 1f, 0, 0));
        GlyphsAhead.Claim<S> fenced = claim();
        assertNull(q.takeDrawn(slots.get(2), 0, 1f, 0, 0));
        q.finish(fenced, "fenced");
        assertTrue(q.ahead(slots, new int[] {2 | 3 << 26}, 1, 1f, 0, 0));
        GlyphsAhead.Claim<S> forgotten = claim();
        q.forget(slots);
        q.finish(forgotten, "forgotten");
        assertEquals(List.of("at 1", "at 2", "fenced", "forgotten"), released);
        assertEquals(0, q.aheadCount);
    }

    @Test
    public void aSecondMissAsksTheOtherSubsAndOldestDrawnIsEvicted() {
        q.ahead(slots, new int[] {0}, 1, 1f, 0, 0);
        q.finish(claim(), "0/0");
        q.ahead(slots, new int[] {1 << 26}, 1, 1f, 0, 0);
        // Sub 1 first, then subs 2 and 3 behind it.
        int bits = 0;
        for (GlyphsAhead.Claim<S> c; (c = claim()) != null; bits |= c.bit) q.finish(c, "0/" + c.bit);
        assertEquals(0b1110, bits);
        assertEquals("0/2", q.takeDrawn(slots.get(0), 1, 1f, 0, 0));

        q.ahead(slots, new int[] {1}, 1, 1f, 0, 0);
        q.finish(claim(), "1/0");
        // The bound is two slots: a third ask evicts the oldest drawn one.
        q.ahead(slots, new int[] {2}, 1, 1f, 0, 0);
        assertEquals(2, q.aheadCount);
        assertTrue(released.containsAll(List.of("0/0", "0/4", "0/8")));
        assertNull(q.takeDrawn(slots.get(0), 0, 1f, 0, 0));
        assertEquals("1/0", q.takeDrawn(slots.get(1), 0, 1f, 0, 0));
    }
}
