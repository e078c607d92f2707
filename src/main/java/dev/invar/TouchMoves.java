/*
 * Groups incoming touch-move batches into buckets so the caller schedules one UI task per bucket.
 * enqueue returns a new bucket only when none is open and otherwise appends to the open one.
 * drain, run later for that bucket, closes it, takes its batches and replays every sample to a
 * Sink, while seal closes the open bucket without draining it.
 */
package dev.invar;

import java.util.ArrayList;
import java.util.List;

/** Coalesces touch move batches; at most one bucket is open at a time. */
final class TouchMoves {

  public interface Sink {
    void touch(int phase, int pointerId, float x, float y, double ts);
  }

  public static final class Batch {
    final int[] ids;
    final float[] xs;
    final float[] ys;
    final double[] ts;
    final int n;
    /**
     * h is the index of the last time step; positions are stored per pointer with stride h+1.
     */
    final int h;

    public Batch(int[] ids, float[] xs, float[] ys, double[] ts, int n, int h) {
      this.ids = ids;
      this.xs = xs;
      this.ys = ys;
      this.ts = ts;
      this.n = n;
      this.h = h;
    }
  }

  public static final class Bucket {
    final ArrayList<Batch> batches = new ArrayList<>();
  }

  private Bucket openBucket;

  public TouchMoves() {}

  /** Returns a bucket when a new UI task should be scheduled, or null if coalesced. */
  public synchronized Bucket enqueue(int[] ids, float[] xs, float[] ys, double[] ts, int n, int h) {
    if (n <= 0 || h < 0) return null;
    Batch batch = new Batch(ids, xs, ys, ts, n, h);
    if (openBucket != null) {
      openBucket.batches.add(batch);
      return null;
    }
    Bucket bucket = new Bucket();
    bucket.batches.add(batch);
    openBucket = bucket;
    return bucket;
  }

  public synchronized void seal() {
    openBucket = null;
  }

  public void drain(Bucket bucket, Sink sink) {
    final List<Batch> batches;
    synchronized (this) {
      // Closing the bucket under the lock makes later enqueues start a new bucket instead of
      // adding to one being drained.
      if (openBucket == bucket) openBucket = null;
      batches = new ArrayList<>(bucket.batches);
      bucket.batches.clear();
    }
    int last = batches.size() - 1;
    for (int bi = 0; bi <= last; bi++) {
      Batch b = batches.get(bi);
      int stride = b.h + 1;
      for (int t = 0; t <= b.h; t++) {
        for (int ti = 0; ti < b.n; ti++) {
          // Phase 11 marks only the final sample of the last batch; every other sample gets 14.
          int phase = bi == last && t == b.h && ti == b.n - 1 ? 11 : 14;
          // Example: with h = 2 (stride 3), pointer 1 at time 2 reads slot 5.
          int slot = ti * stride + t;
          sink.touch(phase, b.ids[ti], b.xs[slot], b.ys[slot], b.ts[t]);
        }
      }
    }
  }
}
