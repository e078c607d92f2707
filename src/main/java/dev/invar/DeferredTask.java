package dev.invar;

/**
 * Runs one of the view's tasks, chosen by kind.
 */
public final class DeferredTask implements Runnable {
    /**
     * Picks the task that run() calls; set once at construction and never changed.
     */
    public final int k;
    public final MBView v;

    public DeferredTask(MBView v, int k) { this.k = k; this.v = v; }

    @Override public final void run() {
        switch (k) {
            case 1  -> Autofills.endLater(v);
            // Nothing constructs this task; any other kind runs nothing.
        }
    }
}
