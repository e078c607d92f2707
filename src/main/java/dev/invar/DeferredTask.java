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
        MBView v = this.v;
        switch (k) {
            // The view's kinds follow the order in which MBView's source posts these tasks.
            case 0  -> v.finishSwap();
            case 1  -> Autofills.endLater(v);
            case 2, 4 -> v.liftRate();
            case 3  -> v.frameOnApp();
            case 5  -> v.glUploadsDue();
            case 6  -> v.settleOnMain();
            case 7  -> v.uploadOnMain();
            case 8, 9 -> v.imeMoved();
            case 10 -> v.unpostSettle();
            case 11 -> v.unpostUpload();
            case 12 -> v.closeHints();
            case 13 -> v.wakeHints();
            case 14 -> v.saySurfaceRate();
            // Every kind not listed lands here, negative ones included, so a new kind needs its
            // own case above or it silently runs this task.
            default -> v.trimOnGl();
        }
    }
}
