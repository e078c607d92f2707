package dev.invar;

/**
 * Runs one of two tasks taking an int, a flag and three more ints, chosen by kind.
 */
public final class MBView$27 implements Runnable {
    public final int k;
    public final int a;
    public final boolean b;
    public final int c, d, e;

    public MBView$27(int a, boolean b, int c, int d, int e, int k) {
        this.k = k; this.a = a; this.b = b; this.c = c; this.d = d; this.e = e;
    }

    @Override public final void run() {
        // Nothing constructs this task, and it runs nothing.
    }
}
