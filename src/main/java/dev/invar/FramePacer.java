/*
 * Paces rendering by wiring a FrameScheduler, a RateVoter and a FrameTelemetry together and
 * forwarding the host's calls to them. The scheduler reads the frame period and telemetry's
 * continuity generation through callbacks, and the voter reads scheduler flags and this object's
 * touching and topRate fields through a probe. At the end of a frame, ended records the end in
 * telemetry, votes a rate, and then asks for or clears the next frame. begin consumes the
 * external-demand flag and hands vsync times and the period to telemetry.
 */
package dev.invar;

import java.util.concurrent.atomic.AtomicBoolean;

final class FramePacer {

    public FramePacer(Platform platform) {
        // The period supplier reads framePeriod on each call, so later writes reach the scheduler;
        // telemetry is set by its field initializer before this body runs, so the bound method
        // reference has a receiver. The default period, 16,666,667 ns, is one sixtieth of a second
        // rounded.
        this.scheduler = new FrameScheduler(platform, () -> framePeriod, telemetry::continuityGen);
        // The probe reads scheduler at call time, already assigned here, and the volatile touching
        // and topRate fields, so the voter sees their latest written values.
        this.rateVoter = new RateVoter(platform, new RateVoter.Probe() {
            @Override
            public boolean consumeExternalForLastVsync() {
                return scheduler.consumeExternalForCurrentFrame();
            }
            @Override
            public boolean hasAppWanted() {
                return scheduler.appWanted.get();
            }
            @Override
            public boolean isTouching() {
                return touching;
            }
            @Override
            public float topRate() {
                return topRate;
            }
        });
        this.appWanted = scheduler.appWanted;
        this.picturesOnly = scheduler.picturesOnly;
        this.externalWanted = scheduler.externalWanted;
    }

    /**
     * Each static helper passes its arguments unchanged to the FrameTelemetry method of the same
     * name.
     */
    public static GlTiming measureGl(long startNs,
                                     long fallbackEndNs,
                                     long glEndNs,
                                     long reportedNs,
                                     boolean paced,
                                     boolean endKnown) {
        return FrameTelemetry.measureGl(
            startNs, fallbackEndNs, glEndNs, reportedNs, paced, endKnown);
    }

    public static boolean isStalePacedPeriod(long dt, float rate) {
        return FrameTelemetry.isStalePacedPeriod(dt, rate);
    }

    public static long adpfTargetNanos(long pacedTargetNs, float hz, boolean touchBoost) {
        return FrameTelemetry.adpfTargetNanos(pacedTargetNs, hz, touchBoost);
    }

    public static long cpuDeltaNanos(long before, long after) {
        return FrameTelemetry.cpuDeltaNanos(before, after);
    }

    public static long glWorkNanos(long startNs,
                                   long fallbackEndNs,
                                   long glEndNs,
                                   long reportedNs,
                                   boolean paced) {
        return FrameTelemetry.glWorkNanos(
            startNs, fallbackEndNs, glEndNs, reportedNs, paced);
    }

    public void typingChanged() {
        rateVoter.typingChanged();
    }

    public void surfaceReset() {
        rateVoter.surfaceReset();
    }

    public void setImeMoving(boolean moving) {
        scheduler.setImeMoving(moving);
    }

    public void recheckRate() {
        rateVoter.recheckRate();
    }

    /**
     * The vsyncAt array is stored as given, so later changes to the caller's array show through.
     */
    public static final class Taken {
        final boolean app;
        final boolean pictured;
        final boolean external;
        final boolean picturedPaced;
        final long[] vsyncAt;
        final long continuityGen;
        final long dispatchToken;

        public Taken(boolean app, boolean pictured, boolean external,
              boolean picturedPaced, long[] vsyncAt, long continuityGen,
              long dispatchToken) {
            this.app = app;
            this.pictured = pictured;
            this.external = external;
            this.picturedPaced = picturedPaced;
            this.vsyncAt = vsyncAt;
            this.continuityGen = continuityGen;
            this.dispatchToken = dispatchToken;
        }
    }

