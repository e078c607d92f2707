package dev.invar;

/**
 * Runs one of the frame pacer's notifications, chosen by kind: surface reset or typing change.
 */
public final class PacerNoticeTask implements Runnable {
    public final int k;
    public final FramePacer p;

    public PacerNoticeTask(FramePacer p, int k) { this.k = k; this.p = p; }

    @Override public final void run() {
        // Kind 0 resets the surface; any other kind, negative included, reports a typing change.
        switch (k) {
            case 0 -> p.surfaceReset();
            default -> p.typingChanged();
        }
    }
}
