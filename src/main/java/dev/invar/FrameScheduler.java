/*
 * Decides when frames render. Callers add demand through ask, frameNow, wakes and
 * wantImmediateFrame, vsync callbacks arrive through vsyncCame, and takeRender consumes the demand
 * when a render runs. Most entry points change state under the monitor, reduce the outcome to one
 * action code, and let finishAction carry it out after the lock is released. Beats are numbered by
 * nextBeatSeq and app dispatches by nextDispatchToken, so a timestamp that was already dispatched
 * is not rendered twice. While the IME is moving, vsyncs and wakes are stored as one deferred
 * vsync and replayed later on the main thread or when setImeMoving(false) is called.
 */
package dev.invar;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns frame scheduling state for {@link FramePacer}: app/picture demand,
 * duplicate-render suppression, wake scheduling, and vsync posting. State
 * changes happen under {@link #lock}; render and vsync requests are issued
 * after it is released.
 */
final class FrameScheduler {
    /**
     * Action codes are told apart by sign: zero does nothing, the two negatives are sentinels, and
     * a positive value is a vsync generation from claimPostVsyncLocked that should be posted.
     */
    private static final long ACT_NONE = 0L;
    private static final long ACT_RENDER = -1L;
    private static final long ACT_FLUSH = -2L;

    public interface PeriodSource { long framePeriodNs(); }
    public interface ContinuitySource { long continuityGen(); }

    private final Object lock = new Object();
    /**
     * Demand flags. They are set by the request methods and cleared by getAndSet in takeRender,
     * and they are package-visible so other code can read them.
     */
    final AtomicBoolean appWanted = new AtomicBoolean();
    final AtomicBoolean picturesOnly = new AtomicBoolean();
    final AtomicBoolean externalWanted = new AtomicBoolean();

    private final FramePacer.Platform platform;
    private final PeriodSource periodSource;
    private final ContinuitySource continuitySource;

    /**
     * At most one wake is pending; wakeGen gives each new request a fresh number.
     */
    private FramePacer.WakeReq wakeReq;
    private long wakeGen;
    // volatile: read without the monitor through vsyncAt(); only written under `lock`.
    private volatile long[] vsyncAt = {0L, 0L};
    /**
     * Beat number of a vsync that arrived with no demand; an ask within one frame period of it
     * renders on that beat instead of waiting for another vsync.
     */
    private long aheadBeatSeq;
    private boolean appDispatched;
    private boolean picturedFromPaced;
    /**
     * A nonzero activeVsyncGen means a posted vsync is outstanding, so claimPostVsyncLocked posts
     * no second one.
     */
    private long activeVsyncGen, nextVsyncGen;
    private long currentBeatSeq, nextBeatSeq, appDispatchedBeatSeq;
    /**
     * activeDispatchToken names the current app dispatch, takenDispatchToken the one takeRender
     * handed out, and externalForToken a dispatch that also received external demand after it had
     * already been dispatched.
     */
    private long activeDispatchToken, nextDispatchToken, takenDispatchToken, externalForToken;
    private long appDispatchedBeatNs;
    /**
     * Set only by frameNow when the beat time came from nanoTime instead of a vsync, which enables
     * the half-period match in isSameDispatchedBeatLocked.
     */
    private boolean appDispatchedFromWallClock;
    private boolean imeMoving;
    /**
     * One stored vsync or wake held back while the IME moves; a later vsync overwrites it.
     */
    private boolean deferredVsync, deferredFromVsync;
    private long deferredVsyncT, deferredVsyncShows, deferredVsyncGen;
    private boolean deferredWakeApp, deferredWakeExternal;

    public FrameScheduler(FramePacer.Platform platform, PeriodSource periodSource, ContinuitySource continuitySource) {
        this.platform = platform;
        this.periodSource = periodSource;
        this.continuitySource = continuitySource;
    }

    public long activeVsyncGen() { synchronized (lock) { return activeVsyncGen; } }
    public boolean hasDeferredVsync() { synchronized (lock) { return deferredVsync; } }
    public boolean hasUndispatchedDemand() { synchronized (lock) { return (appWanted.get() && !appDispatched) || picturesOnly.get(); } }
    public boolean isAppDispatched() { synchronized (lock) { return appDispatched; } }
    public boolean isWakeCurrent(FramePacer.WakeReq req) { synchronized (lock) { return req != null && wakeReq == req; } }
    /**
     * Read without the lock; every writer assigns a new array and never mutates one in place.
     */
    public long[] vsyncAt() { return vsyncAt; }
    public boolean holdsLockForTest() { return Thread.holdsLock(lock); }

    /**
     * Returns 0 while a vsync is outstanding. Example: with nextVsyncGen 4 and none active, this
     * returns 5; a second call before vsyncCame clears generation 5 returns 0.
     */
    private long claimPostVsyncLocked() {
        if (activeVsyncGen != 0L) return 0L;
        activeVsyncGen = ++nextVsyncGen;
        return activeVsyncGen;
    }

    /**
     * Generation 0 clears unconditionally; a stale nonzero generation leaves a newer outstanding
     * vsync alone.
     */
    private void clearActiveVsyncLocked(long gen) {
        if (gen == 0L || gen == activeVsyncGen) activeVsyncGen = 0L;
    }

    /**
     * On an already dispatched beat, a real vsync goes to duplicate handling, and any other source
     * renders only for pictures-only demand. On a new beat, vsyncAt and the beat number advance
     * first.
     */
    private long dispatchVsyncLocked(long t, long shows, boolean fromVsync, long gen) {
        boolean app = appWanted.get();
        if (isSameDispatchedBeatLocked(t)) {
            if (fromVsync) return handleDuplicateVsyncLocked(gen);
            return !app && picturesOnly.get() ? ACT_RENDER : ACT_NONE;
        }
        vsyncAt = new long[]{t, shows};
        long beatSeq = ++nextBeatSeq;
        currentBeatSeq = beatSeq;
        if (!app && !picturesOnly.get()) {
            aheadBeatSeq = beatSeq;
            if (fromVsync) clearActiveVsyncLocked(gen);
            // The flags are re-read after the vsync is cleared; if demand has appeared since the
            // first read, the beat is used at once instead of being kept as ahead.
            boolean appNow = appWanted.get();
            if (appNow || picturesOnly.get()) {
                if (aheadBeatSeq == beatSeq) {
                    aheadBeatSeq = 0L;
                    if (appNow) {
                        appDispatchedBeatSeq = beatSeq;
                        activeDispatchToken = ++nextDispatchToken;
                        appDispatchedBeatNs = t;
                        appDispatchedFromWallClock = false;
                        appDispatched = true;
                    }
                    return ACT_RENDER;
                }
            }
            return ACT_NONE;
        }
        // With demand present, app demand binds this beat and a new token to the dispatch, while
        // pictures-only demand just renders.
        aheadBeatSeq = 0L;
        if (fromVsync) clearActiveVsyncLocked(gen);
        if (app) {
            appDispatchedBeatSeq = beatSeq;
            activeDispatchToken = ++nextDispatchToken;
            appDispatchedBeatNs = t;
            appDispatchedFromWallClock = false;
            appDispatched = true;
        }
        return ACT_RENDER;
    }

    private void finishAction(long act) {
        if (act == ACT_RENDER) platform.requestRender();
        else if (act == ACT_FLUSH) platform.postMain(this::flushDeferredVsync);
        else if (act > 0L) postVsyncOutOfLock(act);
    }

    private void flushDeferredVsync() {
        long act;
        synchronized (lock) { act = flushDeferredVsyncLocked(); }
        finishAction(act);
    }

    /**
     * A deferred wake becomes real demand before the stored vsync is dispatched, so the replayed
     * beat renders for the app.
     */
    private long flushDeferredVsyncLocked() {
        if (!deferredVsync) return ACT_NONE;
        boolean fromVsync = deferredFromVsync;
        long gen = deferredVsyncGen;
        deferredVsync = false; deferredFromVsync = false; deferredVsyncGen = 0L;
        long t = deferredVsyncT;
        long shows = deferredVsyncShows;
        if (deferredWakeApp) {
            if (deferredWakeExternal) externalWanted.set(true);
            appWanted.set(true);
            deferredWakeApp = false; deferredWakeExternal = false;
        }
        return dispatchVsyncLocked(t, shows, fromVsync, gen);
    }

    /**
     * The next vsync is requested when the app wants a frame that is not yet dispatched. While the
     * IME moves, a real vsync (gen nonzero) keeps the callback chain going.
     */
    private long handleDuplicateVsyncLocked(long gen) {
        clearActiveVsyncLocked(gen);
        boolean app = appWanted.get();
        if (app && !appDispatched) return claimPostVsyncLocked();
        if (!app && picturesOnly.get()) return ACT_RENDER;
        if (gen != 0L && imeMoving) return claimPostVsyncLocked();
        return ACT_NONE;
    }

    /**
     * Exact match, or a wall-clock beat that is slightly later than t. Example: period 16,666,666
     * ns, beat 100,000,000, t 95,000,000 gives a gap of 5,000,000, under 8,333,333, so it matches;
     * t 90,000,000 does not.
     */
    private boolean isSameDispatchedBeatLocked(long t) {
        if (t == 0L || activeDispatchToken == 0L || appDispatchedBeatNs == 0L) return false;
        if (t == appDispatchedBeatNs) return true;
        return appDispatchedFromWallClock && t < appDispatchedBeatNs && appDispatchedBeatNs - t < periodSource.framePeriodNs() / 2L;
    }

    private void postVsyncOutOfLock(long g) {
        if (g == 0L) return;
        // postVsync is called directly on the main thread and posted there from any other thread.
        if (platform.onMain()) platform.postVsync(g);
        else platform.postMain(() -> platform.postVsync(g));
    }

    /**
     * On a beat that was already dispatched, a non-paced wake only marks external demand for that
     * token.
     */
    private long wakeFrameNowLocked(long nano, long firstShowsNs, boolean pacedOnly) {
        if (isSameDispatchedBeatLocked(nano)) {
            if (!pacedOnly && activeDispatchToken != 0L) externalForToken = activeDispatchToken;
            return ACT_NONE;
        }
        // The first deferral returns ACT_FLUSH to schedule a replay on main; later ones only fill
        // in a missing shows time.
        if (imeMoving) {
            deferredWakeApp = true;
            if (!pacedOnly) deferredWakeExternal = true;
            aheadBeatSeq = 0L;
            if (!deferredVsync) {
                deferredVsyncT = nano;
                deferredVsyncShows = firstShowsNs;
                deferredVsync = true;
                deferredFromVsync = false;
                deferredVsyncGen = 0L;
                return ACT_FLUSH;
            }
            if (deferredVsyncShows == 0L && firstShowsNs != 0L) deferredVsyncShows = firstShowsNs;
            return ACT_NONE;
        }
        if (!pacedOnly) externalWanted.set(true);
        appWanted.set(true);
        appDispatched = true;
        aheadBeatSeq = 0L;
        long beatSeq = ++nextBeatSeq;
        currentBeatSeq = beatSeq;
        appDispatchedBeatSeq = beatSeq;
        activeDispatchToken = ++nextDispatchToken;
        appDispatchedFromWallClock = false;
        // A pending deferred vsync is consumed so the beat takes its timestamp instead of the wake
        // time.
        if (deferredVsync) {
            boolean fromVsync = deferredFromVsync;
            long gen = deferredVsyncGen;
            deferredVsync = false; deferredFromVsync = false; deferredVsyncGen = 0L;
            deferredWakeApp = false; deferredWakeExternal = false;
            vsyncAt = new long[]{deferredVsyncT, deferredVsyncShows};
            appDispatchedBeatNs = deferredVsyncT;
            if (fromVsync) clearActiveVsyncLocked(gen);
        } else {
            // Without firstShowsNs, the previous shows value is reused only when the stored beat
            // has the same timestamp.
            long shows = firstShowsNs != 0L ? firstShowsNs : (vsyncAt[0] == nano ? vsyncAt[1] : 0L);
            vsyncAt = new long[]{nano, shows};
            appDispatchedBeatNs = nano;
        }
        return ACT_RENDER;
    }

    public void ask(boolean wantApp, boolean wantExternal, boolean fromPacer) {
        long act = ACT_NONE;
        boolean needVsync = false;
        synchronized (lock) {
            if (wantApp) {
                if (wantExternal) externalWanted.set(true);
                appWanted.set(true);
            } else {
                picturesOnly.set(true);
                if (fromPacer) picturedFromPaced = true;
            }
            // Example: ahead beat at 1,000,000, nanoTime 9,000,000, period 16,666,666 gives d =
            // 8,000,000, so it renders now; at nanoTime 20,000,000 a vsync is requested instead.
            long ahead = aheadBeatSeq;
            if (ahead != 0L) {
                aheadBeatSeq = 0L;
                long t = vsyncAt[0];
                long d = platform.nanoTime() - t;
                if (d >= 0 && d < periodSource.framePeriodNs()) {
                    // If app demand is already bound to this ahead beat, it is not dispatched
                    // again: either it is still dispatched and nothing happens, or it was taken
                    // and the next vsync is awaited.
                    if (!wantApp || appDispatchedBeatSeq != ahead) {
                        if (wantApp) {
                            appDispatchedBeatSeq = ahead;
                            activeDispatchToken = ++nextDispatchToken;
                            appDispatchedBeatNs = t;
                            appDispatchedFromWallClock = false;
                            appDispatched = true;
                        }
                        act = ACT_RENDER;
                    } else if (appDispatched) {
                        act = ACT_NONE;
                    } else {
                        needVsync = true;
                    }
                } else needVsync = true;
            } else needVsync = true;
            // A vsync is claimed only when no render was chosen; if one is already outstanding the
            // claim yields 0 and this request rides on it.
            if (needVsync && act == ACT_NONE) act = claimPostVsyncLocked();
        }
        finishAction(act);
    }

    /**
     * Unlike postVsyncOutOfLock, this always goes through postMain, even on the main thread.
     */
    public void askAhead() {
        long g;
        synchronized (lock) {
            aheadBeatSeq = 0L;
            g = claimPostVsyncLocked();
        }
        if (g != 0L) platform.postMain(() -> platform.postVsync(g));
    }

    public void clearAhead() { synchronized (lock) { aheadBeatSeq = 0L; } }

    public void clearWake() { synchronized (lock) { wakeReq = null; } }

    public boolean consumeExternalForCurrentFrame() {
        synchronized (lock) {
            // The trailing assignment clears the mark only when the first two tests pass, and it
            // compares 0 with 0, so the result is unchanged.
            return takenDispatchToken != 0L && externalForToken == takenDispatchToken
                && (externalForToken = 0L) == 0L;
        }
    }

    /**
     * Returns 0 for a stale or unknown request, 1 when too early, and 2 once fired. Example: at =
     * 33.0 ms and nano 32,500,000 gives 32.5 ms, so it returns 1.
     */
    public int fireWake(FramePacer.WakeReq req, long nano, long firstShowsNs) {
        long act;
        synchronized (lock) {
            if (req == null || wakeReq != req) return 0;
            if ((double) nano / 1_000_000.0 < req.at) return 1;
            wakeReq = null;
            act = wakeFrameNowLocked(nano, firstShowsNs, req.pacedOnly);
        }
        finishAction(act);
        return 2;
    }

    /**
     * Forces an app frame with external demand. It takes the deferred vsync's timestamp if one is
     * pending, otherwise wall-clock time, and claims a vsync while the IME moves so callbacks
     * continue.
     */
    public void frameNow() {
        long g;
        synchronized (lock) {
            externalWanted.set(true);
            appWanted.set(true);
            appDispatched = true;
            aheadBeatSeq = 0L;
            long nano = platform.nanoTime();
            long beatSeq = ++nextBeatSeq;
            currentBeatSeq = beatSeq;
            appDispatchedBeatSeq = beatSeq;
            activeDispatchToken = ++nextDispatchToken;
            if (deferredVsync) {
                boolean fromVsync = deferredFromVsync;
                long gen = deferredVsyncGen;
                deferredVsync = false; deferredFromVsync = false; deferredVsyncGen = 0L;
                deferredWakeApp = false; deferredWakeExternal = false;
                vsyncAt = new long[]{deferredVsyncT, deferredVsyncShows};
                appDispatchedBeatNs = deferredVsyncT;
                appDispatchedFromWallClock = false;
                if (fromVsync) clearActiveVsyncLocked(gen);
            } else {
                vsyncAt = new long[]{nano, 0L};
                appDispatchedBeatNs = nano;
                appDispatchedFromWallClock = true;
            }
            g = imeMoving ? claimPostVsyncLocked() : 0L;
        }
        platform.requestRender();
        if (g != 0L) postVsyncOutOfLock(g);
    }

    /**
     * Keeps the earliest wake: a later one returns null, an equal one turns the pending request
     * non-paced if this call is non-paced, and an earlier one replaces it, which makes the old
     * request fail isWakeCurrent and fireWake.
     */
    public FramePacer.WakeReq scheduleWake(double atMs, boolean pacedOnly) {
        synchronized (lock) {
            FramePacer.WakeReq w = wakeReq;
            if (w != null) {
                if (w.at < atMs) return null;
                if (w.at == atMs) {
                    if (!pacedOnly) w.pacedOnly = false;
                    return null;
                }
            }
            wakeReq = new FramePacer.WakeReq(++wakeGen, atMs, pacedOnly);
            return wakeReq;
        }
    }

    public void setImeMoving(boolean moving) {
        long act;
        synchronized (lock) {
            imeMoving = moving;
            // Starting requests a vsync; stopping replays any deferred vsync within this call.
            act = moving ? claimPostVsyncLocked() : deferredVsync ? flushDeferredVsyncLocked() : ACT_NONE;
        }
        finishAction(act);
    }

    public void vsyncCame(long t, long shows, long g) {
        long act;
        synchronized (lock) {
            // Stale generations are dropped; generation 0 is always accepted.
            if (g != 0L && g != activeVsyncGen) return;
            // Fills in the shows time for a beat whose timestamp is known but whose shows time is
            // not.
            if (shows != 0L && vsyncAt[0] == t && vsyncAt[1] == 0L) vsyncAt = new long[]{t, shows};
            // While the IME moves, a vsync is deferred unless it repeats a wall-clock beat from
            // frameNow, which goes to duplicate handling.
            if ((imeMoving && !appDispatchedFromWallClock) || !isSameDispatchedBeatLocked(t)) {
                if (imeMoving) {
                    deferredVsyncT = t;
                    deferredVsyncShows = shows;
                    deferredVsync = true;
                    deferredFromVsync = true;
                    deferredVsyncGen = g;
                    act = ACT_FLUSH;
                } else {
                    act = dispatchVsyncLocked(t, shows, true, g);
                }
            } else {
                act = handleDuplicateVsyncLocked(g);
            }
        }
        finishAction(act);
    }

    public void wakeFrameNow(long nano, long firstShowsNs, boolean pacedOnly) {
        long act;
        synchronized (lock) {
            act = wakeFrameNowLocked(nano, firstShowsNs, pacedOnly);
        }
        finishAction(act);
    }

    /**
     * Binds app demand to the current beat as already dispatched, without requesting a render or a
     * vsync; a new token is issued only if none exists or nothing was dispatched.
     */
    public void wantImmediateFrame() {
        synchronized (lock) {
            boolean alreadyWanted = appDispatched;
            appWanted.set(true);
            appDispatched = true;
            aheadBeatSeq = 0L;
            if (!alreadyWanted || activeDispatchToken == 0L) activeDispatchToken = ++nextDispatchToken;
            long beatSeq = currentBeatSeq;
            if (beatSeq != 0L && appDispatchedBeatSeq != beatSeq) {
                appDispatchedBeatSeq = beatSeq;
                if (vsyncAt[0] != 0L) {
                    appDispatchedBeatNs = vsyncAt[0];
                    appDispatchedFromWallClock = false;
                }
            }
        }
    }

    /**
     * App demand is taken only if it is both wanted and dispatched, and external demand only
     * together with app demand. The returned vsyncAt array is never changed later, so it keeps the
     * values from this moment.
     */
    public FramePacer.Taken takeRender() {
        synchronized (lock) {
            boolean app = appDispatched && appWanted.getAndSet(false);
            long dispatchToken = 0L;
            if (app) {
                appDispatched = false;
                aheadBeatSeq = 0L;
                if (activeDispatchToken == 0L) activeDispatchToken = ++nextDispatchToken;
                long beatSeq = currentBeatSeq;
                if (beatSeq != 0L && appDispatchedBeatSeq != beatSeq) appDispatchedBeatSeq = beatSeq;
                if (appDispatchedBeatNs == 0L && vsyncAt[0] != 0L) appDispatchedBeatNs = vsyncAt[0];
                dispatchToken = activeDispatchToken;
                takenDispatchToken = dispatchToken;
            }
            boolean pics = picturesOnly.getAndSet(false);
            boolean picturedPaced = pics && picturedFromPaced;
            if (pics) picturedFromPaced = false;
            boolean ext = app && externalWanted.getAndSet(false);
            long[] va = vsyncAt;
            long gen = continuitySource.continuityGen();
            return new FramePacer.Taken(app, pics, ext, picturedPaced, va, gen, dispatchToken);
        }
    }

    /**
     * A deferred wake survives as demand; every other beat, token and deferred field is cleared.
     * Zeroing activeVsyncGen makes vsyncCame drop callbacks for older generations and lets a fresh
     * vsync be claimed if demand remains.
     */
    public void resetContinuity(Runnable atomicReset) {
        long act;
        synchronized (lock) {
            if (deferredWakeApp) {
                if (deferredWakeExternal) externalWanted.set(true);
                appWanted.set(true);
            }
            vsyncAt = new long[]{0, 0};
            aheadBeatSeq = 0L;
            appDispatched = false;
            deferredVsync = false; deferredFromVsync = false; deferredVsyncGen = 0L;
            deferredWakeApp = false; deferredWakeExternal = false;
            activeVsyncGen = 0L;
            currentBeatSeq = 0L; appDispatchedBeatSeq = 0L;
            activeDispatchToken = 0L; takenDispatchToken = 0L; externalForToken = 0L;
            appDispatchedBeatNs = 0L;
            appDispatchedFromWallClock = false;
            // Runs under the lock, so no request interleaves with the caller's reset.
            if (atomicReset != null) atomicReset.run();
            act = appWanted.get() || picturesOnly.get() ? claimPostVsyncLocked() : ACT_NONE;
        }
        if (act != ACT_NONE) postVsyncOutOfLock(act);
    }
}