    public static final class Begun {
        final long vsync;
        final long shows;
        final double now;
        final double late;
        final boolean following;
        final boolean externalDemand;

        public Begun(long vsync, long shows, double now, double late,
              boolean following, boolean externalDemand) {
            this.vsync = vsync;
            this.shows = shows;
            this.now = now;
            this.late = late;
            this.following = following;
            this.externalDemand = externalDemand;
        }
    }

    public static final class WakeReq {
        final long gen;
        final double at;
        /**
         * Unlike the other fields, pacedOnly is not final and is volatile so that a change made on
         * one thread is seen on others.
         */
        volatile boolean pacedOnly;

        public WakeReq(long gen, double at, boolean pacedOnly) {
            this.gen = gen;
            this.at = at;
            this.pacedOnly = pacedOnly;
        }

        public boolean isPacedOnly() {
            return pacedOnly;
        }
    }

    public static final class GlTiming {
        final long workNs;
        final long rawWallNs;
        final boolean paced;
        final boolean swapMeasured;

        public GlTiming(long workNs, long rawWallNs, boolean paced, boolean swapMeasured) {
            this.workNs = workNs;
            this.rawWallNs = rawWallNs;
            this.paced = paced;
            this.swapMeasured = swapMeasured;
        }
    }

    /**
     * Expose FrameTelemetry's controller and session types under this class.
     */
    public static final class AdpfState extends FrameTelemetry.AdpfController {}

    public interface AdpfSession extends FrameTelemetry.AdpfSession {}

    /** Host hooks. */
    public interface Platform {
        public void requestRender();
        public boolean setRate(float hz);
        public void postMain(Runnable r);
        public void postVsync();
        /**
         * The default ignores the vsync time and calls the no-argument form.
         */
        public default void postVsync(long vsyncNs) { postVsync(); }
        public void atNextVsyncOnDrawing(Runnable r);
        public boolean onMain();
        public long nanoTime();
        /**
         * Both defaults report false for hosts that do not override them.
         */
        public default boolean glSettling() { return false; }
        public default boolean pictureActive() { return false; }
        public boolean typing();
    }

    // ═══════════════════════════ rate voice ═══════════════════════════

    final FrameTelemetry telemetry = new FrameTelemetry();
    final FrameScheduler scheduler;
    final RateVoter rateVoter;
    // Live references to the scheduler's flags, not copies.
    final AtomicBoolean appWanted;
    final AtomicBoolean picturesOnly;
    final AtomicBoolean externalWanted;
    volatile boolean touching;
    volatile float topRate;
    /**
     * Records the frame end in telemetry before voting. noteFrameEnded gets true if either
     * ownerWantsNext or backsWaiting is set.
     */
    public boolean applyRate(boolean ownerWantsNext, boolean backsWaiting,
                      boolean following, float rate, boolean externalDemand) {
        telemetry.noteFrameEnded(ownerWantsNext || backsWaiting);
        return rateVoter.applyRate(ownerWantsNext, backsWaiting,
                                   following, rate, externalDemand);
    }
    public boolean sayRate(boolean atTop) { return rateVoter.sayRate(atTop); }
    public boolean isPacedActive() { return rateVoter.isPacedActive(); }
    public float rateSaid() { return rateVoter.rateSaid(); }

    // ═══════════════════════════ delegation ═══════════════════════════

    volatile long framePeriod = 16_666_667L;

