/*
 * Routes notification work (shows, cancels, permission refreshes and drive calls) through one FIFO
 * queue guarded by a single lock. Tasks go to the injected Ops either on a lazily started daemon
 * worker or inline through stepOne and drainInline. Callers that need an outcome wait on the same
 * lock, with a deadline, until the runner marks the task done. Permission state is re-read by a
 * shared refresh task, whose reading is applied only if no newer request bumped the generation
 * counter meanwhile. One drive is tracked at a time, so a repeated tap with the same id can rejoin
 * or collect a run that outlived its caller's wait.
 */
package dev.invar;

import java.util.ArrayDeque;
import java.util.Objects;

final class NoticesQueue {

    static final int PERM_UNKNOWN = 0;
    static final int PERM_GRANTED = 1;
    static final int PERM_DENIED = 2;
    static final int PERM_ASK = 3;
    /**
     * Initial state, set again whenever the state must be re-probed; a refresh that reads nothing
     * usable turns it into PERM_UNKNOWN.
     */
    static final int PERM_PENDING = 5;
    // drive(): -1 when the wait timed out or another drive is still busy,
    // -2 when the drive itself failed.
    static final int DRIVE_TIMEOUT = -1;
    static final int DRIVE_ERROR = -2;

    public interface Ops {
        void show(Object ctx, String tag, String title, String body, String opens);
        boolean ensureChannel(Object ctx, String channel, boolean external);
        void cancel(Object ctx, String tag);
        int readPermission(Object ctx);
        void requestFrame();
        int drive(Object ctx, boolean tap, String id);
    }

    private final Ops ops;
    /**
     * When false no thread is created, and queued tasks run only when a caller invokes stepOne or
     * drainInline.
     */
    private final boolean autoStart;
    private final Runnable onWorkerStart;

    private final Object lock = new Object();
    private final ArrayDeque<Task> queue = new ArrayDeque<>();
    private Object permCtx;
    /**
     * Bumped by every permission request; runRefresh drops a reading whose snapshot no longer
     * matches, so a stale probe cannot overwrite newer state.
     */
    private long permGen;
    private int permState = PERM_PENDING;
    /**
     * -1 means no answer is held, 1 granted, 0 not granted.
     */
    private int pendingAnswer = -1;
    /**
     * refreshInFlight marks a probe running outside the lock, refreshAgain records a request that
     * arrived during it, and refreshQueued keeps REFRESH_TASK in the queue at most once.
     */
    private boolean refreshInFlight;
    private boolean refreshAgain;
    private boolean refreshQueued;
    /**
     * Channel last ensured successfully for plain shows, so repeated shows on one channel skip
     * ensureChannel.
     */
    private String lastChannelName;
    /**
     * The single drive a later drive call can rejoin or collect; a different drive is refused with
     * DRIVE_TIMEOUT while this one is unfinished.
     */
    private Task activeDrive;
    private boolean workerStarted;

    public NoticesQueue(Ops ops, boolean autoStart, Runnable onWorkerStart) {
        this.ops = Objects.requireNonNull(ops, "ops");
        this.autoStart = autoStart;
        this.onWorkerStart = onWorkerStart;
    }

    public void enqueueShow(Object ctx, String channel, String tag, String title, String body, String opens) {
        enqueue(new Task(Kind.SHOW, ctx, channel, tag, title, body, opens, false, null, null, false));
    }

    public void enqueueExternalShow(
            Object ctx, String channel, String tag, String title, String body, String opens, Runnable onDone
    ) {
        enqueue(new Task(Kind.EXTERNAL_SHOW, ctx, channel, tag, title, body, opens, false, null, onDone, false));
    }

    public boolean showExternalAwait(
            Object ctx, String channel, String tag, String title, String body, String opens, long timeoutMs
    ) {
        Task task = new Task(Kind.EXTERNAL_SHOW, ctx, channel, tag, title, body, opens, false, null, null, true);
        // On timeout the task is not withdrawn, so it may still show after false is returned.
        enqueue(task);
        // True only when the show ran through; a show or channel op that threw leaves result 0.
        if (!awaitTask(task, timeoutMs)) return false;
        synchronized (lock) {
            return task.result == 1;
        }
    }

