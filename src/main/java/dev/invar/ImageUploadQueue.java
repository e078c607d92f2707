package dev.invar;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

final class ImageUploadQueue {
    // Pre-draw work is deferred while the last upload slice is more recent
    // than this.
    static final long IDLE_SLICE_INTERVAL_NS = 14_000_000L;
    // Pre-draw work is deferred while the last present is more recent than this.
    static final long ACTIVE_SWAP_WINDOW_NS = 35_000_000L;

    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<>();

    private static void runOne(Runnable pendingTask, Consumer<RuntimeException> onError) {
        try {
            pendingTask.run();
        } catch (RuntimeException failure) {
            // With a null onError the failure is dropped. Throwables other than RuntimeException
            // propagate.
            if (onError != null) {
                onError.accept(failure);
            }
        }
    }

    /**
     * A zero timestamp means none recorded. For example, a present 20 ms ago defers, and a present
     * 40 ms ago with a slice 10 ms ago still defers.
     */
    public static boolean shouldDeferPreDraw(
            long now,
            long lastPresentNs,
            long lastSliceNs,
            boolean droppedFrame) {
        if (droppedFrame) {
            return true;
        }
        if (lastPresentNs != 0L
                && now - lastPresentNs < ACTIVE_SWAP_WINDOW_NS) {
            return true;
        }
        return lastSliceNs != 0L
                && now - lastSliceNs < IDLE_SLICE_INTERVAL_NS;
    }

    public void drainAll(Consumer<RuntimeException> onError) {
        for (Runnable pendingTask; (pendingTask = queue.poll()) != null; ) {
            runOne(pendingTask, onError);
        }
    }

    // Runs at least one task, then more while the elapsed time stays under
    // the budget and maxTasks is not reached. Returns whether work remains.
    public boolean drainBudget(
            long budgetNanos,
            int maxTasks,
            LongSupplier nanoClock,
            Consumer<RuntimeException> onError) {
        // maxTasks <= 0 runs one task. The budget is checked only after the first task, so one
        // task always runs if queued.
        int granted = Math.max(1, maxTasks);
        long startedAt = nanoClock.getAsLong();
        for (int run = 0; run < granted; run++) {
            if (run > 0
                    && nanoClock.getAsLong() - startedAt >= budgetNanos) {
                break;
            }
            Runnable pendingTask = queue.poll();
            if (pendingTask == null) {
                // Returns false as soon as the queue is found empty.
                return false;
            }
            runOne(pendingTask, onError);
        }
        return !queue.isEmpty();
    }

    public void enqueue(Runnable task) {
        // A null task is ignored.
        if (task != null) {
            queue.add(task);
        }
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public int size() {
        return queue.size();
    }
}
