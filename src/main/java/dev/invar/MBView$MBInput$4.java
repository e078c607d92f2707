package dev.invar;

/**
 * Runs one of several input tasks taking four ints, chosen by kind.
 */
public final class MBView$MBInput$4 implements Runnable {
    public final int k;
    public final int a, b, c, d;

    public MBView$MBInput$4(int a, int b, int c, int d, int k) {
        this.k = k; this.a = a; this.b = b; this.c = c; this.d = d;
    }

    @Override public final void run() {
        // Nothing constructs this task, and it runs nothing.
    }
}
