/*
 * Queues URL-launch requests in a bounded FIFO and runs them one at a time. They run on a single
 * daemon worker thread, started on the first accepted enqueue, or on a caller's thread through
 * drainOne. One lock guards all queue state, and the busy flag keeps the worker and drainOne from
 * running tasks at the same time. Each task must pass its stillWanted gate before it launches, and
 * again before its failure callback goes to Ops.onFailure. shutdown refuses new tasks but lets
 * queued ones finish, and awaitIdle blocks until nothing is queued or running.
 */
package dev.invar;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.function.BooleanSupplier;

final class UrlLaunchQueue {

    /**
     * One queued launch request. onFailed and stillWanted may be null, and runTask treats a null
     * stillWanted as always wanted.
     */
    public static final class Task {
        final boolean customTab;
        final String url;
        final Runnable onFailed;
        final BooleanSupplier stillWanted;

        public Task(boolean customTab, String url, Runnable onFailed,
                BooleanSupplier stillWanted) {
            this.customTab = customTab;
            this.url = url;
            this.onFailed = onFailed;
            this.stillWanted = stillWanted;
        }
    }

    /**
     * Host hooks: launch reports whether the URL was opened, onFailure receives the task's failure
     * callback to deliver, and logError receives each exception the queue catches.
     */
    public interface Ops {
        boolean launch(boolean customTab, String url, Runnable onFailed,
                BooleanSupplier stillWanted);
        void onFailure(Runnable onFailed);
        void logError(String message, Throwable error);
    }

    /**
     * Lets the way the worker thread is started be replaced; enqueue catches anything it throws
     * and withdraws the task.
     */
    public interface ThreadStarter {
        void start(Thread thread);
    }

    static final int DEFAULT_MAX_PENDING = 64;

    private final Ops ops;
    private final int maxPending;
    private final boolean autoStart;
    private final ThreadStarter starter;
    private final Object lock = new Object();
    private final ArrayDeque<Task> pending = new ArrayDeque<>();
    private boolean closed;
    /**
     * True while a task runs, on the worker or in drainOne; both wait for it to clear before
     * taking the next task, so tasks never overlap.
     */
    private boolean busy;
    /**
     * Set only after the starter succeeds and never cleared. A failed start is retried on the next
     * enqueue, and hasWorker stays true after the loop returns.
     */
    private Thread worker;

    public UrlLaunchQueue(Ops ops, int maxPending, boolean autoStart, ThreadStarter starter) {
        this.ops = Objects.requireNonNull(ops, "ops");
        // Capacity is at least one: 0 or -5 both become 1.
        this.maxPending = Math.max(1, maxPending);
        this.autoStart = autoStart;
        this.starter = Objects.requireNonNull(starter, "starter");
    }

    public UrlLaunchQueue(Ops ops, int maxPending, boolean autoStart) {
        this(ops, maxPending, autoStart, new DirectThreadStarter());
    }

    public UrlLaunchQueue(Ops ops) {
        this(ops, DEFAULT_MAX_PENDING, true, new DirectThreadStarter());
    }

    /**
     * Swallows anything the logger throws, so reporting an error cannot break the worker loop or a
     * caller.
     */
    private void logErrorSafely(String where, Throwable err) {
        try { ops.logError(where, err); } catch (Throwable ignored) { }
    }

    /**
     * The gate is checked before launching; a false or throwing stillWanted drops the task without
     * calling onFailed.
     */
    private void runTask(Task task) {
        if (task.stillWanted != null) {
            final boolean wanted;
            try {
                wanted = task.stillWanted.getAsBoolean();
            } catch (Throwable t) {
                logErrorSafely("url-launch gate failed", t);
                return;
            }
            if (!wanted) return;
        }
        boolean launched;
        // A thrown launch counts as a failed launch, so the failure path below still runs.
        try {
            launched = ops.launch(task.customTab, task.url, task.onFailed, task.stillWanted);
        } catch (Throwable t) {
            logErrorSafely("url-launch worker failed", t);
            launched = false;
        }
        // The gate is checked again because the request may have been abandoned during the launch;
        // an unwanted request gets no failure callback.
        if (!launched && task.onFailed != null) {
            if (task.stillWanted != null) {
                final boolean wanted;
                try {
                    wanted = task.stillWanted.getAsBoolean();
                } catch (Throwable t) {
                    logErrorSafely("url-launch gate failed", t);
                    return;
                }
                if (!wanted) return;
            }
            try {
                ops.onFailure(task.onFailed);
            } catch (Throwable t) {
                logErrorSafely("url-launch failure callback failed", t);
            }
        }
    }

