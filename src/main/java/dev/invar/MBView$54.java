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
            case 0 -> MBView.$r8$lambda$hKJvha90CzAGPfIwqgPnSf_qvjY(s, t);
            case 1 -> NativeViews.Picture.$r8$lambda$7Ma_BNCIFqjypB2ZnWfHlTcAMuM(s, t);
            case 2 -> NativeViews.Picture.$r8$lambda$7hEAiqvZYFXJ3PvAQtHWjos60bk(s, t);
            default -> MBView.$r8$lambda$9GjXdI_APsuJ7MGDgR9gQ0zKess(s, t);
        }
    }
}
