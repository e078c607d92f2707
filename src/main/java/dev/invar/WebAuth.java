/*
 * Tracks a single browser sign-in attempt and reports its outcome to native code through
 * Native.webAuthBack, followed by a frame request. open posts launchBrowser to the main thread,
 * which starts a new generation and marks the attempt as waiting. The attempt ends on the first of
 * three events: a matching auth intent in took, a resume after a pause, or a launch failure. Each
 * ending clears waiting, and the generation check keeps callbacks from superseded attempts from
 * reporting.
 */
package dev.invar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.function.BooleanSupplier;

final class WebAuth {

    private static volatile boolean waiting;

    /**
     * Set by paused while an attempt waits; resumed cancels only once this is true.
     */
    private static boolean left;

    /**
     * Incremented on each launch, auth return and cancel, and captured as myGen, so stale
     * callbacks and the stillWanted gate see a mismatch.
     */
    private static volatile int gen;

    private WebAuth() {}

    /**
     * The app's package name serves as the callback scheme; with no activity it is empty, and took
     * then rejects every intent.
     */
    public static String scheme() {
        Context activity = Host.activity;
        return activity != null ? activity.getPackageName() : "";
    }

    public static boolean open(String url) {

        // The launch happens later on the main thread, so true only means it was posted; the
        // outcome arrives through Native.webAuthBack.
        Host.main.post(() -> launchBrowser(url));
        return true;
    }

    static void launchBrowser(String url) {
        // A new attempt supersedes any earlier one, and left is reset so a pause from before this
        // launch cannot cancel it.
        final int myGen = ++gen;
        waiting = true;
        left = false;

        final BooleanSupplier stillWanted = () -> {
            return waiting && gen == myGen;
        };
        boolean launched = BrowserLogin.openTab(url,
                () -> {
                    // Both failure paths check and clear waiting for the current generation, so
                    // each attempt reports at most one result.
                    if (waiting && gen == myGen) {
                        waiting = false;
                        Native.webAuthBack(null, "no browser here to open the page");
                        Host.requestFrame();
                    }
                },
                stillWanted);
        if (launched) return;
        // If the asynchronous failure callback already reported, waiting is false here and nothing
        // is repeated.
        if (waiting && gen == myGen) {
            waiting = false;
            Native.webAuthBack(null, Host.activity == null
                    ? "no browser here to open the page"
                    : "could not open browser right now");
            Host.requestFrame();
        }
    }

    public static void resumed() {
        // Cancels only if the app was paused after the launch and resumed with no result; bumping
        // gen stops late failure callbacks.
        if (waiting && left) {
            waiting = false;
            gen++;
            Host.log("web auth: back in the app without signing in");
            Native.webAuthBack(
                    null,
                    "cancelled"
            );
            Host.requestFrame();
        }
    }

    public static void paused() {
        if (waiting) left = true;
    }

    public static boolean took(Intent intent) {
        final Uri u = intent != null ? intent.getData() : null;
        final String scheme = scheme();
        if (u == null || scheme.isEmpty() || !scheme.equals(u.getScheme())
                || !"auth".equals(u.getHost())) return false;
        // A matching intent is consumed even when no attempt is waiting.
        if (!waiting) {
            Host.log("web auth: came back with none waiting");
            return true;
        }
        waiting = false;
        gen++;
        Host.log("web auth: back from the browser");
        Native.webAuthBack(u.toString(), null);
        Host.requestFrame();
        return true;
    }
}