    public void enqueueCancel(Object ctx, String tag) {
        enqueue(new Task(Kind.CANCEL, ctx, null, tag, null, null, null, false, null, null, false));
    }

    public void bindContext(Object ctx) {
        synchronized (lock) {
            // A null ctx keeps the previous one; unlike the refresh methods this neither bumps
            // permGen nor schedules a probe.
            if (ctx != null) permCtx = ctx;
        }
    }

    public void requestRefresh(Object ctx, boolean resetState) {
        synchronized (lock) {
            if (ctx != null) permCtx = ctx;
            permGen++;
            if (resetState) permState = PERM_PENDING;
            scheduleRefreshLocked();
        }
    }

    public void onPermissionResult(Object ctx, boolean pending, boolean granted, boolean shouldShowRationale) {
        synchronized (lock) {
            if (ctx != null) permCtx = ctx;
            permGen++;
            if (pending) {
                // Still undecided: probe again and drop any held answer.
                permState = PERM_PENDING;
                pendingAnswer = -1;
            } else {
                // For example, a denial with shouldShowRationale true becomes PERM_ASK, and
                // without it PERM_DENIED.
                permState = granted ? PERM_GRANTED
                        : shouldShowRationale ? PERM_ASK : PERM_DENIED;
                // Held until takeAnswer() collects it.
                pendingAnswer = granted ? 1 : 0;
            }
            scheduleRefreshLocked();
        }
        // Called after the lock is released; a failure to request a frame is swallowed so the
        // recorded result stands.
        try {
            ops.requestFrame();
        } catch (RuntimeException ignored) {
        }
    }

    public void onResumeRefresh(Object ctx) {
        synchronized (lock) {
            if (ctx != null) permCtx = ctx;
            permGen++;
            // Re-probe the state only when no popup answer is waiting.
            if (pendingAnswer == -1) permState = PERM_PENDING;
            scheduleRefreshLocked();
        }
    }

    public int permissionState() {
        synchronized (lock) {
            return permState;
        }
    }

    /**
     * One-shot: a second call without a new result returns -1.
     */
    public int takeAnswer() {
        synchronized (lock) {
            int answer = pendingAnswer;
            pendingAnswer = -1;
            return answer;
        }
    }

    public int drive(Object ctx, boolean tap, String id, long timeoutMs) {
        Task task;
        synchronized (lock) {
            if (activeDrive != null) {
                // Same tap id as the tracked drive: return its stored result if it finished,
                // otherwise wait on that same task instead of queueing a duplicate.
                if (tap && activeDrive.tap && Objects.equals(activeDrive.id, id)) {
                    if (activeDrive.done) {
                        int result = activeDrive.result;
                        activeDrive = null;
                        return result;
                    }
                    // Cleared so that if the run finishes during this wait, runTask keeps
                    // activeDrive and this caller reads the result.
                    activeDrive.timedOut = false;
                    task = activeDrive;
                } else {
                    // A finished drive that no caller collected is discarded here and replaced.
                    if (!activeDrive.done) return DRIVE_TIMEOUT;
                    activeDrive = null;
                    task = new Task(Kind.DRIVE, ctx, null, null, null, null, null, tap, id, null, true);
                    activeDrive = task;
                    enqueueLocked(task);
                }
            } else {
                task = new Task(Kind.DRIVE, ctx, null, null, null, null, null, tap, id, null, true);
                activeDrive = task;
                enqueueLocked(task);
            }
        }

        awaitTask(task, timeoutMs);
        synchronized (lock) {
            if (!task.done) {
                // Never started: withdraw it; cancelled also covers a task already polled but not
                // yet marked started, which runTask then skips.
                if (!task.started) {
                    queue.remove(task);
                    task.cancelled = true;
                    if (activeDrive == task) activeDrive = null;
                    return DRIVE_TIMEOUT;
                }
                // Already running: leave it tracked and let runTask decide on completion whether a
                // later tap may still collect the result.
                task.timedOut = true;
                return DRIVE_TIMEOUT;
            }
            int result = task.result;
            if (activeDrive == task) activeDrive = null;
            return result;
        }
    }

