package dev.invar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Frame demand, vsync pacing, timed wakes and the display-rate vote. */
@RunWith(RobolectricTestRunner.class)
public class FramePacingTest {

    /** Runs the main looper (vsyncs included) for ms, then lets the logic thread finish its builds. */
    static void run(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        CountDownLatch built = new CountDownLatch(1);
        MBView.onApp(built::countDown);
        assertTrue(built.await(60, TimeUnit.SECONDS));
    }

    /** Plays one GL draw; true when it drew a newly built frame, false when it only redrew the last. */
    static boolean drawsNewFrame(MBView view) throws InterruptedException {
        long redraws = StartTest.log().stream().filter("engine: redraw"::equals).count();
        Thread gl = new Thread(() -> view.onDrawFrame(null), "GLThread stand-in");
        gl.start();
        gl.join();
        return StartTest.log().stream().filter("engine: redraw"::equals).count() == redraws;
    }

    /** Drains frames still owed from the start. */
    static void settle(MBView view) throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            run(50);
            if (!drawsNewFrame(view) && !drawsNewFrame(view)) return;
        }
    }

    @Test
    public void demandBuildsOneFrameOnTheNextVsync() throws InterruptedException {
        MBView view = Start.launch().view;
        settle(view);
        // Posts coalesce into one call on the logic thread while the first is still queued there.
        long posted = StartTest.log().stream().filter("engine: posted"::equals).count();
        CountDownLatch busy = new CountDownLatch(1);
        MBView.onApp(() -> {
            try { busy.await(60, TimeUnit.SECONDS); } catch (InterruptedException e) { }
        });
        Host.posted();
        Host.posted();
        busy.countDown();
        run(0);
        assertEquals(posted + 1, StartTest.log().stream().filter("engine: posted"::equals).count());
        // A request waits for the vsync; the frame built on it is drawn once.
        Host.requestFrame();
        assertFalse(drawsNewFrame(view));
        run(20);
        assertTrue(drawsNewFrame(view));
        assertFalse(drawsNewFrame(view));
    }

    @Test
    public void wakeBuildsAFrameWhenDue() throws InterruptedException {
        MBView view = Start.launch().view;
        settle(view);
        assertEquals(60, Host.displayHz(), 0.01);
        Host.wakeAfter(150);
        run(40);
        assertFalse(drawsNewFrame(view));
        run(300);
        assertTrue(drawsNewFrame(view));
        assertFalse(drawsNewFrame(view));
        // Paced frames are only asked for during a build.
        assertFalse(Host.framesPaced(40));
    }

    /** A platform that records the rates asked of it and runs its still-checks when told. */
    static final class Platform implements FramePacer.Platform {
        final List<Float> rates = new ArrayList<>();
        final List<Runnable> atVsync = new ArrayList<>();
        int renders;
        @Override public void requestRender() { renders++; }
        @Override public boolean setRate(float hz) { rates.add(hz); return true; }
        @Override public void postMain(Runnable r) { r.run(); }
        @Override public void postVsync() { }
        @Override public void atNextVsyncOnDrawing(Runnable r) { atVsync.add(r); }
        @Override public boolean onMain() { return true; }
        @Override public long nanoTime() { return System.nanoTime(); }
        @Override public boolean typing() { return false; }
    }

    @Test
    public void rateVoteGoesPacedThenTopThenDefault() {
        Platform platform = new Platform();
        FramePacer pacer = new FramePacer(platform);
        pacer.topRate = 120;
        // A still app that asks for 40 Hz gets it.
        assertTrue(pacer.applyRate(false, false, false, 40f, false));
        // A touch lifts it to the top rate.
        pacer.touching = true;
        assertFalse(pacer.applyRate(false, false, false, 40f, false));
        pacer.touching = false;
        // Demand keeps the top rate; once it is taken, about a second of still vsyncs ends the vote.
        pacer.wantFrame();
        pacer.applyRate(false, false, false, 0f, false);
        pacer.vsyncCame(System.nanoTime(), 0, 1);
        assertEquals(1, platform.renders);
        assertTrue(pacer.takeRender().app);
        for (int i = 0; i < 200 && !platform.atVsync.isEmpty(); i++) platform.atVsync.remove(0).run();
        assertEquals(List.of(40f, 120f, 0f), platform.rates);
    }
}
