package dev.invar;

import java.io.Serializable;

/**
 * Runs one of several tasks taking two ints and a value (a String, or an int[] for the last
 * kind), chosen by kind.
 */
public final class MBView$29 implements Runnable {
    public final int k;
    public final int a;
    public final int b;
    public final Serializable c;

    /**
     * c must be a String for kinds 0 to 5 and an int[] for any other kind, or run() throws
     * ClassCastException.
     */
    public MBView$29(int a, int b, Serializable c, int k) { this.k = k; this.a = a; this.b = b; this.c = c; }

    @Override public final void run() {
        // The bodies of these kinds stand nowhere in the source, and nothing constructs this task.
    }
}
