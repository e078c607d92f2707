package dev.invar;

import java.util.function.LongSupplier;

/**
 * Clock backed by {@link System#nanoTime()}.
 */
public final class NanoClock implements LongSupplier {
    @Override
    public final long getAsLong() {
        // Monotonic nanoseconds; only differences between two readings carry meaning.
        return System.nanoTime();
    }
}
