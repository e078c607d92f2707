package dev.invar;

/**
 * Runs a key-down task taking an int, a flag and three more ints.
 */
public final class MBView$27 implements Runnable {
    public final int k;
    public final int a;
    public final boolean b;
    public final int c, d, e;

    /**
     * The kind is the last argument; kind 0 sends a shortcut, every other kind a mapped key.
     */
    public MBView$27(int a, boolean b, int c, int d, int e, int k) {
        this.k = k; this.a = a; this.b = b; this.c = c; this.d = d; this.e = e;
    }

    @Override public final void run() {
        // Kind 0 (a shortcut) and every other kind (a mapped key) share one body.
        MBView.keyDown(a, b, c, d, e);
    }
}
