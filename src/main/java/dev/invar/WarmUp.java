/*
 * Warms up graphics and text code once, in the background. start spawns a thread at most once; the
 * thread lowers its priority, initialises the default EGL display, runs ICU character breaking and
 * Paint text measurement, then calls Streams.h264Here.
 */
package dev.invar;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.icu.text.BreakIterator;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;

final class WarmUp {

    private static boolean started;

    public static void start() {
        // Only the first call starts the thread; later calls return at once.
        if (started) return;
        started = true;
        new Thread(WarmUp::warmUpAll, "mbui-warm-up").start();
    }

    private static void warmUpAll() {

        // Runs at background priority so the warm-up yields to foreground threads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        final EGLDisplay d = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        final int[] v = new int[2];
        // Initialises the default EGL display only when one exists; the version numbers written to
        // v[0] and v[1] are discarded.
        if (d != EGL14.EGL_NO_DISPLAY) EGL14.eglInitialize(d, v, 0, v, 1);
        warmUpTextEngine();
        Streams.h264Here();
    }

    private static void warmUpTextEngine() {
        // Any failure in the text warm-up is swallowed, but the EGL and Streams steps run outside
        // this guard.
        try {

            final BreakIterator bi = BreakIterator.getCharacterInstance();
            bi.setText("Aa\u4eca\u592901");
            bi.first();
            bi.next();

            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setTextSize(42f);
            final String sample = "Aa\u4eca\u592901";
            final char[] ch = sample.toCharArray();
            final float[] widths = new float[ch.length];
            final Rect bounds = new Rect();
            final int[] weights = {400, 500, 600};

            // Measures the same sample at weights 400, 500 and 600, and takes the bounds only
            // once, at 400.
            for (final int w : weights) {
                p.setTypeface(Typeface.create(Typeface.DEFAULT, w, false));
                p.getTextRunAdvances(ch, 0, ch.length, 0, ch.length, false, widths, 0);
                if (w == 400) p.getTextBounds(ch, 0, ch.length, bounds);
            }
        } catch (Throwable ignored) {
        }
    }
}
