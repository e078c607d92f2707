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
        // t is the Choreographer frame time in nanoseconds; kinds 0 to 2 have their own tasks,
        // anything else runs the last.
        switch (k) {
            // The shot's and a picture's "drawn" lines wait two frames with the same bodies.
            case 0, 1 -> MBView.shotNext(s, t);
            default -> MBView.shotSaid(s, t);
        }
    }
}
