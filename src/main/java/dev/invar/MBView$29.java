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

    public MBView$29(int a, int b, Serializable c, int k) { this.k = k; this.a = a; this.b = b; this.c = c; }

    @Override public final void run() {
        // Nothing constructs this task, and it runs nothing.
    }
}
