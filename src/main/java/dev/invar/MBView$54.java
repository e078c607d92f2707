package dev.invar;

import android.view.Choreographer;

/**
 * Frame callback that runs one of several frame tasks taking a String, chosen by kind.
 */
public final class MBView$54 implements Choreographer.FrameCallback {
    public final int k;
    public final String s;

    public MBView$54(String s, int k) { this.k = k; this.s = s; }

    @Override public final void doFrame(long t) {
        // Nothing constructs this task, and it runs nothing.
    }
}
