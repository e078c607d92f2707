package dev.invar;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class NativeViews {
  /** Reads a range of a file directly, without going through the app. */
  public interface Direct {
    /** Starts the read, answering through result; returns a handle kept while it runs, or null to let the app serve it. */
    Runnable read(
        String file,
        long offset,
        int length,
        Answers result);
  }

  static volatile Direct direct;

  public static final class Video extends NView {
    static final ExecutorService keepers;

    private static Thread newKeeperThread(Runnable r) {
      Thread read = new Thread(r, "mbui-keep");
      // Daemon threads do not keep the process alive.
      read.setDaemon(true);
      return read;
    }

    static final SeekParameters NEAR;
    volatile String frames;
    volatile boolean playWhenReady;
    ExoPlayer player;
    final ConcurrentLinkedQueue<Integer> lettingGo = new ConcurrentLinkedQueue<>();
    final ConcurrentHashMap<Integer, Read> waiting = new ConcurrentHashMap<>();
    final ConcurrentHashMap<Integer, Runnable> directs = new ConcurrentHashMap<>();
    final AtomicInteger nextRead = new AtomicInteger();
    volatile long total = -1;
    final AtomicBoolean sampleAsked = new AtomicBoolean();
    final Object keptLock = new Object();
    final BitSet have = new BitSet();
    final HashMap<Integer, Read> coming = new HashMap<>();
    volatile String direct;

    /** One reader's progress: its current read, where its run of blocks ends, and how long its runs have grown. */
    public static final class Pace {
      boolean player;
      Read read;
      int end = -1;
      int run = 1;
      final ArrayList<Read> ahead = new ArrayList<>();
    }

    private void refreshPosition() {
      // Cleared before the early return, so a later sample can be asked for even after close.
      sampleAsked.set(false);
      if (closed || player == null) return;
      position = Math.max(0, player.getCurrentPosition());
      buffered = Math.max(0, player.getBufferedPosition());
      long known = player.getDuration();
      // An unknown duration keeps the last known one.
      if (known != C.TIME_UNSET) duration = known;
      stood();
    }

    /** Reads the indexed frame times from the file and publishes them as a comma list in seconds. */
    private void readFramesTask() {
      StringBuilder out = new StringBuilder();
      ViewSource from = new ViewSource(this);
      try {
        long[] times = indexTimes(from);
        if (times != null) {
          // Sorted on a copy so the array returned by the index keeps its order.
          times = times.clone();
          java.util.Arrays.sort(times);
          for (int i = 0; i < times.length; i++) {
            if (i > 0) out.append(',');
            // Times are in milliseconds; 1500 becomes 1.5.
            out.append(times[i] / 1000.0);
          }
        }
        Host.log("view " + id + ": "
            + (times != null ? times.length + " frames read" : "no index to read its frames from"));
      } catch (Exception e) {
        Host.log("view " + id + ": frames not read: " + e);
      } finally {
        // Releases the source's reads whether or not the index was read.
        done(from.pace);
      }
      // Published even after a failure, as an empty list when nothing was read.
      frames = out.toString();
      Host.requestFrame();
    }

    /** Queues a read to be let go. */
    private void markLetGo(Read part) {
      lettingGo.add(part.id);
    }

    /** Starts one read, directly when a direct reader serves this view, else through the app. */
    public void ask(Read part) {
      // Registered before the read starts, so an answer that arrives at once finds it.
      waiting.put(part.id, part);
      Direct fill = NativeViews.direct;
      String file = this.direct;
      Runnable stop = fill != null && file != null
          ? fill.read(file, part.offset, part.length, new Delta.CrcDeflateSink(this, part))
          : null;
      if (stop != null) {
        // A direct read that already finished inside read() has no handle to keep.
        if (!part.done) directs.put(part.id, stop);
      } else {
        askApp(new Video.ReadTask(this, part, 0));
      }
      // Every read, however it is served, also gets a task on the keeper pool.
      keepers.execute(new Video.ReadTask(this, part, 2));
    }

    /** Asks for runs of up to 16 blocks ahead of the given block, up to 32 blocks past it. */
    public void askAhead(Video.Pace pace, int upto) {
      // Ahead reads that failed or came up short are forgotten, so their blocks can be asked for
      // again.
      pace.ahead.removeIf(r -> r.done && (r.failed || r.got < r.length));
      // Starts past blocks this reader already has under way.
      int at = Math.max(pace.end, upto + 1);
      int limit = upto + 33;
      while (at < limit && (total < 0 || at * 262144L < total)) {
        if (have.get(at) || coming.containsKey(at)) {
          at++;
          continue;
        }
        // Only a full run is asked for, unless the file ends before the limit.
        if (limit - at < 16
            && (total < 0 || limit * 262144L < total)) break;
        int end = at;
        while (end - at < 16
            && !have.get(end)
            && !coming.containsKey(end)
            && (total < 0 || end * 262144L < total)) end++;
        Read run = new Read(nextRead.incrementAndGet(), at * 262144L,
            262144 * (end - at), at, end - at);
        for (int a = at; a < end; a++) coming.put(a, run);
        ask(run);
        pace.ahead.add(run);
        at = end;
      }
    }

    /** Waits until the file's total length is known or the current read is done. */
    public void awaitTotal(Video.Pace pace) throws IOException {
      Read first = pace.read;
      if (total < 0 && first != null) {
        try {
          synchronized (first) {
            while (!first.done && total < 0) {
              if (closed) throw new InterruptedIOException("view " + id + " closed");
              // The timed wait rechecks closed even when no notify comes.
              first.wait(250);
            }
          }
        } catch (InterruptedException e) {
          throw new InterruptedIOException();
        }
        // Only a failed read ends the wait with an error; a done read still leaves total unknown.
        if (first.failed) throw new IOException(
            "view " + id + ": the read at " + first.offset + " failed");
      }
    }

    /** Reads up to len bytes at the given offset, fetching the blocks that hold them; -1 at the end. */
    public int bytesAt(
        long at,
        byte[] out,
        int n,
        int len,
        Video.Pace first) throws InterruptedIOException {
      if (len <= 0) return 0;
      for (;;) {
        Read r;
        if (closed) break;
        if (total >= 0 && at >= total) return -1;
        r = first.read;
        if (r != null
            && at >= r.offset
            && at < r.offset + r.length
            && !r.done
            && at - (r.offset + r.got) >= 256 * 1024) {
          synchronized (keptLock) {
            leave(first);
            r = null;
          }
        }
        if (r != null && at >= r.offset && at < r.offset + r.length) {
          int got;
          try {
            got = r.take(this, first, at, out, n, len);
          } catch (IOException e) {
            if (r.failed) synchronized (keptLock) {
              leave(first);
            }
            throw e;
          }
          if (got > 0) return got;
          // Nothing taken from a read that got no bytes at all is treated as the end of the file.
          if (r.got == 0) return -1;
          synchronized (keptLock) {
            leave(first);
          }
        }
        int block = (int)(at / 262144L);
        boolean taken;
        synchronized (keptLock) {
          taken = have.get(block);
          // A kept block at the run end moves the end past it, so the next miss still counts as
          // reading on.
          if (taken && block == first.end) first.end = block + 1;
          if (taken && first.player && first.run == 16) askAhead(first, block);
          if (!taken) {
            r = coming.get(block);
            // A finished read that failed or came up short is dropped and asked for again.
            if (r != null && r.done && (r.failed || r.got < r.length)) {
              coming.remove(block, r);
              r = null;
            }
            if (r == null) {
              // Reading on from where the last run ended doubles the run, 1, 2, 4, 8, then 16
              // blocks (16 × 256 KiB = 4 MiB) at most. A jump elsewhere starts over at one block
              // and drops the reads asked ahead.
              int more = block == first.end ? Math.min(first.run * 2, 16) : 1;
              if (more == 1) dropAhead(first);
              int end = block;
              while (end - block < more && !have.get(end)
                  && !coming.containsKey(end)
                      && (end == block || total < 0 || ((long)end * 262144L) < total)) end++;
              first.end = end;
              first.run = more;
              r = new Read(nextRead.incrementAndGet(), (long)block * 262144L,
                  262144 * (end - block), block, end - block);
              // Every block of the run points to the one read that fetches it.
              for (int a = block; a < end; a++) coming.put(a, r);
              ask(r);
            } else if (first.ahead.remove(r)) {
              if (block == first.end) first.end = r.block + r.blocks;
            }
            if (first.player && first.run == 16) askAhead(first, block);
            if (first.read != r) {
              leave(first);
              first.read = r;
              r.users++;
            }
          }
        }
        if (!taken) continue;
        int take = (int)Math.min(len, (block + 1L) * 262144L - at);
        if (total >= 0) take = (int)Math.min(take, total - at);
        if (fromDisk(at, out, n, take)) return take; // a kept block is read back from disk; if that fails it is fetched again
        synchronized (keptLock) {
          have.clear(block);
        }
      }
      throw new InterruptedIOException("view " + id + " closed");
    }

    /** Applies a control request from the app to this video. */
    @Override
    public void control(int what, double value) {
      if (what == 23) {
        cancelGrab();
        return;
      }
      // Without a player, grab requests are answered with an empty grab.
      if (player == null) {
        if (what == 21 || what == 22) {
          commitGrab(grab.begin(), null, null);
        }
        return;
      }
      switch (what) {
        case 1:
          // A video that has ended starts again from the beginning.
          if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(
              0);
          player.setPlayWhenReady(true);
          break;
        case 2:
          player.setPlayWhenReady(false);
          break;
        case 3:
          player.setSeekParameters(SeekParameters.EXACT);
          player.seekTo((long)Math.floor(value));
          // The target is shown at once, before the player reports its new position.
          position = value;
          stood();
          break;
        case 11:
          // Seek with the NEAR tolerance instead of exactly.
          player.setSeekParameters(NEAR);
          player.seekTo((long)Math.floor(value));
          position = value;
          stood();
          break;
        case 4:
          player.setPlaybackParameters(
              new PlaybackParameters((float)value));
          break;
        case 9:
          player.setScrubbingModeEnabled(value > 0.0);
          break;
        case 21:
          grab(value);
          break;
        case 22:
          grabShown(value);
          break;
        case 20:
          readFrames();
          break;
        case 10:
          // Volume is kept within 0 to 1.
          player.setVolume((float)Math.max(0, Math.min(1, value)));
          break;
      }
    }

  }

}
