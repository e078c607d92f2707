package dev.invar;

import android.view.Choreographer;

/**
 * Forwards a vsync, with the view and a captured time, to the view's timelines.
 */
public final class TimelineVsync implements Choreographer.VsyncCallback {
    public final MBView view;
    public final long time;

    /**
     * The time is fixed at construction and passed unchanged with the FrameData that arrives
     * later.
     */
    public TimelineVsync(MBView view, long time) {
        this.view = view;
        this.time = time;
    }

    @Override public final void onVsync(Choreographer.FrameData data) {
        MBView.Timelines.vsync(view, time, data);
    }
}
