/*
 * Measures how long a bar switch takes, from the tap to the drawn frame and to each followed
 * topic's arrival, and queues the results as telemetry. start() wraps each activity window in
 * Touches, which stores the last touch-up time in lastUp. placed() opens a Switch and starts its
 * frame ticking, built() and decoded() fill it in, and settle() or a watchdog passes it to
 * finish(). finish() builds the JSON off the lock, and send() batches it. Switch state, current,
 * seen and left are guarded by lock, while the outgoing queue is guarded by its own monitor.
 */
package dev.gallanor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ActionMode;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Times a bar switch from the tap to its first drawn frame and to the arrival of the
 * topics it followed, and reports each switch as a "bar_switch" telemetry event.
 * A watchdog closes a switch after three seconds.
 */
final class BarTiming {

    private static final String TAG = "StillfailTiming";
    private static final long TAP_MS = 1000L;
    /* The longest a switch is tracked before it is closed. */
    private static final long LONGEST_MS = 3000L;
    /**
     * Delay after the first event enters an empty queue before flush() sends whatever has
     * gathered.
     */
    private static final long BATCH_MS = 60_000L;
    /**
     * Queue size at which send() sends at once instead of waiting for the timer.
     */
    private static final int BATCH = 20;
    /**
     * Choreographer.getInstance() is per thread, so frame callbacks are posted through this
     * handler to land on the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards current, seen, left and every mutable field of Switch and Topic.
     */
    private static final Object lock = new Object();

    /* Telemetry events wait here and go out in batches. */
    private static volatile Context context;
    /**
     * Guarded by synchronizing on the list itself, never by lock.
     */
    private static final List<JSONObject> waiting = new ArrayList<>();

    /**
     * Topics ever placed from or to; seen.add(to) returning true marks a switch as the first visit
     * to that topic.
     */
    private static final HashSet<String> seen = new HashSet<>();
    /**
     * Nanosecond time each topic was last left, used to derive awayMs when it is shown again.
     */
    private static final HashMap<String, Long> left = new HashMap<>();
    /**
     * Nanoseconds of the last touch-up, written during touch dispatch and read by placed().
     */
    private static volatile long lastUp;

    /**
     * The switch in flight, or null once it has finished.
     */
    private static Switch current;

    private BarTiming() {}

