package dev.invar;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.ExoPlayerImpl$ComponentListener;
import androidx.media3.exoplayer.ExoPlayerImpl$ComponentListener$7;
import androidx.media3.exoplayer.audio.AudioRendererEventListener$EventDispatcher;

/**
 * Runs a task that takes a target object and a flag, chosen by kind: a view task, or the
 * player's skip-silence update.
 */
public final class MBView$14 implements Runnable {
    public final int k;
    public final Object o;
    public final boolean b;

    /**
     * Kind 0 needs o to be an MBView and any other kind an
     * AudioRendererEventListener$EventDispatcher, or the cast in run() throws ClassCastException.
     */
    public MBView$14(Object o, boolean b, int k) { this.k = k; this.o = o; this.b = b; }

    @Override public final void run() {
        switch (k) {
            case 0 -> MBView.$r8$lambda$wpM6jc_A16_yyaq7VJbzrmgVCfk((MBView) o, b);
            default -> {
                ExoPlayerImpl$ComponentListener listener = ((AudioRendererEventListener$EventDispatcher) o).listener;
                String deviceInfo = Util.DEVICE_DEBUG_INFO;
                ExoPlayerImpl player = listener.this$0;
                // The flag is stored and event 23 sent only on a real change, so passing the
                // current value again notifies no one.
                if (player.skipSilenceEnabled != b) {
                    player.skipSilenceEnabled = b;
                    player.listeners.sendEvent(23, new ExoPlayerImpl$ComponentListener$7(b));
                }
            }
        }
    }
}
