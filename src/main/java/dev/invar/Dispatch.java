package dev.invar;

/**
 * Runs one of the text menu's item tasks taking two ints, chosen by kind.
 */
public final class Dispatch implements Runnable {
    public final int k;
    public final int a, b;

    /**
     * a is the view generation at click time; b is the own item's index for kind 1 and the
     * menu's field epoch for kinds 2 to 4.
     */
    public Dispatch(int a, int b, int k) { this.k = k; this.a = a; this.b = b; }

    @Override public final void run() {
        switch (k) {
            case 1 -> ViewHandlers.ownItemNoField(a, b);
            case 2 -> ViewHandlers.selectAllClicked(a, b);
            case 3 -> ViewHandlers.copyClicked(a, b);
            case 4 -> ViewHandlers.cutClicked(a, b);
        }
    }
}
