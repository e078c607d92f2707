/*
 * Hands frames, loose glyphs, redraw requests, retire callbacks and queued tasks from a producing
 * side to a consuming side under one monitor. Producers call handOver, glyphsOnly, redrawAsked,
 * retire and task. The consumer calls take or takeForSync, takeGlyphs and runTasks, and awaitFresh
 * blocks until something new arrives. Until contextTold reports the generation returned by the
 * latest contextMade, offered frames and glyphs are reported through Frames.dropped and redraw
 * requests are refused. Frames and tasks draw numbers from one counter, so tasks can be run up to
 * the pending frame.
 */
package dev.invar;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

final class FrameMail<G> {

    /**
     * Callbacks into the owner; every call to them from this class is made while holding this
     * object's monitor, except failed when reached through run.
     */
    public interface Frames<G> {
        public boolean take(boolean withGlyphs);

        public void dropPending();

        public void dropped(List<G> v);

        public void merged(int from, int to);

        public int built();

        public String frameName();

        public boolean publish();

        public void failed(RuntimeException e);
    }

    public FrameMail(Frames<G> frames) {
        this.f = frames;
    }

    private final Frames<G> f;
    private final ArrayDeque<Task> tasks = new ArrayDeque<>();
    /**
     * appGen is the generation last confirmed through contextTold and contextGen is raised by
     * contextMade; handOver, glyphsOnly and redrawAsked accept input only while the two are equal.
     */
    private long appGen;
    private long contextGen;
    private long seq;
    /**
     * Number of the frame waiting to be taken, or -1 when the slot is empty; every emptiness test
     * here checks for a negative value.
     */
    private long pendingSeq = -1;
    private long pendingShows;
    private ArrayList<G> pendingGlyphs = new ArrayList<>();
    private String pendingRef;
    private boolean redrawOwed;
    private long redrawShows;
    private String redrawRef;
    private int pendingLat = -1;
    private int redrawLat = -1;
    private boolean pendingPaced;
    private boolean redrawPaced;
    /**
     * Counts accepted hand-overs and redraw requests; awaitFresh watches it for a change.
     */
    private long made;
    /**
     * Counts pending frames replaced by a newer handOver before they were taken; takeDropped reads
     * and clears it.
     */
    private int dropped;
    /**
     * Retire callbacks move from retiring to pendingRetire on each accepted handOver, then leave
     * with the frame when take gets it, or move to owedRetire after takeForSync, which the next
     * take hands out in any case.
     */
    private ArrayList<Runnable> retiring = new ArrayList<>();
    private ArrayList<Runnable> pendingRetire = new ArrayList<>();
    private ArrayList<Runnable> owedRetire = new ArrayList<>();