    /**
     * The ask flags: wantFrame passes (true, true, false), wantPacedFrame (true, false, false),
     * pictureFrame (false, false, pictureEnded).
     */
    public void wantFrame() { scheduler.ask(true, true, false); }
    public void wantImmediateFrame() { scheduler.wantImmediateFrame(); }
    public void wantPacedFrame() { scheduler.ask(true, false, false); }
    /**
     * Without an argument, the picture counts as ended when the voter reports paced mode active.
     */
    public void pictureFrame() { pictureFrame(rateVoter.isPacedActive()); }
    public void pictureFrame(boolean pictureEnded) {
        scheduler.ask(false, false, pictureEnded);
    }
    /**
     * True asks for a normal frame through wantFrame; false calls clearAhead instead.
     */
    public void scheduleNext(boolean wantNext) {
        if (wantNext) wantFrame(); else scheduler.clearAhead();
    }
    public void ended(boolean ownerWantsNext, boolean backsWaiting,
                      boolean following, float rate) {
        ended(ownerWantsNext, backsWaiting, following, rate, false);
    }
    /**
     * The rate is applied before the next frame is asked for or cleared.
     */
    public void ended(boolean ownerWantsNext, boolean backsWaiting,
                      boolean following, float rate,
                      boolean externalDemand) {
        applyRate(ownerWantsNext, backsWaiting, following, rate, externalDemand);
        // The same OR as in applyRate: ownerWantsNext false with backsWaiting true still asks for
        // a frame.
        scheduleNext(ownerWantsNext || backsWaiting);
    }
    public long[] vsyncAt() { return scheduler.vsyncAt(); }
    /**
     * Same as the three-argument form with gen 0.
     */
    public void vsyncCame(long frameNanos, long shows) { scheduler.vsyncCame(frameNanos, shows, 0L); }
    public void vsyncCame(long frameNanos, long shows, long gen) {
        scheduler.vsyncCame(frameNanos, shows, gen);
    }
    public void frameNow() { scheduler.frameNow(); }
    public boolean isWakeCurrent(WakeReq w) { return scheduler.isWakeCurrent(w); }
    public WakeReq scheduleWake(double when, boolean pacedOnly) {
        return scheduler.scheduleWake(when, pacedOnly);
    }
    public int fireWake(WakeReq w, long token) {
        // Phase 0 is passed when none is given.
        return scheduler.fireWake(w, token, 0L);
    }
    public int fireWake(WakeReq w, long token, long phase) {
        return scheduler.fireWake(w, token, phase);
    }
    public void wakeFrameNow(long token, long lead, boolean pacedOnly) {
        scheduler.wakeFrameNow(token, lead, pacedOnly);
    }
    public void clearWake() {
        scheduler.clearWake();
    }

    /**
     * getAndSet(false) consumes the flag, so only the first begin after it was set reports
     * external demand.
     */
    public Begun begin(long[] vsyncAt, long wallStart) {
        return begin(vsyncAt, wallStart,
            scheduler.externalWanted.getAndSet(false));
    }

    public Begun begin(long[] vsyncAt, long wallStart, boolean externalDemand) {
        // Uses telemetry's current continuity generation.
        return begin(vsyncAt, wallStart, externalDemand, telemetry.continuityGen());
    }

    public Begun begin(long[] vsyncAt, long wallStart, boolean externalDemand,
                       long continuityGen) {
        // Telemetry gets the period as read at this moment and the scheduler's askAhead as a
        // callback.
        return telemetry.begin(vsyncAt, wallStart, externalDemand, continuityGen,
            framePeriod, scheduler::askAhead);
    }

    public void resetContinuity(long fenceNs) {
        // The advance is handed to the scheduler as a callback instead of running here, so it
        // happens only if and when the scheduler invokes it.
        scheduler.resetContinuity(() -> telemetry.advanceContinuity(fenceNs));
    }

    public Taken takeRender() {
        return scheduler.takeRender();
    }

    public void redrawn() {
        // Telemetry's asked-at-end mark is cleared only while the app flag is unset, so an
        // outstanding app request keeps it.
        if (!scheduler.appWanted.get()) telemetry.clearAskedAtEnd();
    }
}