    void workerLoop() {
        while (true) {
            final Task task;
            synchronized (lock) {
                // An interrupt ends the worker only once closed; otherwise it keeps waiting.
                // It also waits while drainOne runs a task, so tasks run one at a time.
                while (busy || pending.isEmpty() && !closed) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        if (closed) return;
                    }
                }
                // After shutdown the worker keeps taking queued tasks and returns only once the
                // queue is empty.
                task = pending.pollFirst();
                if (task == null) {
                    if (closed) return;
                    continue;
                }
                busy = true;
            }
            // busy is cleared in finally, so drainOne and awaitIdle waiters wake even if runTask
            // throws.
            try {
                runTask(task);
            } finally {
                synchronized (lock) {
                    busy = false;
                    lock.notifyAll();
                }
            }
        }
    }

    public boolean awaitIdle(long timeoutMillis) {
        // A negative timeout acts as zero: an idle queue still returns true, a busy one returns
        // false at once.
        final long millis = Math.max(0L, timeoutMillis);
        // Clamp so the nanosecond conversion cannot overflow.
        final long timeoutNanos = millis >= 4611686018427L
                ? 4611686018427387903L
                : millis * MILLIS_TO_NANOS;
        // Example: 1500 ms puts the deadline 1_500_000_000 ns ahead.
        final long deadline = System.nanoTime() + timeoutNanos;
        synchronized (lock) {
            // Idle means nothing is queued and no task runs; task completions wake this loop
            // through notifyAll. With no worker and no drainOne caller, a non-empty queue only
            // times out.
            while (!pending.isEmpty() || busy) {
                final long left = deadline - System.nanoTime();
                if (left <= 0) return false;
                // Splits the remaining time for wait(ms, ns): 2_500_000 ns left gives ms 2 and ns
                // 500000.
                final long ms = left / MILLIS_TO_NANOS;
                final int ns = (int) (left % MILLIS_TO_NANOS);
                try {
                    lock.wait(ms, ns);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and reports not idle.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    private static final long MILLIS_TO_NANOS = 1_000_000L;

    /**
     * Runs the oldest task on the caller's thread, after waiting for any task the worker runs.
     * An interrupt during that wait is restored and runs nothing.
     */
    public boolean drainOne() {
        final Task task;
        synchronized (lock) {
            while (busy) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            task = pending.pollFirst();
            if (task == null) return false;
            busy = true;
        }
        try {
            runTask(task);
        } finally {
            synchronized (lock) {
                busy = false;
                lock.notifyAll();
            }
        }
        // True means a task was taken, even if its gate skipped it or its launch failed.
        return true;
    }

    public boolean enqueue(boolean customTab, String url, Runnable onFailed) {
        return enqueue(customTab, url, onFailed, null);
    }

    public boolean enqueue(boolean customTab, String url, Runnable onFailed,
                           BooleanSupplier stillWanted) {
        // A null or empty URL is refused before the lock is taken.
        if (url == null || url.isEmpty()) return false;
        synchronized (lock) {
            // Refused after shutdown or when maxPending tasks are already waiting; a task that is
            // running does not count.
            if (closed || pending.size() >= maxPending) return false;
            pending.addLast(new Task(customTab, url, onFailed, stillWanted));
            // The worker is created lazily on the first accepted task; without autoStart, tasks
            // wait for drainOne.
            if (autoStart && worker == null) {
                final Thread w = new Thread(this::workerLoop, "mbui-url-launch");
                w.setDaemon(true);
                try {
                    starter.start(w);
                    worker = w;
                } catch (Throwable t) {
                    // Under the lock, the last element is the task just added, so this withdraws
                    // exactly that task.
                    pending.pollLast();
                    logErrorSafely("url-launch worker start failed", t);
                    return false;
                }
            }
            // Wakes the worker if it is waiting for work.
            lock.notifyAll();
            return true;
        }
    }

    public boolean hasWorker() {
        synchronized (lock) {
            return worker != null;
        }
    }

    public int pendingCount() {
        synchronized (lock) {
            return pending.size();
        }
    }

    public void shutdown() {
        synchronized (lock) {
            // Neither interrupts nor joins the worker, which finishes the queued tasks and then
            // exits; drainOne still runs tasks after shutdown.
            closed = true;
            lock.notifyAll();
        }
    }
}
