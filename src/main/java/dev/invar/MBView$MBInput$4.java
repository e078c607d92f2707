package dev.invar;

/**
 * Runs one of several input tasks taking four ints, chosen by kind.
 */
public final class MBView$MBInput$4 implements Runnable {
    public final int k;
    public final int a, b, c, d;

    /**
     * The kind is the last argument; 0 runs the MBInput task, and every kind from 3 upward or
     * below 0 runs the last CatchInput task.
     */
    public MBView$MBInput$4(int a, int b, int c, int d, int k) {
        this.k = k; this.a = a; this.b = b; this.c = c; this.d = d;
    }

    @Override public final void run() {
        switch (k) {
            case 0 -> MBView.sendKey(a, b, c, d);
            case 1 -> MBView.sendDelete(a, b, c, d);
            case 2 -> MBView.sendKey(a, b, c, d);
            default -> MBView.sendSelection(a, b, c, d);
        }
    }
}
