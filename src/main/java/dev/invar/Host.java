/*
 * Bridges the native engine and the Android host: it keeps static state the engine polls (theme,
 * app state, input devices, font scale, IME state) and turns engine calls into small Runnables
 * posted to the main Handler. Most public methods capture values on the calling thread and post an
 * IdTask, FlagTask, TextTask, ActionTask, PairTask, DriveTask or LaunchTask, whose run method calls
 * the matching static method here (setIme's is setImeNow) on the main thread. URL opening goes
 * through urlLaunchQueue into launchUrlOnWorker, which resolves handlers and posts the actual
 * startActivity to main. IME state is deduplicated in setIme, packed into an ImeSession.Snapshot
 * and applied on main against the current view generation, so snapshots for a replaced view are
 * dropped.
 */
package dev.invar;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.input.InputManager;
import android.icu.text.BreakIterator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.system.Os;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

// Static bridge between the native engine and the Android host: state the engine reads,
// and calls it makes that have to run on the main thread.
public final class Host {

    private Host() {}

    private static final String THEME_PREFS = "invar";
    private static final String THEME_KEY = "theme_pref";

    /**
     * Returns the stored theme choice, letting ThemePrefs.pick choose between the current cache
     * and the legacy value; whichever source is missing is passed as null.
     */
    public static String cachedThemePref(Context context) {
        try {
            var prefs = context.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE);
            // contains is checked first so an absent key gives null rather than the getString
            // default of "system", which is what lets the legacy value be read at all.
            String cached = prefs.contains(THEME_KEY) ? prefs.getString(THEME_KEY, "system") : null;
            // The older "mbui" prefs are only consulted while the new cache is absent.
            String legacy = cached == null
                    ? context.getSharedPreferences("mbui", Context.MODE_PRIVATE).getString(THEME_KEY, null)
                    : null;
            return ThemePrefs.pick(cached, legacy);
        } catch (RuntimeException e) { // storage unreachable -> inherit system
            return "system";
        }
    }

    /**
     * Ignores anything but "light", "dark" or "system". It writes only when the key is absent or
     * holds another value, and on API 31+ also pushes the choice to UiModeManager when it changed
     * or has not been pushed yet in this process. Example: saving "dark" while "dark" is stored
     * skips the write, but the first such call still sets MODE_NIGHT_YES because nightModeSynced
     * starts false.
     */
    public static void saveThemePref(Context context, String pref) {
        if (!("light".equals(pref) || "dark".equals(pref) || "system".equals(pref))) return;
        var prefs = context.getSharedPreferences(THEME_PREFS, Context.MODE_PRIVATE);
        boolean changed = !prefs.contains(THEME_KEY) || !pref.equals(prefs.getString(THEME_KEY, "system"));
        if (changed) prefs.edit().putString(THEME_KEY, pref).apply();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (changed || !nightModeSynced)) {
            nightModeSynced = true;
            var manager = context.getSystemService(UiModeManager.class);
            if (manager != null) {
                manager.setApplicationNightMode(switch (pref) {
                    case "dark" -> UiModeManager.MODE_NIGHT_YES;
                    case "light" -> UiModeManager.MODE_NIGHT_NO;
                    // "system" maps to MODE_NIGHT_AUTO so the app follows the device setting
                    // again.
                    default -> UiModeManager.MODE_NIGHT_AUTO;
                });
            }
        }
    }

    /** An explicit light/dark preference wins; "system" falls back to the given answer. */
    public static boolean initialDark(Context context, boolean fallbackDark) {
        return switch (cachedThemePref(context)) {
            case "dark" -> true;
            case "light" -> false;
            default -> fallbackDark;
        };
    }

    /**
     * Set by attachView; volatile so reads on threads other than main see the latest activity.
     */
    static volatile MainActivity activity;
    static volatile Context urlAppCtx; // application context for launches from the worker
    static MBView view;
    /**
     * Guards appHandledViewGen in attachViewNow so that generation only moves forward.
     */
    private static final Object appViewGenLock = new Object();
    /**
     * Generation of the current MBView, bumped each time attachView swaps in a different view; it
     * wraps back to 1 and is never 0.
     */
    static volatile int activeViewGen = 1;
    /**
     * Latest generation passed on through Native.text(12, ...); setIme and textMenu stamp their
     * requests with it so work for a replaced view can be recognised.
     */
    private static volatile int appHandledViewGen = 1;
    static boolean turnable;        // the page rotates instead of staying upright
    /**
     * True while setSideways has forced landscape; holdUpright does nothing then.
     */
    static boolean sideways;
    static volatile boolean imeVisible;
    static volatile int imeBottom;
    static volatile int imeTaken;
    static int imeSent;
    private static boolean imeOwed; // the field needs the keyboard, not yet shown
    /**
     * Whether the window's insets controller last reported the IME as controllable; reset to false
     * whenever a new view starts being watched.
     */
    private static boolean imeControllable;
    /**
     * View whose insets controller already has a ControllableInsetsListener, so the listener is
     * added once per view.
     */
    private static View imeWatched;
    private static boolean appPendingLetGo; // the next setIme closes the held session epoch
    static volatile boolean imeActive;
    /**
     * Set to true when the field becomes active or a show is retried, false when it becomes
     * inactive.
     */
    static volatile boolean imeAwaited;
    /**
     * Field epoch from imeFieldSession; setIme and textMenu send it only while a field is active,
     * otherwise 0.
     */
    static volatile int appImeEpoch;
    static final ImeSession imeSession = new ImeSession();
    /**
     * lifts is compared with liftsSeen on each applied snapshot; a difference means lifted, and
     * liftsSeen then catches up.
     */
    static volatile int lifts;
    private static volatile int liftsSeen;
    static volatile float fontScale = 1f;
    // Last reported IME state, compared before reporting again (see setIme).
    private static boolean lastActive;
    private static int lastImeAction;
    private static int lastEpoch;
    private static int lastViewGen;
    private static boolean lastCatching;
    private static String lastText = "";
    private static int lastSelStart, lastSelEnd;
    private static int lastTaken, lastLifts;
    static volatile boolean systemDark;
    /**
     * Stored before the post so the main-thread task always applies the latest wanted value, even
     * when several posts are queued.
     */
    static volatile boolean backWanted;
    static final Handler main = new Handler(Looper.getMainLooper());
    static int bench;
    static String script;
    static int shotAt = -1;

    /**
     * Set once and never cleared, so the device listener is registered at most once per process.
     */
    private static boolean watching;

    /**
     * Starts listening for input device changes the first time it is called with a view attached;
     * each add, change or removal requests a frame so keyboard() and nativePointing() are polled
     * again.
     */
    private static void watchDevices() {
        if (watching) return;
        View v = view;
        if (v == null) return;
        // Set before the post, so a second call while the registration is still queued does
        // nothing.
        watching = true;
        var im = v.getContext().getSystemService(InputManager.class);
        if (im != null) main.post(new ActionTask(14, im));
    }

    /**
     * The listener is delivered on the main handler, so requestFrame runs there.
     */
    static void watchDevicesNow(InputManager im) {
        im.registerInputDeviceListener(new InputManager.InputDeviceListener() {
            @Override public void onInputDeviceAdded(int id) { requestFrame(); }
            @Override public void onInputDeviceChanged(int id) { requestFrame(); }
            @Override public void onInputDeviceRemoved(int id) { requestFrame(); }
        }, main);
    }

    /**
     * 1 only when the animator duration scale is exactly 0 (animations off); an absent setting
     * counts as 1.0, and with no activity the answer is 0.
     */
    public static int reduceMotion() {
        Context a = activity;
        if (a == null) return 0;
        return Settings.Global.getFloat(a.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) == 0f ? 1 : 0;
    }

    /**
     * No activation check; on failure IdTask 13 runs notifyUrlOpenFailed.
     */
    public static boolean openUrl(String url) {
        return openUrlAsync(url, new IdTask(13), null);
    }

    /**
     * Returns false without an activity or with a null or empty URL. Otherwise it stores the
     * application context in urlAppCtx for launchUrlOnWorker and returns what the queue's enqueue
     * returns, always with customTab false; launchTabNow also comes back here as
     * its fallback.
     */
    public static boolean openUrlAsync(String url, Runnable onFailure, BooleanSupplier activate) {
        var a = activity;
        if (a == null || url == null || url.isEmpty()) return false;
        urlAppCtx = a.getApplicationContext();
        return urlLaunchQueue.enqueue(false, url, onFailure, activate);
    }

    public static void notifyUrlOpenFailed() {
        // Tells the engine the URL failed, then asks for a frame so the engine gets a pass in
        // which to react.
        Native.post("system", "{\"url_failed\":true}");
        requestFrame();
    }

    /**
     * Opens the log file at most once, only when MBUI_LOG_FILE names it; the name is resolved
     * inside the app's files directory, and FileOutputStream without append truncates an existing
     * file. Failure is only reported to logcat.
     */
    public static void openLogFile(Context ctx) {
        String name = Os.getenv("MBUI_LOG_FILE");
        if (name == null || name.isEmpty() || logFile != null) return;
        try {
            logFile = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(new File(ctx.getFilesDir(), name)), "UTF-8"));
        } catch (IOException e) { Log.i("mbui", "MBUI_LOG_FILE " + name + ": " + e); }
    }

    /**
     * Set to null by log after a write error, which ends file logging for the rest of the process.
     */
    static volatile Writer logFile;
    /**
     * Starts at -1, which no appState value matches, so the first tellAppState always reports.
     */
    private static int toldAppState = -1;
    static volatile boolean resumed;
    static volatile boolean focused;

    /**
     * 1 when any non-virtual device is an alphabetic keyboard, else 0; it also starts device
     * watching so plugging one in later triggers a new frame.
     */
    public static int keyboard() {
        watchDevices();
        for (int id : InputDevice.getDeviceIds()) {
            var d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual()) continue;
            if (d.supportsSource(InputDevice.SOURCE_KEYBOARD)
                    && d.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC) return 1;
        }
        return 0;
    }
    /**
     * 2 when any non-virtual device is a mouse or touchpad, else 1.
     */
    public static int nativePointing() {
        for (int id : InputDevice.getDeviceIds()) {
            var d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual()) continue;
            if (d.supportsSource(InputDevice.SOURCE_MOUSE)
                    || d.supportsSource(InputDevice.SOURCE_TOUCHPAD)) return 2;
        }
        return 1;
    }
    /**
     * True while a posted task is queued, so posted() keeps at most one in flight.
     */
    private static final AtomicBoolean postedOwed = new AtomicBoolean();

    /**
     * Synchronized so two threads cannot both report the same change. It sends only changed
     * states, and without a view toldAppState is left as it was, so a later call reports again.
     */
    public static synchronized void tellAppState() {
        int state = appState();
        if (state == toldAppState) return;
        MBView v = view;
        if (v == null) return;
        toldAppState = state;
        v.toApp(new HapticTask(state, 11));
    }
    /**
     * Bit 0 is resumed, bit 1 is resumed and focused. Example: resumed but unfocused gives 1,
     * resumed and focused gives 3, paused gives 0 whatever the focus.
     */
    public static int appState() { return (resumed ? 1 : 0) | ((resumed && focused) ? 2 : 0); }
    /**
     * Window background colours applied by setDarkNow.
     */
    static int groundLight = Color.rgb(0xF5, 0xF5, 0xF7);
    static int groundDark  = Color.rgb(0x1B, 0x1C, 0x1F);

    /**
     * Coalesces calls: only the first since the last postedNow run wins the compareAndSet
     * and hands IdTask 14 to MBView.onApp. Without a view nothing is scheduled and the flag stays
     * clear.
     */
    public static void posted() {
        if (view == null || !postedOwed.compareAndSet(false, true)) return;
        MBView.onApp(new IdTask(14));
    }
    static String secretCopied; // what clipboardSecret put on the clipboard, until cleared

    static final UrlLaunchQueue urlLaunchQueue = new UrlLaunchQueue(new UrlLaunchQueue.Ops() {
        @Override
        public boolean launch(boolean customTab, String url, Runnable onFailure, BooleanSupplier activate) {
            // Runs launchUrlOnWorker, which reads urlAppCtx as set by openUrlAsync.
            return launchUrlOnWorker(customTab, url, onFailure, activate);
        }

        @Override
        public void onFailure(Runnable onFailure) {
            // Failure callbacks always run on the main thread.
            if (onFailure != null) main.post(onFailure);
        }
        @Override
        public void logError(String fallback, Throwable error) { log(fallback + ": " + error.getClass().getSimpleName()); }
    });

    /**
     * Whether UiModeManager has been set during this process; see saveThemePref.
     */
    private static boolean nightModeSynced;

    public static boolean a11yOn() {
        return A11y.on();
    }

    public static void a11yTree(String tree) {
        // Posted so the tree is applied on the main thread by a11yTreeNow.
        main.post(new TextTask(tree, 0));
    }

    public static MainActivity activity() {
        return activity;
    }

    /**
     * Activity is recorded even when view is null. For the same view it only resyncs its
     * generation; the first view takes the current generation without a bump. A different view
     * invalidates the old view's input connections, takes the next generation and informs
     * ImeSession and the app side. Example: activeViewGen 1 and a new view arrive, so the new view
     * gets 2; from Integer.MAX_VALUE the sum overflows negative and becomes 1.
     */
    public static void attachView(MainActivity activity, MBView view) {
        Host.activity = activity;
        if (view == null) return;
        MBView old = Host.view;
        if (old == view) {
            if (view.viewGen != activeViewGen) view.viewGen = activeViewGen;
            return;
        }
        if (old == null) {
            view.viewGen = activeViewGen;
            Host.view = view;
            return;
        }
        old.invalidateInputConnections();
        int next = activeViewGen + 1;
        int gen = next > 0 ? next : 1; // wraps back to 1, never 0
        activeViewGen = gen;
        view.viewGen = gen;
        Host.view = view;
        imeSession.onViewSwitched(gen, imeSent);
        view.toApp(new HapticTask(gen, 9));
    }

    /**
     * Drops generations older than the one already handled, so a late delivery for a replaced view
     * cannot move it back; only a newer or equal one reaches Native.text.
     */
    static void attachViewNow(int gen) {
        synchronized (appViewGenLock) {
            if (gen < appHandledViewGen) return;
            appHandledViewGen = gen;
        }
        Native.text(12, "", gen, 0);
    }

    /**
     * The flag is written before the post, so the task applies whichever value is current when it
     * runs.
     */
    public static void backEnabled(boolean wanted) {
        backWanted = wanted;
        main.post(new IdTask(0));
    }

    static void backEnabledNow() {
        MainActivity a = activity;
        if (a != null) a.setBackEnabled(backWanted);
    }

    public static int benchMode() {
        return bench;
    }

    /**
     * Any exception, including an illegal or unsupported charset name, yields an empty string
     * instead.
     */
    public static String charsetDecode(byte[] bytes, String charset) {
        try {
            return new String(bytes, Charset.forName(charset));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Illegal names make isSupported throw; they are reported as unknown instead.
     */
    public static boolean charsetKnown(String charset) {
        try {
            return Charset.isSupported(charset);
        } catch (Exception e) {
            return false;
        }
    }

    public static void clipboardSecret(String secret, double seconds) {
        // The clipboard is written on the main thread by clipboardSecretNow.
        main.post(new TextTask(secret, 4));
    }

    public static void clipboardSecretOff() {
        main.post(new IdTask(15));
    }

    public static void clipboardSet(String text) {
        main.post(new TextTask(text, 5));
    }

    /**
     * Marks the clip with the IS_SENSITIVE extra and records the text in secretCopied, so
     * clipboardSecretOff can tell later whether the clipboard still holds it.
     */
    static void clipboardSecretNow(String secret) {
        MainActivity a = activity;
        if (a == null) return;
        var clipboard = (ClipboardManager) a.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText("text", secret);
        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
        data.getDescription().setExtras(extras);
        clipboard.setPrimaryClip(data);
        secretCopied = secret;
    }

    // Clears the clipboard only while it still holds the secret that was put there.
    static void clipboardSecretOffNow() {
        String secret = secretCopied;
        String current = null;
        // Cleared before any check, so a second call with nothing new copied does nothing.
        secretCopied = null;
        MainActivity a = activity;
        if (secret == null || a == null) return;
        var clipboard = (ClipboardManager) a.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        try {
            ClipData clip = clipboard.getPrimaryClip();
            // Reading may fail or return no text; current then stays null.
            if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
                current = clip.getItemAt(0).getText().toString();
            }
        } catch (RuntimeException e) {}
        // A null current, unreadable or empty, is cleared as well; only different text left on the
        // clipboard is kept.
        if (current == null || current.equals(secret)) {
            try {
                clipboard.clearPrimaryClip();
            } catch (RuntimeException e) {
                log("clipboard: not cleared: " + e);
            }
        }
    }

    /**
     * Plain copy with no sensitivity flag and no record in secretCopied, so clipboardSecretOff
     * leaves it alone.
     */
    static void clipboardSetNow(String text) {
        MainActivity a = activity;
        if (a == null) return;
        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * Converts the view's frame period to Hz; a 16.667 ms period gives about 60. Without a view,
     * or with a non-positive period, the result is 0.
     */
    public static double displayHz() {
        MBView v = view;
        if (v == null) return 0.0;
        double periodMs = v.framePeriodMs();
        return periodMs > 0.0 ? 1000.0 / periodMs : 0.0;
    }

    /**
     * Routes by op: 6, 7 and 14 go to Notices, 12 to Latency.start, and other ops up to 5 except 4
     * are posted as DriveTask class 0 and return 1. Every other op returns 0.
     */
    public static int drive(int op, String arg) {
        if (op == 6 || op == 7 || op == 14) return Notices.drive(op, arg);
        if (op == 12) return Latency.start(arg);
        if (op != 4 && op <= 5) {
            main.post(new DriveTask(op, 0, arg));
            return 1;
        }
        return 0;
    }

    /**
     * Acts only when both the view and the input connection from Script.ic are present. Ops: 0
     * commits text, 1 sets composing text, 2 sends Enter through the connection, 3 dispatches
     * paste on the view, 5 deletes one char before the cursor; key events are down-only.
     */
    static void driveNow(int op, String arg) {
        MBView v = view;
        if (v == null) return;
        InputConnection ic = Script.ic(v);
        if (ic == null) return;
        switch (op) {
            case 0 -> ic.commitText(arg, 1);
            case 1 -> ic.setComposingText(arg, 1);
            case 2 -> ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            case 3 -> v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PASTE));
            case 5 -> ic.deleteSurroundingText(1, 0);
            default -> {}
        }
    }

    public static void exit(int code) {
        main.post(new HapticTask(code, 10));
    }

    /**
     * Finishes the activity and removes its task, then ends the process with the given code.
     */
    static void exitNow(int code) {
        activity.finishAndRemoveTask();
        System.exit(code);
    }

    public static float fontScale() {
        return fontScale;
    }

    public static boolean framesPaced(double rateHz) {
        MBView v = view;
        // False when no view is attached.
        return v != null && v.framesPaced(rateHz);
    }

    /**
     * Does nothing while sideways. When turnable the user's rotation applies, otherwise upright
     * decides from the current configuration.
     */
    public static void holdUpright(Activity a) {
        if (sideways) return;
        a.setRequestedOrientation(turnable ? ActivityInfo.SCREEN_ORIENTATION_USER
                : upright(a.getResources().getConfiguration()));
    }

    public static void imeFieldSession(int epoch) {
        // Read by the next setIme and textMenu while a field is active.
        appImeEpoch = epoch;
    }

    public static void imeLetGo() {
        // Consumed by the next setIme call, which clears it.
        appPendingLetGo = true;
    }

    public static boolean imeLog() {
        // Reads the environment on every call, so callers pay for the lookup each time.
        return "1".equals(Os.getenv("MBUI_IME_LOG"));
    }

    public static boolean isResumed() {
        return resumed;
    }

    static void a11yTreeNow(String tree) {
        MBView v = view;
        if (v != null) v.a11y().set(tree);
    }

    /**
     * Acts only when the current activity is an OverActivity; with reopen it starts MainActivity
     * in a new task before finishing itself.
     */
    static void overDoneNow(boolean reopen) {
        MainActivity a = activity;
        if (!(a instanceof OverActivity)) return;
        if (reopen) a.startActivity(new Intent(a, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        a.finish();
    }

    static void postedNow() {
        // Cleared before Native.posted runs, so a posted() arriving during the call schedules
        // another run.
        postedOwed.set(false);
        Native.posted();
    }

    static void scheduleWakeNow(MBView target, FramePacer.WakeReq req) {
        target.wakeAt(req);
    }

    /**
     * Requests light bars on a light theme and clears them on a dark one; passing lightBars as the
     * mask leaves other appearance bits untouched. The content's first child gets the matching
     * ground colour unless a.over().
     */
    static void setDarkNow(boolean dark) {
        MainActivity a = activity;
        if (a == null) return;
        WindowInsetsController controller = a.getWindow().getInsetsController();
        if (controller == null) return;
        int lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        controller.setSystemBarsAppearance(dark ? 0 : lightBars, lightBars);
        ViewGroup content = a.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0 && !a.over()) {
            content.getChildAt(0).setBackgroundColor(dark ? groundDark : groundLight);
        }
    }

    /**
     * Applies one snapshot on the main thread: ImeSession.apply turns it plus the current view,
     * connection and window state into a Decision, which is then carried out through the view and
     * InputMethodManager. Snapshots for a replaced view are dropped first.
     */
    static void setImeNow(ImeSession.Snapshot snapshot) {
        ImeSession session = imeSession;
        if (session.isStaleViewSnapshot(snapshot)) return;
        MBView v = view;
        MainActivity a = activity;
        // lifted is consumed here: it is true at most once per change of lifts.
        boolean lifted = lifts != liftsSeen;
        liftsSeen = lifts;
        boolean multiWindow = a != null && a.isInMultiWindowMode();
        MBView.MBInput input;
        boolean inputLive = v != null && (input = v.input) != null && !input.isStale();
        // The live editor is out of step with the app's text or selection.
        boolean textDiffers = inputLive
                && !v.input.matchesAppState(snapshot.text, snapshot.selStart, snapshot.selEnd);
        // The app emptied the field while the editor last reported text.
        boolean cleared = textDiffers && snapshot.text.isEmpty() && !v.input.saidText.isEmpty();
        boolean flushed = false;
        // Before a same-epoch restart for an action change, pending edits in flight or an open
        // batch or composing region are flushed so the restart does not lose them.
        if (inputLive && session.willRestartSameEpochEditorForActionChange(snapshot)
                && (session.isInFlightInEpoch(imeSent, snapshot.taken) || v.input.hasOpenBatchOrComposing())) {
            v.input.flushForReconnect(session);
            flushed = true;
        }
        ImeSession.Decision decision = session.apply(snapshot, imeSent, inputLive, textDiffers, cleared, flushed,
                lifted, imeVisible, imeOwed, multiWindow);
        // The old connection is invalidated and a text menu from an earlier session dismissed.
        if (decision.invalidateConnection && v != null) {
            v.invalidateInputConnections();
            v.dismissStaleFieldTextMenu(session.mainSession);
        }
        // Takes the app's text into the current editor without restarting input.
        if (decision.syncEditableInPlace && v != null) {
            MBView.MBInput current = v.input;
            if (current != null) current.acceptAppEdit(snapshot.text, snapshot.selStart, snapshot.selEnd);
        }
        // Connection and editor updates above need only the view; the keyboard actions below also
        // need the activity and InputMethodManager.
        if (v == null || a == null) return;
        var imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        switch (decision.action) {
            // Focus and a restart come first so the keyboard binds to the new field. The show is
            // owed; if showOwedIme cannot show yet, the debt waits for window focus or the
            // controllable-insets callback.
            case SHOW_KEYBOARD:
                v.requestFocus();
                imm.restartInput(v);
                v.imeMovingStarted();
                imeOwed = true;
                showOwedIme();
                break;
            case HIDE_KEYBOARD:
                imeOwed = false;
                // imeMovingStarted only when the keyboard is up, since a hidden one will not move.
                if (imeVisible) v.imeMovingStarted();
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                break;
            case RESTART_INPUT:
                if (decision.retryShowOnTap) retryShow(v);
                imm.restartInput(v);
                break;
            case UPDATE_SELECTION:
                if (decision.retryShowOnTap) retryShow(v);
                if (imeLog()) {
                    log("ime: updateSelection " + snapshot.selStart + "," + snapshot.selEnd + " (the app's)");
                }
                // The -1 composing bounds tell the IME there is no composing region.
                imm.updateSelection(v, snapshot.selStart, snapshot.selEnd, -1, -1);
                break;
            case NONE:
                if (decision.retryShowOnTap) retryShow(v);
                break;
            default:
                break;
        }
    }

    /**
     * Same owed-show path as SHOW_KEYBOARD without refocusing or restarting input, and it marks
     * the keyboard as awaited.
     */
    private static void retryShow(MBView v) {
        v.imeMovingStarted();
        imeOwed = true;
        imeAwaited = true;
        showOwedIme();
    }

    /**
     * Hides the system bars in landscape, leaving them reachable by a transient swipe. sideways is
     * updated before holdUpright, so turning it off is not ignored by holdUpright's early return.
     */
    static void setSidewaysNow(boolean on) {
        MainActivity a = activity;
        if (a == null) return;
        WindowInsetsController controller = a.getWindow().getInsetsController();
        if (controller != null) {
            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            if (on) controller.hide(WindowInsets.Type.systemBars());
            else controller.show(WindowInsets.Type.systemBars());
        }
        sideways = on;
        if (on) a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else holdUpright(a);
        log(on ? "sideways: landscape, the system bars away" : "sideways: upright");
    }

    /**
     * Stores the flag, then reapplies the orientation with it.
     */
    static void setTurnableNow(boolean allowed) {
        turnable = allowed;
        MainActivity a = activity;
        if (a != null) holdUpright(a);
    }

    /**
     * Records whether the IME is controllable, retries an owed show, and logs only when this
     * callback is what paid the debt.
     */
    static void controllableInsetsChanged(WindowInsetsController controller, int types) {
        imeControllable = (WindowInsets.Type.ime() & types) != 0;
        boolean owed = imeOwed;
        showOwedIme();
        if (owed && !imeOwed) log("IME owed: show");
    }

    static void tellAppStateNow(int state) {
        Native.appState(state);
    }

    static void textMenuOwnNow(String items) {
        MBView v = view;
        // An empty string would split into one empty item, so it maps to no items. The limit of 8
        // keeps at most 8 entries, the last holding any remaining lines.
        if (v != null) v.textMenuOwn = items.isEmpty() ? new String[0] : items.split("\n", 8);
    }

    /**
     * Prefers the activity when it is neither finishing nor destroyed, else the given context.
     */
    private static Context launchContext(Context fallback) {
        Activity a = activity;
        if (a != null && !a.isFinishing() && !a.isDestroyed()) return a;
        return fallback;
    }

    /**
     * For a custom tab it checks for a browsable handler and posts LaunchTask 0 if one exists;
     * otherwise, or when customTab is false, non-web schemes go to postNonWebUrl and web URLs are
     * planned and posted to launchWebPlan. False means nothing could be planned: no context, a
     * planning error or no handler at all.
     */
    private static boolean launchUrlOnWorker(boolean customTab, String url, Runnable onFailure, BooleanSupplier activate) {
        Context context = urlAppCtx;
        if (context == null) return false;
        if (customTab) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            boolean resolvable;
            try {
                resolvable = !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
            } catch (RuntimeException e) {
                log("open-tab: " + e.getClass().getSimpleName());
                resolvable = false;
            }
            // A false activation ends the request quietly: true is returned and nothing is
            // launched.
            if (activate != null && !activate.getAsBoolean()) return true;
            if (resolvable) {
                Bundle extras = new Bundle();
                // Marks the view intent as a Custom Tabs request (the session extra is present
                // even though null) and asks for the page title to be shown.
                extras.putBinder("android.support.customtabs.extra.SESSION", null);
                intent.putExtras(extras);
                intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
                main.post(new LaunchTask(activate, intent, url, onFailure, 0));
                return true;
            }
        }
        Uri uri = Uri.parse(url);
        String scheme = UrlOpener.webScheme(uri.getScheme());
        if (scheme == null) {
            postNonWebUrl(context, url, uri, onFailure, activate);
            return true;
        }
        // normalizeScheme lowercases the scheme; NEW_TASK lets the launch run from the application
        // context.
        Intent intent = new Intent(Intent.ACTION_VIEW, uri.normalizeScheme())
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        UrlOpener.Plan plan;
        try {
            plan = planWebUrl(context, scheme, intent);
        } catch (RuntimeException e) {
            log("open-url: " + e.getClass().getSimpleName());
            return false;
        }
        if (activate != null && !activate.getAsBoolean()) return true;
        if (plan.kind == UrlOpener.Kind.NONE) {
            log("open-url: nothing takes " + url);
            return false;
        }
        // Activation is checked again on main, since it can change between planning here and the
        // launch.
        main.post(() -> {
            if (activate != null && !activate.getAsBoolean()) return;
            launchWebPlan(context, url, intent, plan, onFailure);
        });
        return true;
    }

    /**
     * Tries the custom-tab intent on a live activity. If that fails it enqueues the URL again
     * through openUrlAsync, which takes the non-custom-tab path; only when that cannot be enqueued
     * does onFailure run directly here.
     */
    static void launchTabNow(BooleanSupplier activate, Intent intent, String url, Runnable onFailure) {
        if (activate != null && !activate.getAsBoolean()) return;
        MainActivity a = activity;
        if (a != null && !a.isFinishing() && !a.isDestroyed()) {
            try {
                a.startActivity(intent);
                log("open-tab: " + url);
                return;
            } catch (ActivityNotFoundException | SecurityException e) {}
        }
        if (!openUrlAsync(url, onFailure, activate) && onFailure != null) onFailure.run();
    }

    /**
     * For an APP plan it first tries non-browser handlers when tryVerifiedFirst is set, then the
     * listed app packages. If that does not launch, it uses the browser packages, or, with none
     * listed, the plain intent; onFailure runs only when that last step fails.
     */
    private static void launchWebPlan(Context context, String url, Intent intent, UrlOpener.Plan plan, Runnable onFailure) {
        Context target = launchContext(context);
        if (plan.kind == UrlOpener.Kind.APP) {
            if (plan.tryVerifiedFirst) {
                try {
                    target.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_REQUIRE_NON_BROWSER));
                    log("open-url: " + url);
                    return;
                } catch (ActivityNotFoundException | SecurityException e) {}
            }
            if (startTargeted(target, intent, plan.appPackages)) {
                log("open-url: " + url);
                return;
            }
        }
        if (!plan.browserPackages.isEmpty()) {
            if (startTargeted(target, intent, plan.browserPackages)) {
                log("open-url: " + url);
            } else {
                log("open-url: nothing takes " + url);
                if (onFailure != null) onFailure.run();
            }
        } else {
            try {
                target.startActivity(intent);
                log("open-url: " + url);
            } catch (ActivityNotFoundException | SecurityException e) {
                log("open-url: nothing takes " + url);
                if (onFailure != null) onFailure.run();
            }
        }
    }

    /**
     * Denies only on API 31+ when the user state exists and link handling is turned off; any error
     * or older system counts as allowed.
     */
    private static boolean linkHandlingAllowed(Context context, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                var manager = context.getSystemService(DomainVerificationManager.class);
                if (manager != null) {
                    DomainVerificationUserState state = manager.getDomainVerificationUserState(packageName);
                    if (state != null && !state.isLinkHandlingAllowed()) return false;
                }
            } catch (Exception e) {}
        }
        return true;
    }

    /**
     * Lines go to the log file, if open, and always to logcat. The lock on Host.class keeps lines
     * from interleaving, each line is flushed, and a write error drops the file for good.
     */
    public static void log(String line) {
        if (line == null) line = "null";
        Writer out = logFile;
        if (out != null) {
            synchronized (Host.class) {
                try {
                    out.write(line);
                    out.write('\n');
                    out.flush();
                } catch (IOException e) {
                    logFile = null;
                }
            }
        }
        Log.i("mbui", line);
    }

    public static Handler mainHandler() {
        return main;
    }

    public static void overDone(boolean reopen) {
        // Posted so the finish runs on main via overDoneNow.
        main.post(new FlagTask(4, reopen));
    }

    /**
     * apps are the handlers for the real URL and browsers the handlers for the probe. The default
     * browser is whatever resolveActivity picks for the probe, or null. UrlOpener.plan gets the
     * app's own package name and a per-package link-handling check.
     */
    private static UrlOpener.Plan planWebUrl(Context context, String scheme, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<String> apps = queryPackages(context, pm, intent);
        // A neutral URL of the same scheme finds the browsers.
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme + "://example.invalid/"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        List<String> browsers = queryPackages(context, pm, probe);
        ResolveInfo info = pm.resolveActivity(probe, PackageManager.MATCH_DEFAULT_ONLY);
        ActivityInfo activityInfo;
        String defaultBrowser = info != null && (activityInfo = info.activityInfo) != null
                ? activityInfo.packageName : null;
        return UrlOpener.plan(context.getPackageName(), apps, browsers, defaultBrowser,
                pkg -> linkHandlingAllowed(context, pkg));
    }

    /**
     * Posts a plain browsable VIEW intent for schemes webScheme does not accept; on main it
     * rechecks activation and runs onFailure if nothing starts it.
     */
    private static void postNonWebUrl(Context context, String url, Uri uri, Runnable onFailure, BooleanSupplier activate) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        main.post(() -> {
            if (activate != null && !activate.getAsBoolean()) return;
            Context target = launchContext(context);
            try {
                target.startActivity(intent);
                log("open-url: " + url);
            } catch (ActivityNotFoundException | SecurityException e) {
                log("open-url: nothing takes " + url);
                if (onFailure != null) onFailure.run();
            }
        });
    }

    /**
     * Keeps only enabled, exported activities whose required permission, if any, this app holds. A
     * package appears once per matching activity, so duplicates are possible; order follows
     * PackageManager's result.
     */
    private static List<String> queryPackages(Context context, PackageManager pm, Intent intent) {
        List<ResolveInfo> infos = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
        ArrayList<String> packages = new ArrayList<>(infos.size());
        for (ResolveInfo info : infos) {
            if (info == null) continue;
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo == null || !activityInfo.enabled || !activityInfo.exported) continue;
            String permission = activityInfo.permission;
            if (permission != null && !permission.isEmpty()
                    && context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) continue;
            packages.add(info.activityInfo.packageName);
        }
        return packages;
    }

    public static void requestFrame() {
        MBView v = view;
        // Without a view the request is dropped.
        if (v != null) v.wantFrame();
    }

    /**
     * The wake time is in milliseconds, based on the frame being built when buildingFor is at
     * least 0, else on now. A null request from scheduleWakeReq means nothing is posted.
     */
    public static void scheduleWake(MBView target, double delayMs, boolean exact) {
        if (target == null) return;
        double at = (target.buildingFor >= 0.0 ? target.buildingFor : System.nanoTime() / 1e6) + delayMs;
        FramePacer.WakeReq req = target.scheduleWakeReq(at, exact);
        if (req == null) return;
        // Post two frame periods early so the wake lands in time.
        double lead = at - System.nanoTime() / 1e6 - target.framePeriodMs() * 2.0;
        // Example: the target is 100 ms away and the period 16.67 ms, so the task is posted after
        // about 66 ms; a negative lead posts at once.
        main.postDelayed(new PairTask(0, target, req), (long) Math.max(0.0, lead));
    }

    public static void setDark(boolean dark) {
        main.post(new FlagTask(2, dark));
    }

    /**
     * Normalises the app's field state, skips repeats and posts the rest as a snapshot for
     * lifted-off processing on main. When inactive or catching, text is empty and the selection is
     * 0,0; null text is also empty.
     */
    public static void setIme(boolean active, double x, double y, double w, double h, String text,
            int selStart, int selEnd) {
        boolean letGo = appPendingLetGo;
        appPendingLetGo = false;
        String effective = text;
        int taken = imeTaken;
        int liftCount = lifts;
        int viewGen = appHandledViewGen;
        boolean catching = active && Device.catching;
        int imeAction = active ? Device.imeAction : 0;
        int epoch = active ? appImeEpoch : 0;
        if (!active || catching || text == null) effective = "";
        if (!active || catching) {
            selStart = 0;
            selEnd = 0;
        }
        // Idle before and after on the same generation: only taken and lifts are recorded, so a
        // later activation does not see them as changed.
        if (!active && !lastActive && !letGo && lastEpoch == 0 && lastImeAction == 0
                && !lastCatching && viewGen == lastViewGen) {
            lastTaken = taken;
            lastLifts = liftCount;
            return;
        }
        // Nothing differs from the last report, so no snapshot is sent.
        if (active == lastActive && catching == lastCatching && imeAction == lastImeAction
                && epoch == lastEpoch && viewGen == lastViewGen && !letGo
                && liftCount == lastLifts && taken == lastTaken && selStart == lastSelStart
                && selEnd == lastSelEnd && effective.equals(lastText)) {
            return;
        }
        boolean wasActive = lastActive;
        lastActive = active;
        lastCatching = catching;
        lastImeAction = imeAction;
        lastEpoch = epoch;
        lastViewGen = viewGen;
        lastText = effective;
        lastSelStart = selStart;
        lastSelEnd = selEnd;
        lastTaken = taken;
        lastLifts = liftCount;
        imeActive = active;
        // imeAwaited changes only on an activation edge: true when a field activates, false when
        // it deactivates.
        if (active != wasActive) imeAwaited = active;
        ImeSession.Snapshot snapshot = new ImeSession.Snapshot(active, catching, imeAction, epoch, letGo,
                effective, selStart, selEnd, taken, viewGen);
        main.post(new ActionTask(3, snapshot));
    }

    public static void setSideways(boolean on) {
        main.post(new FlagTask(0, on));
    }

    /**
     * Returns, from the current configuration, whether upright would lock to portrait; the flag
     * itself is applied later on main.
     */
    public static boolean setTurnable(boolean allowed) {
        Context a = activity;
        boolean upright = a != null
                && upright(a.getResources().getConfiguration()) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        main.post(new FlagTask(3, allowed));
        return upright;
    }

    /**
     * Shows the keyboard only while it is owed and ImeRequest.showNow allows it, clearing the debt
     * first. In multi-window mode it uses InputMethodManager; otherwise the view's insets
     * controller, whose controllability listener is added once per view, with controllability
     * reset until that listener reports.
     */
    private static void showOwedIme() {
        boolean owed = imeOwed;
        if (!owed || view == null) return;
        int sdk = Build.VERSION.SDK_INT;
        boolean multiWindow = activity.isInMultiWindowMode();
        if (multiWindow) {
            if (ImeRequest.showNow(sdk, view.hasWindowFocus(), multiWindow, imeControllable, owed)) {
                imeOwed = false;
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
            }
            return;
        }
        WindowInsetsController controller = view.getWindowInsetsController();
        if (controller == null) return;
        MBView v = view;
        if (imeWatched != v) {
            imeWatched = v;
            imeControllable = false;
            controller.addOnControllableInsetsChangedListener(new ControllableInsetsListener());
        }
        if (ImeRequest.showNow(sdk, view.hasWindowFocus(), multiWindow, imeControllable, owed)) {
            imeOwed = false;
            controller.show(WindowInsets.Type.ime());
        }
    }

    // One package starts directly; several go through a chooser limited to them.
    private static boolean startTargeted(Context context, Intent intent, List<String> packages) {
        if (packages.isEmpty()) return false;
        try {
            if (packages.size() == 1) {
                context.startActivity(new Intent(intent).setPackage(packages.get(0)));
                return true;
            }
            // With several packages the chooser gets the first as its target and the rest as
            // EXTRA_INITIAL_INTENTS, so only those packages are offered. Example: three packages
            // give one target and two initial intents.
            Intent first = new Intent(intent).setPackage(packages.get(0));
            Intent[] rest = new Intent[packages.size() - 1];
            for (int i = 1; i < packages.size(); i++) {
                rest[i - 1] = new Intent(intent).setPackage(packages.get(i));
            }
            context.startActivity(Intent.createChooser(first, null)
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, rest).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }

    public static boolean systemDark() {
        return systemDark;
    }

    /**
     * The low 7 bits of flags are the item mask. The epoch is sent only when showing with bit 0x80
     * clear. Example: flags 0x85 gives items 5 and epoch 0. The captured generation drops the menu
     * if the view was replaced before the post runs.
     */
    public static void textMenu(boolean show, double x, double y, double w, double h, int flags) {
        int items = flags & 0x7f;
        int epoch = show && (flags & 0x80) == 0 ? appImeEpoch : 0;
        int viewGen = appHandledViewGen;
        main.post(() -> {
            MBView v = view;
            if (v != null && v.viewGen == viewGen) v.textMenu(show, x, y, w, h, items, epoch);
        });
    }

    public static void textMenuOwn(String items) {
        main.post(new TextTask(items, 6));
    }

    /**
     * A smallest width under 600 dp locks to portrait, for example 411 dp; 800 dp leaves
     * orientation unspecified.
     */
    public static int upright(Configuration configuration) {
        return configuration.smallestScreenWidthDp < 600
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    public static void wakeAfter(double delayMs) {
        // A non-exact wake on the current view; with no view scheduleWake ignores it.
        scheduleWake(view, delayMs, false);
    }

    /**
     * Only gaining focus retries an owed show. The log says "none" when nothing was owed,
     * "waiting" when it is still owed, "show" when it was shown.
     */
    public static void windowFocused(boolean hasFocus) {
        if (!hasFocus) return;
        boolean owed = imeOwed;
        showOwedIme();
        log("IME owed: " + (!owed ? "none" : imeOwed ? "waiting" : "show"));
    }

    /** The word around {@code index} packed as start * 2^32 + end, or -1 where there is none. */
    public static double wordAt(String text, int index) {
        if (text == null || text.isEmpty() || index < 0 || index >= text.length()) return -1.0;
        BreakIterator words = BreakIterator.getWordInstance();
        words.setText(text);
        // following gives the boundary after index, and getRuleStatus describes the segment ending
        // there; previous steps back to its start. Example: "hi there" with index 4 gives end 8,
        // start 3, so 3 * 2^32 + 8. With index 2, the space, the status is below WORD_NONE_LIMIT
        // and -1 is returned.
        int end = words.following(index);
        int status = words.getRuleStatus();
        int start = words.previous();
        if (end == BreakIterator.DONE || start == BreakIterator.DONE) return -1.0;
        if (status < BreakIterator.WORD_NONE_LIMIT) return -1.0;
        return start * 4294967296.0 + end;
    }
}
