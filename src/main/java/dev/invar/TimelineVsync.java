package dev.invar;

import android.view.Choreographer;

/**
 * Forwards a vsync, with the view and a captured continuity generation, to the view's timelines.
 */
public final class TimelineVsync implements Choreographer.VsyncCallback {
    public final MBView view;
    public final long gen;

    /**
     * The generation is fixed at construction and passed unchanged with the FrameData that
     * arrives later.
     */
    public TimelineVsync(MBView view, long gen) {
        this.view = view;
        this.gen = gen;
    }

    @Override public final void onVsync(Choreographer.FrameData data) {
        MBView.Timelines.vsync(view, gen, data);
    }
}
