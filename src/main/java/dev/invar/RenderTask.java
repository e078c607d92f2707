package dev.invar;

/**
 * Runs one of the tasks taking three ints that are handed to the app side of the view, chosen
 * by kind.
 */
public final class RenderTask implements Runnable {
    public final int k;
    public final int a, b, c;

    /**
     * Kind 1 is a text-menu own item (view generation, field epoch, item index); kind 3 is an
     * outside call from Native.tell (kind, id, detail).
     */
    public RenderTask(int a, int b, int c, int k) { this.k = k; this.a = a; this.b = b; this.c = c; }

    @Override public final void run() {
        switch (k) {
            case 1 -> ViewHandlers.ownItemClicked(a, b, c);
            case 3 -> Native.deliverOutside(a, b, c);
        }
    }
}