    /**
     * A RuntimeException goes to Frames.failed instead of propagating, so one failing callback
     * does not stop the loops in runTasks or runAll.
     */
    private void run(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            f.failed(e);
        }
    }

    public synchronized void awaitFresh(int timeoutMs) {
        if (timeoutMs <= 0 || pendingSeq >= 0 || redrawOwed) {
            return;
        }
        // With timeoutMs 5 the deadline is now plus 5,000,000 ns; a wakeup from glyphsOnly changes
        // neither pendingSeq nor made, so the loop recomputes the time left and waits again.
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        long myGen = made;
        long left = timeoutMs;
        while (pendingSeq < 0 && made == myGen && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                return;
            }
            left = (deadline - System.nanoTime()) / 1_000_000L;
        }
    }

    public synchronized long contextMade() {
        if (pendingSeq >= 0) {
            f.dropPending();
            f.dropped(pendingGlyphs);
            pendingGlyphs = new ArrayList<>();
            pendingSeq = -1;
            pendingRef = null;
        } else if (!pendingGlyphs.isEmpty()) {
            f.dropped(pendingGlyphs);
            pendingGlyphs = new ArrayList<>();
        }
        pendingPaced = false;
        redrawOwed = false;
        redrawPaced = false;
        return ++contextGen;
    }

    public synchronized void contextTold(long gen) {
        appGen = gen;
        notifyAll();
    }

    public boolean glyphsOnly(List<G> glyphs) {
        synchronized (this) {
            if (appGen == contextGen) {
                pendingGlyphs.addAll(glyphs);
                glyphs.clear();
                notifyAll();
                return true;
            }
            // A copy goes to dropped because the caller's list is cleared right after.
            f.dropped(new ArrayList<>(glyphs));
            glyphs.clear();
        }
        return false;
    }

    public synchronized boolean handOver(long shows, List<G> glyphs, boolean pictureEnded) {
        if (appGen != contextGen) {
            if (f.publish()) f.dropPending();
            f.dropped(new ArrayList<>(glyphs));
            glyphs.clear();
            return false;
        }
        made++;
        notifyAll();
        // When publish refuses, made has still counted the attempt, but the glyphs stay in the
        // caller's list.
        if (!f.publish()) return false;
        int lat = f.built();
        if (pendingSeq >= 0) dropped++;
        // The replaced frame's latency is merged into the new one; if the new value is negative
        // the old one is kept. Example: old 3, new 7 calls merged(3, 7) and stores 7.
        int old = pendingLat;
        if (old >= 0) {
            if (lat >= 0) f.merged(old, lat);
            else lat = old;
        }
        pendingSeq = ++seq;
        pendingShows = shows;
        pendingLat = lat;
        pendingPaced = pictureEnded;
        // Glyphs are appended, so those of an overwritten frame travel with the newer one.
        pendingGlyphs.addAll(glyphs);
        glyphs.clear();
        String r = f.frameName();
        // A null name keeps the earlier pending name.
        if (r != null) pendingRef = r;
        pendingRetire.addAll(retiring);
        retiring.clear();
        return true;
    }

    public synchronized long made() {
        return made;
    }

    public synchronized boolean pending() {
        return pendingSeq >= 0;
    }

    /**
     * Long.MAX_VALUE when nothing is pending makes runTasks(pendingSeqNow()) run every queued
     * task.
     */
    public synchronized long pendingSeqNow() {
        return pendingSeq < 0 ? Long.MAX_VALUE : pendingSeq;
    }

    public boolean redrawAsked(long shows, boolean pictureEnded) {
        synchronized (this) {
            if (appGen != contextGen) return false;
            int lat = f.built();
            redrawOwed = true;
            redrawShows = shows;
            redrawPaced = pictureEnded;
            int old = redrawLat;
            if (old >= 0) f.merged(old, lat);
            redrawLat = lat;
            made++;
            notifyAll();
            return true;
        }
    }

    public synchronized boolean redrawOwed() {
        return redrawOwed;
    }

    public synchronized void retire(Runnable r) {
        retiring.add(r);
    }

    public void runAll(List<Runnable> local) {
        for (Runnable t : local) run(t);
    }

    /**
     * Runs queued tasks numbered below before, in queue order. Example: task 4, handOver 5, task
     * 6; runTasks(5) runs only task 4. Each task runs outside the lock, so it may call back into
     * this object.
     */
    public void runTasks(long before) {
        for (;;) {
            Task t;
            synchronized (this) {
                t = tasks.peek();
                if (t == null || t.seq >= before) return;
                tasks.poll();
            }
            run(t.r);
        }
    }

    public synchronized Taken<G> take() {
        Taken<G> taken = new Taken<>();
        boolean took = false;
        // Frames.take(true) may refuse; then the frame stays pending and only an owed redraw can
        // be reported.
        if (pendingSeq >= 0 && f.take(true)) took = true;
        taken.took = took;
        if (took) {
            taken.seq = pendingSeq;
            pendingSeq = -1;
            taken.glyphs = pendingGlyphs;
            pendingGlyphs = new ArrayList<>();
            taken.shows = pendingShows;
            String frame = pendingRef;
            // A frame without its own name falls back to the name saved by takeForSync.
            taken.ref = frame != null ? frame : redrawRef;
            pendingRef = null;
            taken.lat = pendingLat;
            pendingLat = -1;
            taken.paced = pendingPaced;
            pendingPaced = false;
            redrawPaced = false;
        }
        boolean redraw = redrawOwed;
        taken.redraw = redraw;
        redrawOwed = false;
        // When nothing was taken but a redraw is owed, the result carries the redraw's values;
        // otherwise any redraw latency is merged into the taken one.
        if (!took && redraw) {
            taken.shows = redrawShows;
            taken.ref = redrawRef;
            taken.lat = redrawLat;
            taken.paced = redrawPaced;
            redrawPaced = false;
        } else {
            if (!took) taken.paced = false;
            redrawPaced = false;
            int old = redrawLat;
            if (old >= 0) f.merged(old, taken.lat);
        }
        redrawRef = null;
        redrawLat = -1;
        // Callbacks owed since takeForSync go out with every take; those of the pending frame only
        // when it was taken.
        taken.retire.addAll(owedRetire);
        owedRetire.clear();
        if (taken.took) {
            taken.retire.addAll(pendingRetire);
            pendingRetire.clear();
        }
        return taken;
    }

    public synchronized int takeDropped() {
        int n = dropped;
        dropped = 0;
        return n;
    }

    /**
     * Takes the pending frame for synchronous handling and turns it into an owed redraw, so the
     * next take reports redraw with this frame's shows, pacing and name and hands out its retire
     * callbacks.
     */
    public synchronized Taken<G> takeForSync() {
        Taken<G> taken = new Taken<>();
        boolean took = false;
        if (pendingSeq >= 0 && f.take(false)) took = true;
        taken.took = took;
        if (!took) return taken;
        taken.seq = pendingSeq;
        pendingSeq = -1;
        taken.glyphs = pendingGlyphs;
        pendingGlyphs = new ArrayList<>();
        taken.lat = pendingLat;
        pendingLat = -1;
        redrawOwed = true;
        redrawShows = pendingShows;
        redrawPaced = pendingPaced;
        pendingPaced = false;
        String frame = pendingRef;
        if (frame != null) redrawRef = frame;
        pendingRef = null;
        owedRetire.addAll(pendingRetire);
        pendingRetire.clear();
        return taken;
    }

    public synchronized ArrayList<G> takeGlyphs() {
        // While a frame is pending, the glyphs belong to it and are not handed out here.
        if (pendingSeq >= 0 || pendingGlyphs.isEmpty()) return new ArrayList<>();
        ArrayList<G> g = pendingGlyphs;
        pendingGlyphs = new ArrayList<>();
        return g;
    }

    /**
     * Tasks share the frame counter, which keeps their order against hand-overs.
     */
    public synchronized void task(Runnable r) {
        tasks.add(new Task(++seq, r));
    }

    public static final class Taken<G> {
        boolean took;
        long seq = -1;
        long shows;
        String ref;
        int lat = -1;
        boolean paced;
        boolean redraw;
        ArrayList<G> glyphs;
        final ArrayList<Runnable> retire = new ArrayList<>();
    }

    public static final class Task {
        public Task(long seq, Runnable r) {
            this.seq = seq;
            this.r = r;
        }

        final long seq;
        final Runnable r;
    }
}
