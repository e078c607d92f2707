/*
 * Gives the frame pacer its clock, main-thread check, posting, render requests, display-rate
 * changes and vsync requests, each forwarded to the wrapped view, Host.main or the platform.
 * Status hooks read view fields at call time, so their answers follow the view's current state.
 */
package dev.invar;

import android.os.Looper;
import android.view.Choreographer;

/**
 * {@link FramePacer}'s platform hooks, backed by a view.
 */
class PacerFrameSource implements FramePacer.Platform {
    final MBView view;

    public static void postAtNextFrameOn(PacerFrameSource source, Runnable r) {
        source.postAtNextFrame(r);
    }

    public PacerFrameSource(MBView view) { this.view = view; }

    @Override public long nanoTime() { return System.nanoTime(); }
    @Override public boolean onMain() { return Looper.myLooper() == Looper.getMainLooper(); }
    @Override public void postMain(Runnable r) { Host.main.post(r); }
    @Override public void requestRender() { view.makeFrame(); }

    @Override public boolean typing() { return MBView.typing(); }

    @Override public boolean pictureActive() {
        // Zero means no redraw has been recorded yet; a redraw 100 ms ago gives 100000000 <
        // 150000000, so the result is true.
        long last = view.lastPictureRedrawNs;
        // Active within 150 ms of the last picture redraw.
        return last != 0L && System.nanoTime() - last < 150000000L;
    }

    @Override public boolean setRate(float hz) { return view.surfaceRate(hz); }

    @Override public void atNextVsyncOnDrawing(Runnable r) {
        Host.main.post(new PairTask(7, this, r));
    }

    @Override public void postVsync(long hintNs) {
        view.postVsync(hintNs);
    }

    @Override public void postVsync() {
        postVsync(0L);
    }

    @Override public boolean glSettling() {
        if (!view.glSettling) return false;
        // With native adaptive settling off, a leftover flag is cleared, so later calls return
        // false at the first check.
        if (!Native.adaptiveSettling()) {
            MBView.resetGlSettling(view);
            return false;
        }
        return true;
    }

    // Hands r to the app thread on the next frame.
    private void postAtNextFrame(Runnable r) {
        // Choreographer.getInstance() needs a thread with a Looper.
        Choreographer.getInstance().postFrameCallback(t -> view.postToApp(r));
    }
}
