package dev.invar;

import androidx.media3.exoplayer.ExoPlayer;

/**
 * Runs a task that takes a target object and a flag, chosen by kind: a view task, or the
 * player's skip-silence update.
 */
public final class SkipSilenceTask implements Runnable {
    public final int k;
    public final Object o;
    public final boolean b;

    /**
     * Any kind but 0 needs o to be an ExoPlayer, or the cast in run() throws
     * ClassCastException.
     */
    public SkipSilenceTask(Object o, boolean b, int k) { this.k = k; this.o = o; this.b = b; }

    @Override public final void run() {
        switch (k) {
            // Kind 0 runs nothing.
            case 0 -> { }
            // The player stores the flag and sends EVENT_SKIP_SILENCE_ENABLED_CHANGED only on a
            // real change, so passing the current value again notifies no one.
            default -> ((ExoPlayer) o).setSkipSilenceEnabled(b);
        }
    }
}
