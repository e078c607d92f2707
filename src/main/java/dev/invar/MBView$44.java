package dev.invar;

import android.view.Choreographer;

/**
 * Frame callback that runs one of several frame tasks, chosen by kind: two for a view, one
 * for a {@link Streams.Own}.
 */
public final class MBView$44 implements Choreographer.FrameCallback {
    public final int k;
    public final Object o;

    /**
     * Kinds 0 and 1 need o to be an MBView and any other kind a Streams.Own, or doFrame throws
     * ClassCastException.
     */
    public MBView$44(int k, Object o) { this.k = k; this.o = o; }

    @Override public final void doFrame(long t) {
        switch (k) {
            case 0 -> MBView.$r8$lambda$iopyTqPRKISAHmI0iWP8ZhGymR4((MBView) o, t);
            case 1 -> MBView.$r8$lambda$bXI829zxiMmwqwp_hhKDw_Oz3fc((MBView) o, t);
            default -> Streams.Own.$r8$lambda$j65Qti6vRE_Uurb7VuxxnFjn560((Streams.Own) o, t);
        }
    }
}
