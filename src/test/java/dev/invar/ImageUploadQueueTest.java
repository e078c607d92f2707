/*
 * Drives an ImageUploadQueue through a budgeted drain, a zero-budget drain and a full drain, then
 * checks its static deferral rule. Five tasks are queued and the second one throws. drainBudget
 * returns true while tasks remain and false once the queue is empty.
 */
package dev.invar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Budgeted GL image uploads. */
public class ImageUploadQueueTest {

    @Test
    public void drainsWithinBudgetAndDefersNearAFrame() {
        ImageUploadQueue queue = new ImageUploadQueue();
        List<String> done = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            int n = i;
            queue.enqueue(() -> {
                if (n == 1) throw new IllegalStateException("bad image");
                done.add("up " + n);
            });
        }
        // By the counts asserted below, the null adds no task: five are queued, three run in the
        // first pass, one runs in the second, and one is left.
        queue.enqueue(null);
        long[] clock = {0};
        // Each upload takes 4 ms of a 10 ms budget: the third ends the pass, a failure is told.
        assertTrue(queue.drainBudget(10_000_000, 8, () -> clock[0] += 4_000_000, e -> done.add(e.getMessage())));
        assertEquals(List.of("up 0", "bad image", "up 2"), done);
        // At most maxTasks run, and always at least one.
        assertTrue(queue.drainBudget(0, 0, () -> 0, null));
        assertEquals(1, queue.size());
        queue.drainAll(null);
        assertTrue(queue.isEmpty());
        assertFalse(queue.drainBudget(10, 1, () -> 0, null));

        // With the last flag set it defers outright. Otherwise a second argument of 80 million
        // against 100 million defers. At 60 million the third argument decides: 90 million defers
        // and 80 million does not.
        assertTrue(ImageUploadQueue.shouldDeferPreDraw(100_000_000, 0, 0, true));
        assertTrue(ImageUploadQueue.shouldDeferPreDraw(100_000_000, 80_000_000, 0, false));
        assertTrue(ImageUploadQueue.shouldDeferPreDraw(100_000_000, 60_000_000, 90_000_000, false));
        assertFalse(ImageUploadQueue.shouldDeferPreDraw(100_000_000, 60_000_000, 80_000_000, false));
    }
}
