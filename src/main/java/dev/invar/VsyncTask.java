package dev.invar;

import android.view.Choreographer;

/**
 * Frame callback that runs one of a view's two frame tasks, chosen by kind.
 */
public final class VsyncTask implements Choreographer.FrameCallback {
    public final int k;
    public final Object o;

    /**
     * o must be an MBView, or doFrame throws ClassCastException.
     */
    public VsyncTask(int k, Object o) { this.k = k; this.o = o; }

    @Override public final void doFrame(long t) {
        switch (k) {
            case 0 -> ((MBView) o).onSettleVsync(t);
            default -> ((MBView) o).onUploadVsync(t);
        }
    }
}
