/*
 * Static forwarders for platform calls: font metrics over a fixed one-character string,
 * type-checked parcelable extras from intents, waiting on a sync fence, SurfaceControl transaction
 * and builder settings, and back-callback registration. Most methods take the object they act on
 * first and hand back what the framework call returns; the class keeps no state.
 */
package dev.invar;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.HardwareBuffer;
import android.hardware.SyncFence;
import android.net.Uri;
import android.view.SurfaceControl;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

public abstract class PlatformBridge {

    /**
     * Fills outMetrics from the first character of the fixed string, measured in its own
     * one-character context, left to right, so the result never depends on caller text.
     */
    public static void measureFontMetrics(Paint paint, Paint.FontMetricsInt outMetrics) {
        paint.getFontMetricsInt("\u56fd", 0, 1, 0, 1, false, outMetrics);
    }

    public static Object getIntentExtra(Intent intent) {
        // Type-checked overload; yields null when no such extra is present.
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    public static void awaitFence(SyncFence fence) {
        // Blocks the calling thread until the fence signals.
        fence.awaitForever();
    }

    public static void addCommitListener(SurfaceControl.Transaction transaction,
                                         ScheduledExecutorService executor,
                                         SurfaceControl.TransactionCommittedListener listener) {
        transaction.addTransactionCommittedListener(executor, listener);
    }

    public static void setDataSpace(SurfaceControl.Transaction transaction, SurfaceControl surface, int wireValue) {
        // wireValue is handed on unchanged as the data space constant.
        transaction.setDataSpace(surface, wireValue);
    }

    public static void setBuffer(SurfaceControl.Transaction transaction, SurfaceControl surface,
                                 HardwareBuffer buffer, Consumer<SyncFence> release) {
        // A null acquire fence means the buffer is shown without waiting; release receives the
        // fence to wait on before reusing the buffer.
        transaction.setBuffer(surface, buffer, null, release);
    }

    public static SurfaceControl.Builder setHidden(SurfaceControl.Builder builder) {
        // Returns the same builder for chaining; surfaces it builds start hidden.
        return builder.setHidden(true);
    }

    public static void setPosition(SurfaceControl.Transaction transaction, SurfaceControl surface, float x, float y) {
        transaction.setPosition(surface, x, y);
    }

    public static void setScale(SurfaceControl.Transaction transaction, SurfaceControl surface, float sx, float sy) {
        transaction.setScale(surface, sx, sy);
    }

    public static void setCrop(SurfaceControl.Transaction transaction, SurfaceControl surface, Rect crop) {
        transaction.setCrop(surface, crop);
    }

    public static OnBackInvokedCallback toBackInvokedCallback(Object callback) {
        // Throws ClassCastException when the object isn't an OnBackInvokedCallback.
        return (OnBackInvokedCallback) callback;
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static Object getStreamExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    public static ArrayList getStreamUris(Intent intent) {
        // Raw list of Uri values under EXTRA_STREAM; null when absent.
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
    }
}