    public int drainInline() {
        int executed = 0;
        while (stepOne()) executed++;
        return executed;
    }

    public boolean stepOne() {
        Task task;
        synchronized (lock) {
            // Only the poll is locked; the task runs on the caller's thread with the lock
            // released.
            task = queue.pollFirst();
        }
        if (task == null) return false;
        runTask(task);
        return true;
    }

    private void enqueue(Task task) {
        synchronized (lock) {
            enqueueLocked(task);
        }
    }

    private void enqueueLocked(Task task) {
        queue.addLast(task);
        // The worker is created at most once, on the first enqueue after construction.
        if (autoStart && !workerStarted) {
            workerStarted = true;
            Thread worker = new Thread(this::workerLoop, "mbui-notices");
            worker.setDaemon(true);
            worker.start();
        }
        // Wakes the worker waiting for work as well as callers in awaitTask, which recheck their
        // own task's done flag.
        lock.notifyAll();
    }

    void workerLoop() {
        if (onWorkerStart != null) {
            try {
                // Runs once on the worker thread before any task; its failure does not stop the
                // loop.
                onWorkerStart.run();
            } catch (RuntimeException ignored) {
            }
        }
        while (true) {
            Task task;
            synchronized (lock) {
                while (queue.isEmpty()) {
                    try {
                        // Interrupts are ignored and the worker keeps waiting, so the loop never
                        // exits.
                        lock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
                task = queue.pollFirst();
            }
            runTask(task);
        }
    }

    private void runTask(Task task) {
        if (task.kind == Kind.REFRESH) {
            runRefresh();
            return;
        }

        if (task.kind == Kind.DRIVE) {
            synchronized (lock) {
                // A drive withdrawn by a timed-out caller is skipped entirely, including the
                // completion bookkeeping below.
                if (task.cancelled) return;
                task.started = true;
            }
        }

        // If the op throws, a drive reports DRIVE_ERROR and any other awaitable task reports 0; an
        // external show that completes reports 1.
        int result = task.kind == Kind.DRIVE ? DRIVE_ERROR : 0;
        try {
            switch (task.kind) {
                case SHOW -> {
                    // Ensure the channel before show, once per transition to it.
                    // A failed ensure still shows, but it isn't remembered,
                    // so a later show re-attempts creation.
                    if (task.channel != null
                            && !task.channel.equals(lastChannelName)
                            && ops.ensureChannel(task.ctx, task.channel, false)) {
                        lastChannelName = task.channel;
                    }
                    ops.show(task.ctx, task.tag, task.title, task.body, task.opens);
                }
                case EXTERNAL_SHOW -> {
                    // Ensure the external channel every time, then show.
                    ops.ensureChannel(task.ctx, task.channel, true);
                    ops.show(task.ctx, task.tag, task.title, task.body, task.opens);
                    result = 1;
                }
                case CANCEL -> ops.cancel(task.ctx, task.tag);
                case DRIVE ->
                        result = ops.drive(task.ctx, task.tap, task.id);
                default -> {
                }
            }
        } catch (RuntimeException ignored) {
        } finally {
            // Non-awaitable tasks keep no result; only drives need the activeDrive update.
            if (task.awaitable || task.kind == Kind.DRIVE) {
                synchronized (lock) {
                    if (task.awaitable) {
                        task.result = result;
                        task.done = true;
                    }
                    if (task.kind == Kind.DRIVE && activeDrive == task) {
                        // For example, a tap drive whose caller timed out and which returns 1
                        // stays tracked for the next tap with the same id; any other result, or a
                        // non-tap drive, is forgotten.
                        if (task.timedOut
                                && (!task.tap
                                || result != 1)) {
                            activeDrive = null;
                        }
                    }
                    lock.notifyAll();
                }
            }
            // Runs even if the op threw, outside the lock, on whichever thread ran the task.
            if (task.onDone != null) {
                try {
                    task.onDone.run();
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Takes a snapshot of the generation and context, probes the permission without holding the
     * lock, then applies the reading only if nothing changed meanwhile.
     */
    private void runRefresh() {
        long gen;
        Object ctx;
        synchronized (lock) {
            refreshQueued = false;
            refreshInFlight = true;
            refreshAgain = false;
            gen = permGen;
            ctx = permCtx;
        }

        int observed = PERM_UNKNOWN;
        if (ctx != null) {
            try {
                observed = ops.readPermission(ctx);
            } catch (RuntimeException ignored) {
                observed = PERM_UNKNOWN;
            }
        }
        // Zero, negative values and failed reads all count as PERM_UNKNOWN.
        if (observed <= 0) observed = PERM_UNKNOWN;

        boolean repaint = false;
        synchronized (lock) {
            refreshInFlight = false;
            if (gen == permGen) {
                if (observed != PERM_UNKNOWN) {
                    if (observed != permState) {
                        permState = observed;
                        repaint = true;
                    }
                    // A waiting popup answer follows this fresh reading.
                    if (pendingAnswer != -1) {
                        pendingAnswer = observed == PERM_GRANTED ? 1 : 0;
                    }
                } else if (permState == PERM_PENDING) {
                    // A pending state with no usable reading resolves to PERM_UNKNOWN rather than
                    // staying pending.
                    permState = PERM_UNKNOWN;
                    repaint = true;
                }
            }
            // A request that came in during the probe gets exactly one follow-up refresh, queued
            // directly without starting a worker.
            if (refreshAgain) {
                refreshAgain = false;
                if (!refreshQueued) {
                    refreshQueued = true;
                    queue.addLast(REFRESH_TASK);
                    lock.notifyAll();
                }
            }
        }
        if (repaint) {
            try {
                ops.requestFrame();
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void scheduleRefreshLocked() {
        // A probe is running, so just mark that another is needed; runRefresh queues it when the
        // current one ends.
        if (refreshInFlight) {
            refreshAgain = true;
            return;
        }
        if (!refreshQueued) {
            refreshQueued = true;
            enqueueLocked(REFRESH_TASK);
        }
    }

    private boolean awaitTask(Task task, long timeoutMs) {
        // Negative timeouts act as zero, returning false at once unless the task is already done.
        long deadline = System.nanoTime() + Math.max(0, timeoutMs) * 1_000_000L;
        synchronized (lock) {
            while (!task.done) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) return false;
                // For example, 1,500,000 ns remaining waits 1 ms plus 500,000 ns; the loop
                // recomputes after each wakeup.
                long waitMs = remaining / 1_000_000L;
                int waitNanos = (int) (remaining % 1_000_000L);
                try {
                    lock.wait(waitMs, waitNanos);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and reports a timeout.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    public enum Kind { SHOW, EXTERNAL_SHOW, CANCEL, DRIVE, REFRESH }

    /**
     * One shared instance stands for every refresh request; refreshQueued prevents it from sitting
     * in the queue twice.
     */
    private static final Task REFRESH_TASK =
            new Task(Kind.REFRESH, null, null, null, null, null, null, false, null, null, false);

    /**
     * The final fields describe the request; done, timedOut, started, cancelled and result are
     * read and written under the queue's lock.
     */
    public static final class Task {
        final Kind kind;
        final Object ctx;
        final String channel;
        final String tag;
        final String title;
        final String body;
        final String opens;
        final boolean tap;
        final String id;
        final Runnable onDone;
        final boolean awaitable;
        boolean done;
        boolean timedOut;
        boolean started;
        boolean cancelled;
        int result;

        public Task(
                Kind kind, Object ctx, String channel, String tag, String title, String body,
                String opens, boolean tap, String id, Runnable onDone, boolean awaitable
        ) {
            this.kind = kind;
            this.ctx = ctx;
            this.channel = channel;
            this.tag = tag;
            this.title = title;
            this.body = body;
            this.opens = opens;
            this.tap = tap;
            this.id = id;
            this.onDone = onDone;
            this.awaitable = awaitable;
        }
    }
}
