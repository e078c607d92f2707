package dev.invar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

final class BrowserLogin {

    /**
     * Ids start at 1, so 0 can mean failure in start, port and open.
     */
    private static final AtomicInteger next = new AtomicInteger(1);

    /**
     * Live logins by id; an entry is removed by end, or by start when listening fails.
     */
    private static final Map<Integer, Login> logins = new ConcurrentHashMap<>();

    private BrowserLogin() {}

    public static final class Login {
        /**
         * path is the expected request path without its query. When done is empty, a success page
         * is shown instead of a redirect.
         */
        final String path;
        final String done;
        /**
         * Volatile so that values written in start and took are visible to readers on other
         * threads; back is set once.
         */
        volatile int lid;
        volatile int port;
        volatile String back;

        public Login(String path, String done) {
            this.path = path;
            this.done = done;
        }
    }

    /**
     * Filed before listening, and removed again with a 0 result if open or port throws. The port
     * is read back from Loopback after opening.
     */
    public static int start(String path, String done) {
        int id = next.getAndIncrement();
        Login login = new Login(path, done);
        logins.put(id, login);
        try {
            login.lid = Loopback.open("127.0.0.1", 0, asked -> took(login, asked));
            login.port = Loopback.port(login.lid);
        } catch (Exception e) {
            Host.log("browser login: cannot listen: " + e);
            logins.remove(id);
            return 0;
        }
        return id;
    }

    /**
     * 0 for unknown or ended ids.
     */
    public static int port(int id) {
        Login login = logins.get(id);
        return login != null ? login.port : 0;
    }

    /**
     * "" until a request is accepted, and for unknown ids.
     */
    public static String back(int id) {
        Login login = logins.get(id);
        String link = login != null ? login.back : null;
        return link != null ? link : "";
    }

    /**
     * A second end for the same id finds nothing and does nothing.
     */
    public static void end(int id) {
        Login login = logins.remove(id);
        if (login != null) Loopback.close(login.lid);
    }

    // Only a GET of the expected path on this loopback port counts as the sign-in return.
    private static void took(Login login, Loopback.Asked asked) {
        if (asked == null) return;
        String target = asked.path;
        // Only the comparison drops the query; back keeps the full target. For example,
        // "/cb?code=x" is compared as "/cb".
        int mark = target.indexOf('?');
        String pathOnly = mark < 0 ? target : target.substring(0, mark);
        String host = asked.header("host");
        boolean accepted = (host.equals("127.0.0.1:" + login.port)
                || host.equals("localhost:" + login.port))
                && asked.method.equals("GET") && pathOnly.equals(login.path);
        Context activity = Host.activity;
        String app = activity != null ? activity.getPackageName() : "";
        // Link that reopens the app by its package name; without an activity, no link is shown.
        String reopen = activity != null
                ? "intent://back#Intent;scheme=" + app
                + ";package=" + app + ";end"
                : null;
        if (accepted && !login.done.isEmpty()) {
            // "/ok" becomes "/ok?app=<package>", while "/ok?a=1" becomes "/ok?a=1&app=<package>".
            String joiner = login.done.indexOf('?') < 0 ? "?" : "&";
            Loopback.respond(login.lid, asked.request, 302, Arrays.asList(
                    new String[] { "Location", login.done
                            + joiner + "app=" + Uri.encode(app) },
                    new String[] { "Cache-Control", "no-store" }), new byte[0]);
        } else {
            // A refused request always gets the 404 page, even when done is set; only the accepted
            // page carries the reopen link.
            byte[] body = accepted
                    ? page("Signed in",
                    "\u5df2\u56de\u5230 app\uff0c\u53ef\u4ee5\u5173\u6389\u8fd9\u4e2a\u9875\u9762 \u00b7 Back in the app: you can close this page",
                    reopen)
                    : page("Not found",
                    "\u8fd9\u4e0d\u662f\u8fd9\u6b21\u767b\u5f55\u7684\u5730\u5740 \u00b7 Not this sign-in", null);
            Loopback.respond(login.lid, asked.request, accepted ? 200 : 404,
                    Arrays.asList(new String[] { "Content-Type", "text/html; charset=utf-8" },
                            new String[] { "Cache-Control", "no-store" }),
                    body);
        }
        Host.log("browser login: " + asked.method + " " + pathOnly
                + " (Host " + host + ") " + (accepted ? "taken" : "refused"));
        // Refused requests leave the listener open, so a later correct request can still finish
        // the sign-in.
        if (!accepted) return;
        Loopback.close(login.lid);
        // Only the first accepted request sets back.
        if (login.back == null) {
            login.back = "http://127.0.0.1:" + login.port + target;
        }
        Host.requestFrame();
        frontAgain();
    }

    private static void frontAgain() {
        Host.main.post(() -> doFrontAgain());
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a new
     * one; failures are only logged.
     */
    static void doFrontAgain() {
        Activity activity = Host.activity;
        if (activity == null) return;
        try {
            activity.startActivity(new Intent(activity, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            Host.log("browser login: back in the app");
        } catch (RuntimeException e) {
            Host.log("browser login: the app could not come forward: " + e);
        }
    }

    private static byte[] page(String title, String note, String reopen) {
        String open = reopen != null
                ? "<p><a href=\"" + reopen + "\" style=\"color:#0a84ff\">" +
                "\u56de\u5230 app \u00b7 Back to the app</a></p>"
                : "";
        String html = "<!doctype html><meta charset=utf-8><meta name=viewport "
                + "content=\"width=device-width\"><title>" + title + "</title>"
                + "<body style=\"font:16px system-ui,sans-serif;margin:3em 2em;color:#1c1c1e\">"
                + "<p>" + note + "</p>" + open + "</body>";
        return html.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Uses the frame request as the launch callback and passes no collapse callback.
     */
    public static boolean openTab(String url) {
        return openTab(url, Host::requestFrame, null);
    }

    /**
     * Only ActivityNotFoundException is caught here.
     */
    static void doOpen(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Host.log("browser login: the browser did not open: " + e);
        }
    }

    /**
     * Returns false when there is no activity or the url is null or empty; otherwise the result is
     * whatever the queue's enqueue returns.
     */
    public static boolean openTab(String url, Runnable onLaunched, BooleanSupplier onCollapsed) {
        Context activity = Host.activity;
        if (activity == null || url == null || url.isEmpty()) return false;
        Host.urlAppCtx = activity.getApplicationContext();
        return Host.urlLaunchQueue.enqueue(true, url, onLaunched, onCollapsed);
    }

    /**
     * Returns 0 when there is no activity or nothing can handle a browsable VIEW of the url.
     * Otherwise it posts the launch and returns 1 before it happens, so a later failure is only
     * logged.
     */
    public static int open(int id, String url) {
        Activity activity = Host.activity;
        if (activity == null) return 0;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        if (activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
            Host.log("browser login: no browser here to open the page");
            return 0;
        }
        // Custom Tabs extras: no session, title shown
        Bundle extras = new Bundle();
        // A browser treats the intent as a Custom Tab only when the SESSION key is present, even
        // with a null binder.
        extras.putBinder("android.support.customtabs.extra.SESSION", null);
        intent.putExtras(extras);
        intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
        Host.main.post(() -> doOpen(activity, intent));
        return 1;
    }
}
