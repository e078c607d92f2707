package dev.invar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Frame hand-over between the logic and GL threads. */
public class FrameMailTest {

    /** What the mail told its frames side, one line a call. */
    final List<String> told = new ArrayList<>();
    int built;

    final FrameMail<String> mail = new FrameMail<>(new FrameMail.Frames<String>() {
        @Override public boolean take(boolean withGlyphs) { return true; }
        @Override public void dropPending() { told.add("dropPending"); }
        @Override public void dropped(List<String> v) { told.add("dropped " + v); }
        @Override public void merged(int from, int to) { told.add("merged " + from + " " + to); }
        @Override public int built() { return built++; }
        @Override public String frameName() { return null; }
        @Override public boolean publish() { return true; }
        @Override public void failed(RuntimeException e) { told.add("failed " + e.getMessage()); }
    });

    @Test
    public void latestFrameTakesItsTasksGlyphsAndRetires() {
        // Before the logic thread is told of the GL context, frames are refused and dropped.
        long context = mail.contextMade();
        assertFalse(mail.handOver(1, new ArrayList<>(List.of("g0")), false));
        mail.contextTold(context);
        assertEquals(List.of("dropPending", "dropped [g0]"), told);
        told.clear();

        List<String> ran = new ArrayList<>();
        mail.task(() -> ran.add("before"));
        mail.retire(() -> ran.add("retired"));
        assertTrue(mail.handOver(10, new ArrayList<>(List.of("g1")), false));
        mail.task(() -> { throw new IllegalStateException("after"); });
        // A newer frame replaces the unread one: one drop, its latency and glyphs ride along.
        assertTrue(mail.handOver(20, new ArrayList<>(List.of("g2")), true));
        assertEquals(List.of("merged 0 1"), told);

        FrameMail.Taken<String> t = mail.take();
        assertTrue(t.took);
        assertEquals(20, t.shows);
        assertEquals(List.of("g1", "g2"), t.glyphs);
        assertTrue(t.paced);
        assertEquals(1, t.lat);
        assertEquals(1, mail.takeDropped());
        mail.runTasks(t.seq);
        assertEquals(List.of("before"), ran);
        mail.runAll(t.retire);
        mail.runTasks(mail.pendingSeqNow());
        assertEquals(List.of("before", "retired"), ran);
        assertEquals("failed after", told.get(told.size() - 1));
        assertFalse(mail.take().took);
    }
}
