/*
 * Runs restore, fetch, download, install and notice work one task at a time, while keeping the
 * update's visible state in a single volatile Snapshot. Public calls take stateLock, adjust the
 * shared flags, publish a likely Snapshot at once and enqueue a Task. The daemon worker thread, or
 * stepOne and drainInline, pops each task and runTask dispatches it by Kind. A download runs on
 * its own thread obtained through Ops.spawn. It ends in endDownload, which settles the phase and
 * may start the one pending fetch. What an earlier run left on disk is restored once, before fetch
 * work, and only while no fetch has been queued and the phase is still idle.
 */
package dev.invar;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Runs the app's update work (restore, fetch, download, install) one task
 * at a time, either on its own daemon worker thread or inline through
 * {@link #stepOne} and {@link #drainInline}. The phase the person sees is
 * kept in a {@link Snapshot} that is replaced as a whole.
 */
final class UpdatesQueue {

  /**
   * The platform operations the queue drives. The context object is
   * handed through untouched.
   */
  public interface Ops {
    int versionCode(Object ctx);

    boolean canInstall(Object ctx);

    void openUnknownSources(Object ctx);

    void log(String line);

    Restored restore(Object ctx);

    String readyFile(Object ctx);

    boolean metered(Object ctx);

    void keepAsked(Object ctx, Fetch fetch);

    Fetch readAsked(Object ctx);

    void scheduleFetchJob(Object ctx);

    /**
     * Returns the bytes of the partial file on disk for the named update, with the flag choosing
     * the delta part; endDownload keeps the value only when it is zero or more.
     */
    long partBytes(Object ctx, String file, boolean delta);

    void download(Object ctx, Fetch fetch) throws IOException, InterruptedException;

    void keepSaid(Object ctx, String said);

    int installCreate(Object ctx, String file) throws IOException;

    void installCommit(Object ctx, int session, String file) throws IOException;

    /**
     * The queue passes -1 after a move to FAILED, 1 after moves to READY, ALLOW, WAITING or IDLE,
     * and 0 for downloading, installing, progress and hand-offs to a pending fetch.
     */
    void changed(int change);

    boolean loginListening();

    void scheduleAway(Object ctx);

    void cancelAway(Object ctx);

    /**
     * If this throws, spawnDownload ends the download as FAILED on the calling thread.
     */
    void spawn(Runnable task, String name);

    /**
     * The held names are files the queue is still using; a non-empty result is passed on to
     * replacedNotice.
     */
    String replacedClean(Object ctx, Set<String> held);

    void replacedNotice(Object ctx, String notice, Runnable onDone);
  }

  /**
   * What an earlier run left behind: a file ready to install, and an
   * asked fetch with the bytes of it already on disk.
   */
  public static final class Restored {
    final String ready;
    final Fetch asked;
    /**
     * Becomes cachedPartBytes, so the asked fetch's percent can be shown before any new read of
     * the disk.
     */
    final long askedPart;

    public Restored(String ready, Fetch asked, long askedPart) {
      this.ready = ready;
      this.asked = asked;
      this.askedPart = askedPart;
    }
  }

  /**
   * An update to download: the full file, or a delta when deltaSize is
   * above zero; now asks for the download even on a metered network.
   */
  public static final class Fetch {
    final String url;
    final String sha256;
    final long size;
    final String name;
    final String delta;
    final long deltaSize;
    final boolean now;

    public Fetch(String url, String sha256, long size, String name,
        String delta, long deltaSize, boolean now) {
      this.url = url;
      this.sha256 = sha256;
      this.size = size;
      this.name = name;
      // A null delta is stored as "", so the field is never null.
      this.delta = delta == null ? "" : delta;
      this.deltaSize = deltaSize;
      this.now = now;
    }

    /**
     * this fetch with the given now flag, itself when unchanged
     */
    public Fetch now(boolean now) {
      // Returns the same instance when the flag already matches, so a caller can pass the result
      // on without copying.
      return now == this.now ? this : new Fetch(url, sha256, size,
          name, delta, deltaSize, now);
    }

    /**
     * the partial file's name: .delta.part for a delta, .part otherwise
     */
    public String partName() {
      return name + (deltaSize > 0 ? ".delta.part" : ".part");
    }

    /**
     * the percent the given bytes are of the download, -1 when the size
     * is unknown or the bytes are below zero
     */
    public int percentOf(long bytes) {
      // Example: with deltaSize 0 and size 200, 50 bytes give 25; 300 bytes are clamped to 200 and
      // give 100.
      long total = deltaSize > 0 ? deltaSize : size;
      return total <= 0 || bytes < 0 ? -1
          : (int) (Math.min(bytes, total) * 100 / total);
    }
  }

  /**
   * Where the update stands: a phase, a percent (-1 when none), an error
   * and the file it concerns.
   */
  public static final class Snapshot {
    final String phase;
    final int percent;
    final String error;
    final String file;

    public Snapshot(String phase, int percent, String error, String file) {
      this.phase = phase;
      this.percent = percent;
      this.error = error;
      this.file = file;
    }
  }

  /**
   * Phases are compared with equals; progress can set any other string as the phase.
   */
  static final String IDLE = "idle";

  static final String DOWNLOADING = "downloading";

  static final String WAITING = "waiting";

  static final String READY = "ready";

  static final String ALLOW = "allow";

  static final String INSTALLING = "installing";

  static final String FAILED = "failed";

  static final String RETRYING = "retrying";

  /**
   * No install session is known.
   */
  static final int NO_SESSION = -1;

  /**
   * Install results handed to {@link #installStatus}.
   */
  static final int INSTALL_SUCCESS = 0;

  static final int INSTALL_PENDING_USER = 1;

  static final int INSTALL_ABORTED = 2;

  static final int INSTALL_FAILURE = 3;

  private final Ops ops;
  private final boolean autoStart;

  /**
   * With autoStart the first queued task starts a daemon worker;
   * without it the queue is drained through {@link #stepOne}.
   */
  public UpdatesQueue(Ops ops, boolean autoStart) {
    Objects.requireNonNull(ops, "ops");
    this.ops = ops;
    this.autoStart = autoStart;
  }

  /**
   * Guards the queue, the worker fields and every non-volatile flag; every write to snap also
   * happens under it, and its monitor wakes the worker.
   */
  private final Object stateLock = new Object();

  private final ArrayDeque<Task> queue = new ArrayDeque<>();

  private Thread workerThread;

  private boolean workerStarted;

  /**
   * Replaced as a whole, so a reader without the lock sees phase, percent, error and file from one
   * moment.
   */
  private volatile Snapshot snap = new Snapshot(IDLE, -1, "", "");

  /**
   * The last non-null context passed in, used by tasks the queue enqueues itself: hand-off
   * fetches, MAYBE_AWAY and RESTORE.
   */
  private volatile Object ctx;

  /**
   * Written by started and stopped without the lock.
   */
  private volatile boolean inSight;

  /**
   * Once any fetch has been queued, restore no longer replaces the snapshot.
   */
  private boolean fetchSeen;

  /**
   * True from apply until the APPLY task runs or fails; needsResumeCheck reads it.
   */
  private boolean applyQueued;

  /**
   * Keeps RESTORE from being queued twice; warmUp also sets it, because WARM restores too.
   */
  private volatile boolean restoreQueued;

  /**
   * Set after restore has run, even when ops.restore returned null; it stays false if ops.restore
   * threw.
   */
  private volatile boolean restored;

  /**
   * The ready file found by restore. runFetch skips the download for that name, and any started
   * download clears it.
   */
  private String readyOnDisk;

  /**
   * The partial file's name the cached bytes belong to; percentFromCache uses the bytes only when
   * the names match.
   */
  private volatile String cachedPartName;

  private volatile long cachedPartBytes;

  /**
   * Name of the fetch that is queued or downloading, null when none is.
   */
  private String activeFile;

  private boolean activeNow;

  /**
   * At most one later fetch with another name; each newer one replaces it, and
   * finishOrHandoffLocked starts it.
   */
  private Fetch pendingFetch;

  /**
   * Stays NO_SESSION until installCreate returns; installStatus ignores other sessions only once
   * this is known.
   */
  private int installingSessionId = NO_SESSION;

  private String installingFile;

  /**
   * Null until read, so an unknown metered state differs from false.
   */
  private volatile Boolean cachedMetered;

  /**
   * Bumped by onMeteredChanged, so a metered value read before the change cannot overwrite the
   * newer one.
   */
  private long meteredGen;

  /**
   * Null when unknown; apply goes straight to ALLOW only when this is known to be false.
   */
  private volatile Boolean cachedCanInstall;

  private volatile int cachedVersionCode;

  /**
   * The text given to an apply that hit ALLOW, handed to install once runResumed finds leave to
   * install given.
   */
  private String pendingSaid;

  /**
   * True from startDownloadLocked until finishOrHandoffLocked.
   */
  private boolean downloadActive;

  /**
   * True from queuing a FETCH until its download starts or the fetch finishes.
   */
  private boolean fetchQueued;

  /**
   * The latch exists only for waitable tasks and is counted down after the task runs, whether it
   * failed or not; FETCH_ASKED fills download.
   */
  public static final class Task {
    final Kind kind;
    final Object ctx;
    final Fetch fetch;
    final String said;
    final String file;
    final Runnable onDone;
    final java.util.concurrent.CountDownLatch done;
    Download download;

    public Task(Kind kind, Object ctx, Fetch fetch, String said,
        String file, Runnable onDone, boolean waitable) {
      this.kind = kind;
      this.ctx = ctx;
      this.fetch = fetch;
      this.said = said;
      this.file = file;
      this.onDone = onDone;
      this.done = waitable ? new java.util.concurrent.CountDownLatch(1)
          : null;
    }
  }

  public enum Kind {
    WARM,
    RESTORE,
    FETCH,
    FETCH_ASKED,
    APPLY,
    RESUMED,
    CANCEL_AWAY,
    MAYBE_AWAY,
    AWAY_LONG,
    REPLACED,
  }

  /**
   * ended is counted down by endDownload after the final snapshot is set, so fetchAsked returns
   * only once the outcome is visible.
   */
  public static final class Download {
    final Fetch fetch;
    final java.util.concurrent.CountDownLatch ended
        = new java.util.concurrent.CountDownLatch(1);

    public Download(Fetch fetch) {
      this.fetch = fetch;
    }
  }

  /**
   * Interrupts are swallowed and the loop waits again. The task is popped under the lock but run
   * outside it, so callers can enqueue while it runs.
   */
  void workerLoop() {
    Task task;
    while (true) {
      synchronized (stateLock) {
        while (queue.isEmpty()) {
          try {
            stateLock.wait();
          } catch (InterruptedException ignored) {
          }
        }
        task = queue.pollFirst();
      }
      runTask(task);
    }
  }

  /**
   * Queues the task and blocks until it has run; never on the worker
   * itself, which would wait on its own work.
   */
  private Task awaitTask(Task task) throws InterruptedException {
    synchronized (stateLock) {
      if (Thread.currentThread() == workerThread) {
        throw new IllegalStateException(
            "awaited on the update worker");
      }
      // Binding before enqueueing makes tasks the queue enqueues itself use this context.
      bindLocked(task.ctx);
      enqueueLocked(task);
    }
    // Waits outside the lock; runTask counts the latch down on both its normal and its failing
    // path.
    task.done.await();
    return task;
  }

  /**
   * A null context never replaces a bound one.
   */
  private void bindLocked(Object ctx) {
    if (ctx != null) {
      this.ctx = ctx;
    }
  }

  /**
   * Stores the value only if no onMeteredChanged came after gen was read.
   */
  private void cacheMetered(boolean metered, long gen) {
    synchronized (stateLock) {
      if (gen == meteredGen) {
        cachedMetered = metered;
      }
    }
  }

  /**
   * Listener failures are swallowed, so they cannot fail a task after the state has already moved.
   */
  private void changed(int change) {
    try {
      ops.changed(change);
    } catch (Throwable ignored) {
    }
  }

  private void runTask(Task task) {
    try {
      switch (task.kind) {
        case WARM -> runWarm(task.ctx);
        case RESTORE -> restoreIfNeeded(task.ctx);
        case FETCH -> runFetch(task.ctx, task.fetch);
        // Kept on the task so fetchAsked can wait for this download to end.
        case FETCH_ASKED -> task.download
            = runFetchAsked(task.ctx);
        case APPLY -> runApply(task.ctx, task.said, task.file);
        case RESUMED -> runResumed(task.ctx);
        case CANCEL_AWAY -> ops.cancelAway(task.ctx);
        case MAYBE_AWAY -> {
          // Checked when the task runs, because the person may have come back since it was queued.
          if (!inSight && snap.phase.equals(READY)) {
            ops.scheduleAway(task.ctx);
          }
        }
        case AWAY_LONG -> runAwayLong(task.ctx);
        case REPLACED -> runReplaced(task.ctx, task.onDone);
      }
    } catch (Throwable t) {
      try {
        safeLog("update: " + task.kind + " failed: " + t);
        // fetchFailed acts only while the fetch is still queued and no download has started.
        if (task.kind == Kind.FETCH) {
          fetchFailed(task.fetch, t);
        }
        if (task.kind == Kind.APPLY) {
          boolean bad;
          synchronized (stateLock) {
            // Cleared on failure too, so needsResumeCheck does not stay true.
            applyQueued = false;
            Snapshot snap = this.snap;
            String name = task.file;
            // Marks FAILED only if the snapshot still shows this file INSTALLING and the file was
            // never recorded as installing. A file already recorded is left to install and
            // installStatus.
            boolean failed = name != null
                && !name.equals(installingFile)
                && snap.phase.equals(INSTALLING)
                && snap.file.equals(task.file);
            if (failed) {
              this.snap = new Snapshot(FAILED, snap.percent, why(t),
                  snap.file);
            }
            bad = failed;
          }
          if (bad) {
            changed(-1);
          }
        }
      } finally {
        java.util.concurrent.CountDownLatch latch = task.done;
        if (latch != null) {
          latch.countDown();
        }
      }
      // Returns here so the latch is not counted down a second time below.
      return;
    }
    java.util.concurrent.CountDownLatch latch = task.done;
    if (latch != null) {
      latch.countDown();
    }
  }

  /**
   * Reads version code, install leave and metered state, each failure only logged and leaving that
   * cache as it was; gen is read first so a metered change during the read wins.
   */
  private void runWarm(Object ctx) {
    long gen;
    synchronized (stateLock) {
      gen = meteredGen;
    }
    try {
      cacheVersionCode(ops.versionCode(ctx));
    } catch (Throwable t) {
      safeLog("update: version code not read: " + t);
    }
    try {
      cachedCanInstall = ops.canInstall(ctx);
    } catch (Throwable t) {
      safeLog("update: whether the app may install apps not read: "
          + t);
    }
    try {
      boolean metered = ops.metered(ctx);
      synchronized (stateLock) {
        if (gen == meteredGen) {
          cachedMetered = metered;
        }
      }
    } catch (Throwable t) {
      safeLog("update: whether the network is metered not read: " + t);
    }
    restoreIfNeeded(ctx);
  }

  private void fetchFailed(Fetch fetch, Throwable t) {
    boolean handedOff;
    synchronized (stateLock) {
      // Example: partBytes threw in runFetch before startDownloadLocked, so fetchQueued is still
      // true and downloadActive false, and the fetch is marked FAILED and handed off.
      if (!fetchQueued || downloadActive || !fetch.name.equals(activeFile)) {
        return;
      }
      snap = new Snapshot(FAILED, snap.percent, why(t), fetch.name);
      handedOff = finishOrHandoffLocked(FAILED, null);
    }
    changed(handedOff ? 0 : -1);
  }

  private void endDownload(Object ctx, Download download,
      String phase, String error) {
    try {
      boolean bad = phase.equals(FAILED);
      long partBytes = -1;
      // On failure the part bytes are read again, so a later retry of this fetch can show its
      // percent from the cache.
      if (bad) {
        try {
          partBytes = ops.partBytes(ctx, download.fetch.name,
              download.fetch.deltaSize > 0);
        } catch (Throwable ignored) {
        }
      }
      boolean handedOff;
      synchronized (stateLock) {
        if (partBytes >= 0) {
          cachedPartName = download.fetch.partName();
          cachedPartBytes = partBytes;
        }
        Snapshot last = this.snap;
        this.snap = new Snapshot(phase, last.percent, error,
            download.fetch.name);
        handedOff = finishOrHandoffLocked(phase,
            phase.equals(READY) ? download.fetch.name : null);
      }
      // A hand-off reports 0 because the next fetch's snapshot has already replaced this outcome.
      changed(handedOff ? 0 : (phase.equals(FAILED) ? -1 : 1));
    } finally {
      // In finally, so fetchAsked wakes even if settling the state throws.
      download.ended.countDown();
    }
  }

  private void runDownload(Object ctx, Download download) {
    String phase;
    String error;
    try {
      ops.download(ctx, download.fetch);
      safeLog("update: " + download.fetch.name + " ready");
      phase = READY;
      error = "";
    } catch (Throwable t) {
      error = why(t);
      safeLog("update failed: " + error);
      phase = FAILED;
    }
    endDownload(ctx, download, phase, error);
  }

  /**
   * Clears the active fetch and starts the pending one, if any differs
   * from the file just made ready; returns whether it did.
   */
  private boolean finishOrHandoffLocked(String phase, String readyName) {
    fetchQueued = false;
    downloadActive = false;
    activeFile = null;
    activeNow = false;
    Fetch next = pendingFetch;
    pendingFetch = null;
    // Example: READY for "a" with "a" pending starts nothing, since it is already ready; with "b"
    // pending a FETCH for "b" is queued.
    boolean nextOpen = next != null
        && (!phase.equals(READY) || !next.name.equals(readyName));
    if (nextOpen) {
      fetchSeen = true;
      fetchQueued = true;
      activeFile = next.name;
      activeNow = next.now;
      // Shows the next fetch's phase at once, before its task runs.
      publishOptimisticLocked(next);
      enqueueLocked(new Task(Kind.FETCH, ctx, next, null, null, null,
          false));
      return true;
    }
    // Only a READY file while out of sight may lead to an install while the person is away.
    if (phase.equals(READY) && !inSight && ctx != null) {
      enqueueLocked(new Task(Kind.MAYBE_AWAY, ctx, null, null, null,
          null, false));
    }
    return false;
  }

  private void runApply(Object ctx, String said, String file) {
    // Read again here, since apply may have guessed from the cache.
    boolean canInstall = ops.canInstall(ctx);
    cachedCanInstall = canInstall;
    synchronized (stateLock) {
      applyQueued = false;
      Snapshot snap = this.snap;
      // An apply whose file is no longer in this snapshot, or whose phase moved elsewhere, is
      // dropped.
      if (snap.file.equals(file)
          && (snap.phase.equals(INSTALLING)
              || snap.phase.equals(ALLOW)
              || snap.phase.equals(READY))) {
        if (!canInstall) {
          this.snap = new Snapshot(ALLOW, snap.percent, snap.error,
              snap.file);
          this.pendingSaid = said;
        }
      } else {
        return;
      }
    }
    if (!canInstall) {
      ops.log("update: the person's leave to install apps asked for");
      changed(1);
      // Called outside the lock after the ALLOW phase is published.
      ops.openUnknownSources(ctx);
      return;
    }
    // install reads the ready file itself; file above only served the staleness check.
    install(ctx, said);
  }

  private void runFetch(Object ctx, Fetch fetch) {
    // Restore runs first so readyOnDisk is known before deciding to download.
    restoreIfNeeded(ctx);
    ops.keepAsked(ctx, fetch);
    boolean have;
    boolean wantsNow;
    long gen;
    synchronized (stateLock) {
      have = fetch.name.equals(readyOnDisk);
      wantsNow = activeNow;
      gen = meteredGen;
    }
    // The file is already on disk, so it becomes READY without any download.
    if (have) {
      boolean handedOff;
      synchronized (stateLock) {
        readyOnDisk = null;
        snap = new Snapshot(READY, -1, "", fetch.name);
        handedOff = finishOrHandoffLocked(READY, fetch.name);
      }
      ops.log("update: " + fetch.name + " ready already");
      changed(handedOff ? 0 : 1);
      return;
    }
    boolean metered;
    // A fetch that asks for now skips the metered read and never waits.
    if (!wantsNow) {
      metered = ops.metered(ctx);
      cacheMetered(metered, gen);
    } else {
      metered = false;
    }
    long partBytes = ops.partBytes(ctx, fetch.name,
        fetch.deltaSize > 0);
    boolean handedOff = false;
    Download download;
    synchronized (stateLock) {
      cachedPartName = fetch.partName();
      cachedPartBytes = partBytes;
      // a metered change since the read above wins over the read itself
      boolean waits = !wantsNow
          && (gen == meteredGen ? metered : Boolean.TRUE.equals(cachedMetered))
          && !activeNow;
      if (waits) {
        snap = new Snapshot(WAITING, -1, "", fetch.name);
        handedOff = finishOrHandoffLocked(WAITING, null);
        download = null;
      } else {
        // Carries a now flag set by fetch after this task was queued.
        download = startDownloadLocked(fetch.now(activeNow || fetch.now), partBytes);
      }
    }
    if (download == null) {
      if (handedOff) {
        changed(0);
        return;
      }
      ops.log("update: " + fetch.name
          + " waits for a network that is not metered");
      try {
        // The task is left WAITING; a failure to schedule is only logged.
        ops.scheduleFetchJob(ctx);
      } catch (Throwable t) {
        safeLog("update: fetch job not scheduled: " + t);
      }
      changed(1);
      return;
    }
    spawnDownload(ctx, download);
  }

  private Download runFetchAsked(Object ctx) {
    restoreIfNeeded(ctx);
    Fetch fetch = ops.readAsked(ctx);
    if (fetch == null) {
      return null;
    }
    long partBytes = ops.partBytes(ctx, fetch.name,
        fetch.deltaSize > 0);
    Download download;
    synchronized (stateLock) {
      // Starts only from WAITING with nothing downloading or queued; otherwise returns null and
      // fetchAsked returns at once.
      if (!snap.phase.equals(WAITING) || downloadActive
          || fetchQueued) {
        return null;
      }
      cachedPartName = fetch.partName();
      cachedPartBytes = partBytes;
      // The asked download runs whatever the network, like a fetch that asks for now.
      activeNow = true;
      download = startDownloadLocked(fetch, partBytes);
    }
    spawnDownload(ctx, download);
    return download;
  }

  private void spawnDownload(Object ctx, Download download) {
    // Announces the DOWNLOADING snapshot before the thread starts.
    changed(0);
    try {
      ops.spawn(() -> runDownload(ctx, download),
          "mbui-update");
    } catch (Throwable t) {
      safeLog("update: the download's thread not started: " + t);
      endDownload(ctx, download, FAILED, why(t));
    }
  }

  /**
   * Moves the fetch from queued to downloading and shows its percent from the bytes already on
   * disk.
   */
  private Download startDownloadLocked(Fetch fetch, long partBytes) {
    fetchQueued = false;
    downloadActive = true;
    activeFile = fetch.name;
    readyOnDisk = null;
    snap = new Snapshot(DOWNLOADING,
        fetch.percentOf(partBytes), "", fetch.name);
    return new Download(fetch);
  }

  /**
   * Installs while the person is away. A login listener defers it by rescheduling. The checks are
   * repeated after canInstall because that call runs outside the lock.
   */
  private void runAwayLong(Object ctx) {
    restoreIfNeeded(ctx);
    if (inSight || !snap.phase.equals(READY)) {
      return;
    }
    if (ops.loginListening()) {
      ops.scheduleAway(ctx);
      return;
    }
    boolean canInstall = ops.canInstall(ctx);
    cachedCanInstall = canInstall;
    if (!canInstall) {
      synchronized (stateLock) {
        Snapshot snap = this.snap;
        if (!snap.phase.equals(READY)) {
          return;
        }
        this.snap = new Snapshot(ALLOW, snap.percent, snap.error,
            snap.file);
      }
      ops.log("update: ready, the person's leave to install apps wanted");
      changed(1);
      return;
    }
    if (inSight || !snap.phase.equals(READY)) {
      return;
    }
    if (ops.loginListening()) {
      ops.scheduleAway(ctx);
      return;
    }
    install(ctx, null);
  }

  private void runReplaced(Object ctx, Runnable onDone) {
    try {
      Set<String> held = new HashSet<>();
      synchronized (stateLock) {
        // Files queued, pending or installing are held so replacedClean keeps them.
        if (activeFile != null) {
          held.add(activeFile);
        }
        if (pendingFetch != null) {
          held.add(pendingFetch.name);
        }
        if (installingFile != null) {
          held.add(installingFile);
        }
      }
      String left = ops.replacedClean(ctx, held);
      if (left != null && !left.isEmpty()) {
        // the notice runs onDone itself
        ops.replacedNotice(ctx, left, onDone);
        return;
      }
    } catch (Throwable t) {
      safeLog("update notice failed: " + t);
    }
    // Reached when there is no notice or cleaning failed; onDone still runs, its failures
    // swallowed.
    if (onDone != null) {
      try {
        onDone.run();
      } catch (Throwable ignored) {
      }
    }
  }

  private void runResumed(Object ctx) {
    // A quick check without the lock, repeated under it before the snapshot changes.
    if (!snap.phase.equals(ALLOW)) {
      return;
    }
    boolean canInstall = ops.canInstall(ctx);
    cachedCanInstall = canInstall;
    if (!canInstall) {
      return;
    }
    String said;
    synchronized (stateLock) {
      Snapshot snap = this.snap;
      if (!snap.phase.equals(ALLOW)) {
        return;
      }
      this.snap = new Snapshot(READY, snap.percent, snap.error,
          snap.file);
      said = pendingSaid;
      pendingSaid = null;
    }
    ops.log("update: the person's leave to install apps given");
    // Without stored text the file is only shown READY again, not installed.
    if (said != null) {
      install(ctx, said);
    } else {
      changed(1);
    }
  }

  private void ensureRestoreQueuedLocked() {
    // Needs a bound context, since the RESTORE task runs with it.
    if (!restoreQueued && ctx != null) {
      restoreQueued = true;
      enqueueLocked(new Task(Kind.RESTORE, ctx, null, null, null, null,
          false));
    }
  }

  private void releaseInstallLocked() {
    installingFile = null;
    installingSessionId = NO_SESSION;
  }

  private void install(Object ctx, String said) {
    String file = ops.readyFile(ctx);
    // No ready file means nothing to install, so the phase goes back to IDLE.
    if (file == null) {
      synchronized (stateLock) {
        snap = new Snapshot(IDLE, -1, "", "");
      }
      changed(1);
      return;
    }
    synchronized (stateLock) {
      Snapshot last = snap;
      snap = new Snapshot(INSTALLING, last.percent, last.error, file);
      installingFile = file;
      installingSessionId = NO_SESSION;
    }
    changed(0);
    try {
      ops.keepSaid(ctx, said);
      int session = ops.installCreate(ctx, file);
      synchronized (stateLock) {
        // Stored only if installStatus has not released this file while installCreate ran.
        if (file.equals(installingFile)) {
          installingSessionId = session;
        }
      }
      ops.installCommit(ctx, session, file);
      ops.log("update: " + file + " handed to the system's installer");
    } catch (Throwable t) {
      String why = why(t);
      synchronized (stateLock) {
        Snapshot last = snap;
        snap = new Snapshot(FAILED, last.percent, why, last.file);
        releaseInstallLocked();
      }
      safeLog("update failed: " + why);
      changed(-1);
    }
  }

  private void restoreIfNeeded(Object ctx) {
    if (restored) {
      return;
    }
    // Called outside the lock, so two threads can both call it; the second check keeps only the
    // first result.
    Restored r = ops.restore(ctx);
    boolean show;
    synchronized (stateLock) {
      if (restored) {
        return;
      }
      restored = true;
      if (r == null) {
        return;
      }
      readyOnDisk = r.ready;
      Fetch asked = r.asked;
      if (asked != null) {
        cachedPartName = asked.partName();
        cachedPartBytes = r.askedPart;
      }
      // Restore fills the snapshot only while nothing has happened yet; a ready file wins over an
      // asked fetch.
      boolean fresh = !fetchSeen && snap.phase.equals(IDLE);
      show = false;
      if (fresh && r.ready != null) {
        snap = new Snapshot(READY, -1, "", r.ready);
        show = true;
      }
      else if (fresh && r.asked != null) {
        snap = new Snapshot(WAITING, -1, "", r.asked.name);
        show = true;
      }
    }
    if (show) {
      changed(1);
    }
  }

  private boolean needsResumeCheckLocked() {
    return snap.phase.equals(ALLOW) || applyQueued;
  }

  private int percentFromCache(Fetch fetch) {
    // Example: a delta fetch named "u" uses the cache only when cachedPartName is "u.delta.part".
    return restored && fetch.partName().equals(cachedPartName)
        ? fetch.percentOf(cachedPartBytes) : -1;
  }

  private boolean publishOptimisticLocked(Fetch fetch) {
    // Shows WAITING only when metered is known true and the fetch does not ask for now; unknown
    // shows DOWNLOADING. The result picks the changed code.
    boolean waits = !fetch.now
        && Boolean.TRUE.equals(cachedMetered);
    snap = waits
        ? new Snapshot(WAITING, -1, "", fetch.name)
        : new Snapshot(DOWNLOADING, percentFromCache(fetch), "",
            fetch.name);
    return waits;
  }

  private static String why(Throwable t) {
    // Falls back to the class name when the throwable has no message.
    return t.getMessage() == null ? t.getClass().getSimpleName()
        : t.getMessage();
  }

  private void safeLog(String line) {
    try {
      ops.log(line);
    } catch (Throwable ignored) {
    }
  }

  /**
   * Acts only from READY or ALLOW. Example: with cachedCanInstall null it shows INSTALLING, and
   * runApply may turn that to ALLOW.
   */
  public void apply(Object ctx, String said) {
    if (ctx == null) {
      return;
    }
    boolean changedPhase;
    synchronized (stateLock) {
      bindLocked(ctx);
      ensureRestoreQueuedLocked();
      Snapshot snap = this.snap;
      if (!(snap.phase.equals(READY) || snap.phase.equals(ALLOW))) {
        return;
      }
      changedPhase = Boolean.FALSE.equals(cachedCanInstall);
      this.snap = new Snapshot(changedPhase ? ALLOW : INSTALLING,
          snap.percent, snap.error, snap.file);
      applyQueued = true;
      enqueueLocked(new Task(Kind.APPLY, ctx, null, said, snap.file,
          null, false));
    }
    changed(changedPhase ? 1 : 0);
  }

  public void awayLong(Object ctx) throws InterruptedException {
    if (ctx == null) {
      return;
    }
    // Blocks until the task has run; throws when called on the worker.
    awaitTask(new Task(Kind.AWAY_LONG, ctx, null, null, null, null,
        true));
  }

  public void cacheVersionCode(int code) {
    // Zero and negative codes are ignored, so a failed read keeps the earlier value.
    if (code > 0) {
      cachedVersionCode = code;
    }
  }

  public int cachedVersionCode() {
    return cachedVersionCode;
  }

  /**
   * Also runs tasks enqueued by the tasks it runs, until the queue is empty.
   */
  public int drainInline() {
    int ran = 0;
    while (stepOne()) {
      ran++;
    }
    return ran;
  }

  public void fetch(Object ctx, Fetch fetch) {
    if (ctx == null) {
      return;
    }
    boolean changedPhase;
    synchronized (stateLock) {
      bindLocked(ctx);
      ensureRestoreQueuedLocked();
      Snapshot cur = snap;
      // A fetch for a file already ready, waiting for leave or installing is ignored.
      boolean inHand = fetch.name.equals(cur.file)
          && (cur.phase.equals(READY) || cur.phase.equals(ALLOW)
              || cur.phase.equals(INSTALLING));
      if (inHand) {
        return;
      }
      changedPhase = false;
      if (!downloadActive && !fetchQueued) {
        fetchSeen = true;
        fetchQueued = true;
        activeFile = fetch.name;
        activeNow = fetch.now;
        changedPhase = publishOptimisticLocked(fetch);
        enqueueLocked(new Task(Kind.FETCH, ctx, fetch, null, null,
            null, false));
      } else if (!fetch.name.equals(activeFile)) {
        pendingFetch = fetch;
        return;
      } else {
        // The same file again: a pending fetch is dropped, and a now request is recorded for the
        // queued FETCH, which reads activeNow and downloads.
        pendingFetch = null;
        if (!fetch.now || activeNow) {
          return;
        }
        activeNow = true;
        if (!cur.phase.equals(WAITING)) {
          return;
        }
        this.snap = new Snapshot(DOWNLOADING, percentFromCache(fetch),
            "", fetch.name);
      }
    }
    changed(changedPhase ? 1 : 0);
  }

  public void fetchAsked(Object ctx) throws InterruptedException {
    if (ctx == null) {
      return;
    }
    // Waits first for the task, then for the download it started, if any.
    Task task = awaitTask(new Task(Kind.FETCH_ASKED, ctx, null, null,
        null, null, true));
    Download download = task.download;
    if (download != null) {
      download.ended.await();
    }
  }

  public boolean inSight() {
    return inSight;
  }

  public boolean installStatus(int session, int status, String message) {
    // 0 means there is nothing to report
    int changedCode;
    synchronized (stateLock) {
      // A status is ignored only when both session ids are known and differ. Example: session 7
      // installing, status for 9 returns false.
      if (installingSessionId != NO_SESSION && session != NO_SESSION
          && session != installingSessionId) {
        return false;
      }
      String file = installingFile;
      Snapshot last = snap;
      // The snapshot is changed only when it still concerns the installing file.
      boolean matches = file != null && last.file.equals(file);
      switch (status) {
        case INSTALL_SUCCESS -> {
          releaseInstallLocked();
          changedCode = 0;
        }
        case INSTALL_PENDING_USER -> {
          // Returns true only here, leaving the state as it is, when the person is asked while the
          // app is in sight.
          if (inSight && matches) {
            return true;
          }
          if (matches && last.phase.equals(INSTALLING)) {
            snap = new Snapshot(READY, last.percent, last.error,
                last.file);
            changedCode = 1;
          } else {
            changedCode = 0;
          }
          releaseInstallLocked();
        }
        case INSTALL_ABORTED -> {
          if (matches && last.phase.equals(INSTALLING)) {
            snap = new Snapshot(READY, last.percent, last.error,
                last.file);
            changedCode = 1;
          } else {
            changedCode = 0;
          }
          releaseInstallLocked();
        }
        // INSTALL_FAILURE and any unknown status end the same way.
        default -> {
          if (matches) {
            snap = new Snapshot(FAILED, last.percent,
                message == null ? "install failed" : message,
                last.file);
            changedCode = -1;
          } else {
            changedCode = 0;
          }
          releaseInstallLocked();
        }
      }
    }
    if (changedCode != 0) {
      changed(changedCode);
    }
    return false;
  }

  public String installingFile() {
    synchronized (stateLock) {
      return installingFile;
    }
  }

  public boolean needsResumeCheck() {
    synchronized (stateLock) {
      return needsResumeCheckLocked();
    }
  }

  public void onMeteredChanged(boolean metered) {
    synchronized (stateLock) {
      // Invalidates metered reads already in progress.
      meteredGen++;
      cachedMetered = metered;
    }
  }

  public int percent() {
    return snap.percent;
  }

  public void progress(String phase, int percent) {
    synchronized (stateLock) {
      Snapshot last = snap;
      // A null phase keeps the current one; error and file always carry over.
      snap = new Snapshot(phase == null ? last.phase : phase, percent,
          last.error, last.file);
    }
    changed(0);
  }

  public int queued() {
    synchronized (stateLock) {
      return queue.size();
    }
  }

  public void replaced(Object ctx, Runnable onDone) {
    synchronized (stateLock) {
      // ctx may be null here; bindLocked then keeps the bound one.
      bindLocked(ctx);
      enqueueLocked(new Task(Kind.REPLACED, ctx, null, null, null,
          onDone, false));
    }
  }

  public void resumed(Object ctx) {
    if (ctx == null) {
      return;
    }
    synchronized (stateLock) {
      // Queues a check only while waiting for leave to install or while an apply is queued.
      if (!needsResumeCheckLocked()) {
        return;
      }
      bindLocked(ctx);
      enqueueLocked(new Task(Kind.RESUMED, ctx, null, null, null, null,
          false));
    }
  }

  public void started(Object ctx) {
    // Set before the null check, so visibility changes even without a context.
    inSight = true;
    if (ctx == null) {
      return;
    }
    synchronized (stateLock) {
      bindLocked(ctx);
      enqueueLocked(new Task(Kind.CANCEL_AWAY, ctx, null, null, null,
          null, false));
    }
  }

  public Snapshot state(Object ctx) {
    // The first call with a context queues a restore; the snapshot returned may still be from
    // before it.
    if (ctx != null && !restoreQueued) {
      synchronized (stateLock) {
        bindLocked(ctx);
        ensureRestoreQueuedLocked();
      }
    }
    return snap;
  }

  /**
   * Pops one task and runs it on the calling thread; it returns false when the queue is empty.
   */
  public boolean stepOne() {
    Task task;
    synchronized (stateLock) {
      task = queue.pollFirst();
    }
    if (task == null) {
      return false;
    }
    runTask(task);
    return true;
  }

  public void stopped(Object ctx) {
    inSight = false;
    // Only a READY file needs the away check.
    if (ctx != null && snap.phase.equals(READY)) {
      synchronized (stateLock) {
        bindLocked(ctx);
        enqueueLocked(new Task(Kind.MAYBE_AWAY, ctx, null, null, null,
            null, false));
      }
    }
  }

  public void warmUp(Object ctx) {
    if (ctx == null) {
      return;
    }
    synchronized (stateLock) {
      bindLocked(ctx);
      enqueueLocked(new Task(Kind.WARM, ctx, null, null, null, null,
          false));
      // WARM ends in restoreIfNeeded, so no separate RESTORE is queued.
      restoreQueued = true;
    }
  }

  private void enqueueLocked(Task task) {
    queue.addLast(task);
    // The worker starts lazily on the first task and only once; as a daemon it does not keep the
    // process alive.
    if (autoStart && !workerStarted) {
      workerStarted = true;
      Thread worker = new Thread(this::workerLoop,
          "mbui-update-io");
      worker.setDaemon(true);
      workerThread = worker;
      worker.start();
    }
    // Wakes the worker waiting in workerLoop.
    stateLock.notifyAll();
  }

}