    /**
     * Must run before activities are created, because only onActivityCreated wraps windows; it
     * also stores the context that send() needs.
     */
    public static void start(Application app) {
        context = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) {
                Window window = activity.getWindow();
                Window.Callback cb = window.getCallback();
                // The instanceof check keeps a window from being wrapped twice, and a null
                // callback is left alone.
                if (cb != null && !(cb instanceof Touches)) window.setCallback(new Touches(cb));
            }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle out) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * Event time is in milliseconds and is scaled to nanoseconds, so 12_345 ms becomes
     * 12_345_000_000 to compare with viewCreated.
     */
    public static void touched(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) lastUp = event.getEventTime() * 1_000_000L;
    }

    /**
     * viewCreated is in nanoseconds; an empty from means the switch has no source.
     */
    public static void placed(String from, String to, long viewCreated) {
        Switch active;
        synchronized (lock) {
            /* A new click supersedes the old switch. */
            if (current != null) finish(current, true);

            String source = from.isEmpty() ? null : from;
            if (source != null) {
                left.put(source, viewCreated);
                seen.add(source);
            }
            long up = lastUp;
            // The tap counts as the touch only if it came at most one second before the view. For
            // example, up 5_000_000_000 and viewCreated 5_400_000_000 differ by 400 ms, so tap is
            // up; with a gap of 1.2 s, tap falls back to viewCreated.
            boolean touched = up != 0 && viewCreated - up >= 0 && viewCreated - up <= 1_000_000_000L;
            Long awayMs = left.get(to);
            active = new Switch(source, to, touched ? up : viewCreated, touched,
                    viewCreated, seen.add(to), awayMs == null ? null : (viewCreated - awayMs) / 1_000_000);
            current = active;
        }
        // Frame ticking starts on the main thread's Choreographer and stops itself once the switch
        // is done.
        main.post(() -> Choreographer.getInstance().postFrameCallback(active.ticking));
        // Watchdog that closes a switch after LONGEST_MS; if the switch already finished, the done
        // check in finish() makes this a no-op.
        main.postDelayed(() -> {
            synchronized (lock) { finish(active, false); }
        }, LONGEST_MS);
    }

    /**
     * Converts a nanosecond span to milliseconds with two decimals. For example, 12_345_678 ns
     * becomes 1234.5678, rounds to 1235 and gives 12.35; a zero at either end means the step never
     * happened and yields null.
     */
    private static Double elapsedMs(long start, long end) {
        return start == 0 || end == 0 ? null : Math.round((end - start) / 10_000.0) / 100.0;
    }

    public static void built(String topic, long at) {
        Switch active;
        synchronized (lock) {
            active = current;
            // Only the first build of the current switch's target topic is taken; later or
            // unrelated builds are ignored.
            if (active == null || !active.to.equals(topic) || active.built != 0L) return;
            active.built = at;
        }
        /* The composed result is drawn on the next frame. */
        main.post(() -> Choreographer.getInstance().postFrameCallback(time -> {
            synchronized (lock) {
                // Stamped with System.nanoTime inside the callback rather than the frame's own
                // time argument.
                active.frame = System.nanoTime();
                settle(active);
            }
        }));
    }

    /* Joins a topic to the switch in flight; decoded() later records its arrival. */
    public static boolean followed(int routine, String topic, long begin) {
        // Returns true only if the routine was joined, so the caller knows whether to report its
        // decode.
        synchronized (lock) {
            Switch active = current;
            if (active == null || active.done) return false;

            /* Events more than half a second after the build do not belong to the switch. */
            if (active.built != 0L && begin - active.built > 500_000_000L) return false;
            // The first begin for a routine is kept, and duplicates are refused.
            if (active.topics.containsKey(routine)) return false;

            active.topics.put(routine, new Topic(topic, begin));
            return true;
        }
    }

    /**
     * A negative byte count marks the topic as failed; only the first arrival per topic is
     * recorded.
     */
    public static void decoded(int routine, int bytes, String parts, long decodedAt) {
        synchronized (lock) {
            Switch active = current;
            if (active == null) return;
            Topic topic = active.topics.get(routine);
            if (topic == null || topic.arrived != 0L) return;

            topic.arrived = decodedAt;
            topic.bytes = bytes;
            // parts must be JSON object text, because finish() parses it with new JSONObject, and
            // a parse failure drops the whole event in the catch there.
            topic.parts = parts == null ? "" : parts;
            topic.failed = bytes < 0;
            settle(active);
        }
    }

    /**
     * Called with lock held. A switch with no followed topics settles as soon as its frame is
     * drawn.
     */
    private static void settle(Switch active) {
        /* A switch settles once its frame is drawn and every topic has arrived. */
        if (active.frame == 0L) return;
        for (Topic topic : active.topics.values()) {
            if (topic.arrived == 0L) return;
        }
        finish(active, false);
    }

    /**
     * Called with lock held; done makes repeat calls no-ops, so the watchdog, a later click and
     * settle() can all reach it safely.
     */
    private static void finish(Switch active, boolean cut) {
        if (active.done) return;
        active.done = true;
        // current is cleared only if no newer switch has already replaced it.
        if (current == active) current = null;

        // Copied under the lock because the lambda below reads it on another thread.
        List<Topic> topics = new ArrayList<>(active.topics.values());
        /* Keep only the frames up to the drawn one. */
        List<Long> clean = new ArrayList<>();
        // With no drawn frame, every ticked frame is kept.
        for (long f : active.frames) if (active.frame == 0L || f <= active.frame) clean.add(f);
        List<Double> frames = new ArrayList<>();
        // Gaps are in milliseconds with one decimal; for example, 16_683_000 ns gives 166.83,
        // rounds to 167 and becomes 16.7.
        for (int i = 1; i < clean.size(); i++) frames.add(Math.round((clean.get(i) - clean.get(i - 1)) / 100_000.0) / 10.0);
        /* Wall-clock time of the tap. */
        long base = System.currentTimeMillis() - (System.nanoTime() - active.tap) / 1_000_000;
        // The JSON is built and sent through Crashes.runTelemetry outside the lock, and any
        // exception silently drops this switch's event.
        Crashes.runTelemetry(() -> {
            try {
                JSONObject props = new JSONObject();
                props.put("from", active.from == null ? JSONObject.NULL : active.from);
                props.put("to", active.to);
                props.put("first", active.first);
                if (active.awayMs != null) props.put("away_ms", active.awayMs);
                props.put("touched", active.touched);
                put(props, "place_ms", elapsedMs(active.tap, active.placed));
                put(props, "composed_ms", elapsedMs(active.tap, active.built));
                put(props, "frame_ms", elapsedMs(active.tap, active.frame));
                // A switch with no drawn frame is reported as cut even when the watchdog closed
                // it.
                props.put("cut", cut || active.frame == 0L);

                // Counts the kept frame timestamps; the list of gaps holds one fewer entry.
                props.put("frames", clean.size());
                Double longest = null;
                for (Double f : frames) if (longest == null || f > longest) longest = f;
                put(props, "longest_frame_ms", longest);
                JSONArray frameMs = new JSONArray();
                // At most the first 30 gaps are listed, while longest_frame_ms covers all of them.
                for (int i = 0; i < frames.size() && i < 30; i++) frameMs.put(frames.get(i));
                props.put("frame_gaps_ms", frameMs);

                /* core_ms runs from following a topic to its arrival; tap_shown_ms from the tap. */
                props.put("topics_count", topics.size());
                JSONArray entries = new JSONArray();
                for (Topic topic : topics) {
                    JSONObject entry = new JSONObject();
                    entry.put("topic", topic.name);
                    put(entry, "core_ms", elapsedMs(topic.at, topic.arrived));
                    put(entry, "tap_shown_ms", elapsedMs(active.tap, topic.arrived));
                    // bytes stays -1 until a decode is recorded, and a negative decode count is
                    // left out here.
                    if (topic.bytes >= 0) entry.put("bytes", topic.bytes);
                    if (!topic.parts.isEmpty()) entry.put("parts", new JSONObject(topic.parts));
                    if (topic.failed) entry.put("failed", true);
                    entries.put(entry);
                }
                props.put("topics", entries);
                Log.i(TAG, "bar_switch " + props);
                send(base, props);
            } catch (Exception ignored) {}
        });
    }

    /**
     * A missing duration is written as JSON null, so the key is always present.
     */
    private static void put(JSONObject props, String key, Double ms) throws JSONException {
        props.put(key, ms == null ? JSONObject.NULL : ms);
    }

    /**
     * tap is the wall-clock millisecond time of the tap and becomes the event timestamp.
     */
    private static void send(long tap, JSONObject props) throws JSONException {
        /* Nothing is sent without a key or an account. */
        if (!Crashes.hasKey() || context == null) return;
        String distinct = Crashes.account(context);
        if (distinct == null) return;

        // Props are copied by re-parsing, and device keys with the same name overwrite them.
        JSONObject merged = new JSONObject(props.toString());
        JSONObject device = Crashes.device();
        Iterator<String> keys = device.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            merged.put(key, device.get(key));
        }
        JSONObject entry = new JSONObject()
                .put("event", "bar_switch")
                .put("distinct_id", distinct)
                .put("uuid", UUID.randomUUID().toString())
                .put("timestamp", Crashes.iso(tap))
                .put("properties", merged);

        List<JSONObject> ready;
        synchronized (waiting) {
            waiting.add(entry);
            // Only the event that makes the queue non-empty schedules a flush, so one timer covers
            // each batch.
            if (waiting.size() == 1) main.postDelayed(BarTiming::flush, BATCH_MS);
            if (waiting.size() < BATCH) return;
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        // Sent outside the queue's monitor, on the caller's thread.
        sendBatchQuietly(context, ready);
    }

    /**
     * Runs on the main thread from the handler and hands the network send to Crashes.runTelemetry.
     */
    private static void flush() {
        Context active = context;
        if (active == null) return;
        List<JSONObject> ready;
        synchronized (waiting) {
            if (waiting.isEmpty()) return;
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        Crashes.runTelemetry(() -> sendBatchQuietly(active, ready));
    }

    /**
     * Any exception is swallowed, and those events are lost.
     */
    private static void sendBatchQuietly(Context context, List<JSONObject> events) {
        try {
            Crashes.send(context, events);
        } catch (Exception ignored) {}
    }

    /**
     * One bar switch in flight; its mutable fields are changed only while lock is held.
     */
    public static final class Switch {
        final String from, to;
        final long tap, placed;
        final boolean touched, first;
        final Long awayMs;
        /**
         * Insertion order keeps topics in the order they were followed, which is the order the
         * report lists them.
         */
        final LinkedHashMap<Integer, Topic> topics = new LinkedHashMap<>();
        final List<Long> frames = new ArrayList<>();
        /**
         * Zero means not yet built or not yet drawn.
         */
        long built, frame;
        boolean done;

        /**
         * Records every frame time until the switch is done or 200 frames are stored, then
         * re-posts itself outside the lock for the next frame.
         */
        final Choreographer.FrameCallback ticking = new Choreographer.FrameCallback() {
            @Override public void doFrame(long time) {
                synchronized (lock) {
                    if (done || frames.size() >= 200) return;
                    frames.add(time);
                }
                Choreographer.getInstance().postFrameCallback(this);
            }
        };

        public Switch(String from, String to, long tap, boolean touched, long placed, boolean first, Long awayMs) {
            this.from = from; this.to = to; this.tap = tap;
            this.touched = touched; this.placed = placed;
            this.first = first; this.awayMs = awayMs;
        }
    }

    /**
     * at is the follow time and arrived is the decode time, both in nanoseconds; arrived stays 0
     * until decoded() fills it.
     */
    public static final class Topic {
        final String name;
        final long at;
        long arrived;
        int bytes = -1;
        String parts = "";
        boolean failed;
        public Topic(String name, long at) { this.name = name; this.at = at; }
    }

    /** Wraps a window callback to record when a touch goes up. */
    public static final class Touches implements Window.Callback {
        private final Window.Callback delegate;
        public Touches(Window.Callback delegate) { this.delegate = delegate; }
        /**
         * The touch is recorded before delegating, so it counts even if the delegate consumes the
         * event.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event) { touched(event); return delegate.dispatchTouchEvent(event); }
        /**
         * Every callback other than touch dispatch is forwarded unchanged.
         */
        @Override public boolean dispatchKeyEvent(KeyEvent event) { return delegate.dispatchKeyEvent(event); }
        @Override public boolean dispatchKeyShortcutEvent(KeyEvent event) { return delegate.dispatchKeyShortcutEvent(event); }
        @Override public boolean dispatchTrackballEvent(MotionEvent event) { return delegate.dispatchTrackballEvent(event); }
        @Override public boolean dispatchGenericMotionEvent(MotionEvent event) { return delegate.dispatchGenericMotionEvent(event); }
        @Override public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) { return delegate.dispatchPopulateAccessibilityEvent(event); }
        @Override public View onCreatePanelView(int featureId) { return delegate.onCreatePanelView(featureId); }
        @Override public boolean onCreatePanelMenu(int featureId, Menu menu) { return delegate.onCreatePanelMenu(featureId, menu); }
        @Override public boolean onPreparePanel(int featureId, View view, Menu menu) { return delegate.onPreparePanel(featureId, view, menu); }
        @Override public boolean onMenuOpened(int featureId, Menu menu) { return delegate.onMenuOpened(featureId, menu); }
        @Override public boolean onMenuItemSelected(int featureId, MenuItem item) { return delegate.onMenuItemSelected(featureId, item); }
        @Override public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) { delegate.onWindowAttributesChanged(attrs); }
        @Override public void onContentChanged() { delegate.onContentChanged(); }
        @Override public void onWindowFocusChanged(boolean hasFocus) { delegate.onWindowFocusChanged(hasFocus); }
        @Override public void onAttachedToWindow() { delegate.onAttachedToWindow(); }
        @Override public void onDetachedFromWindow() { delegate.onDetachedFromWindow(); }
        @Override public void onPanelClosed(int featureId, Menu menu) { delegate.onPanelClosed(featureId, menu); }
        @Override public boolean onSearchRequested() { return delegate.onSearchRequested(); }
        @Override public boolean onSearchRequested(SearchEvent event) { return delegate.onSearchRequested(event); }
        @Override public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) { return delegate.onWindowStartingActionMode(callback); }
        @Override public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) { return delegate.onWindowStartingActionMode(callback, type); }
        @Override public void onActionModeStarted(ActionMode mode) { delegate.onActionModeStarted(mode); }
        @Override public void onActionModeFinished(ActionMode mode) { delegate.onActionModeFinished(mode); }
        @Override public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) { delegate.onProvideKeyboardShortcuts(data, menu, deviceId); }
        @Override public void onPointerCaptureChanged(boolean hasCapture) { delegate.onPointerCaptureChanged(hasCapture); }
    }
}
