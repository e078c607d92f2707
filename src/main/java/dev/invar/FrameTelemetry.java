package dev.invar;

/**
 * Frame timing bookkeeping for {@link FramePacer}: vsync continuity, the skipped-frame prediction, GL work timing
 * and the ADPF hint target.
 */
final class FrameTelemetry {
	private double lastFrame;                       // the last begun frame's time in ms, never decreasing
	private long lastVsync;                         // the previous begun frame's vsync
	private volatile long minValidVsyncNs;          // vsyncs older than this fence are ignored
	private long seenContinuityGen;                 // a changed generation starts a fresh window
	private volatile long continuityGen;
	private boolean askedAtEnd;                     // whether the last frame asked for another at its end

	/** Whether a paced period is implausibly long for the refresh rate (over 1.75 frame periods, at least 20 ms). */
	public static boolean isStalePacedPeriod(long periodNs, float hz) {
		if (hz <= 0f || periodNs <= 0) return false;
		// At 60 Hz the bound is 1.75e9 / 60 = 29,166,666 ns. At 120 Hz, 1.75 periods is only 14.6
		// ms, so the 20 ms floor applies.
		return periodNs > Math.max(20_000_000L, (long)(1.75e9 / hz));  // >1.75 frame periods
	}

	/**
	 * GL timing of one frame: the CPU span up to the GL end (the fallback end when the GL end is unknown) and the
	 * GPU work estimate.
	 */
	public static FramePacer.GlTiming measureGl(long startNs, long fallbackEndNs, long glEndNs, long reportedNs,
			boolean paced, boolean endKnown) {
		// With no known GL end, the CPU span and the GPU estimate both end at the fallback end.
		if (!endKnown) glEndNs = fallbackEndNs;
		long cpu = Math.max(0, glEndNs - startNs);
		long gpu = glWorkNanos(startNs, fallbackEndNs, glEndNs, reportedNs, paced);
		return new FramePacer.GlTiming(gpu, cpu, paced, endKnown);
	}

	/**
	 * The GPU estimate never exceeds the CPU span. Unpaced frames use the span as it is. Paced
	 * frames cap it by the reported duration when that is non-negative, else by the span up to the
	 * fallback end.
	 */
	public static long glWorkNanos(long startNs, long fallbackEndNs, long glEndNs, long reportedNs, boolean paced) {
		long cpu = Math.max(0, glEndNs - startNs);
		if (!paced) return cpu;
		long local = Math.max(0, fallbackEndNs - startNs);
		return reportedNs >= 0 ? Math.min(cpu, reportedNs) : Math.min(cpu, local);
	}

	/** ADPF target: 70% of the paced period, or of the refresh period when boosted and that is shorter. */
	public static long adpfTargetNanos(long pacedTargetNs, float hz, boolean touchBoost) {
		// Worked numbers: a paced target of 16,666,667 ns without boost gives 11,666,666. Boosted
		// at 120 Hz, the refresh period of 8,333,333 is shorter, giving 5,833,333. With no
		// positive period the result is 0.
		long refresh = touchBoost && hz > 0 ? (long)(1_000_000_000d / hz) : 0;
		long target = refresh > 0 && (pacedTargetNs <= 0 || refresh < pacedTargetNs) ? refresh : pacedTargetNs;
		return target > 0 ? target * 7L / 10L : 0;
	}

	/** The CPU time between two readings, or -1 when they are invalid or out of order. */
	public static long cpuDeltaNanos(long startNs, long endNs) {
		return startNs >= 0 && endNs >= startNs ? endNs - startNs : -1;
	}

	/** Pure model for the ADPF touch boost and hint state. */
	public static class AdpfController {
		static final long IDLE_BOOST_AFTER_NS = 250_000_000L;
		long lastFrameWorkedNs, hintTarget;
		boolean boostActive;

		/** Records a worked frame, refreshes the target hint and reports the frame's larger work duration. */
		public void frameWorked(long cpuWorkNs, long gpuWorkNs, long workedAtNs, long nativePeriodNs, float hz,
				boolean settled, boolean touching, float assembly, AdpfSession session) {
			lastFrameWorkedNs = workedAtNs;
			long target = targetNanos(nativePeriodNs, hz, settled, touching, assembly);
			// The target is computed before the session check, so the boost state is refreshed
			// even without a session.
			if (session == null) return;
			// The target is sent only when it changes. A zero target leaves the previous hint in
			// place.
			if (target > 0 && target != hintTarget) {
				hintTarget = target;
				session.updateTargetWorkDuration(target);
			}
			long work = Math.max(cpuWorkNs, gpuWorkNs);
			if (work > 0) session.reportActualWorkDuration(work);
		}

		/**
		 * Latches the boost for a touch during a stale period. Returns whether this touch should wake the hint:
		 * always while touching or boosted, otherwise once no frame has worked for a while.
		 */
		public boolean beginTouchBoost(boolean touching, long nowNs, long nativePeriodNs, float hz) {
			if (touching) {
				if (isStalePacedPeriod(nativePeriodNs, hz)) boostActive = true;
				return true;
			}
			if (boostActive) return true;
			// A zero timestamp means no frame has worked yet, so the first touch always wakes the
			// hint.
			return lastFrameWorkedNs == 0 || nowNs - lastFrameWorkedNs >= IDLE_BOOST_AFTER_NS;
		}

		/** Seeds the hint target and reports it as the session's first actual duration. */
		public boolean onSessionCreated(long nativePeriodNs, AdpfSession session) {
			// The seed is kept even without a session, so a later identical target is not sent
			// again.
			hintTarget = nativePeriodNs;
			if (session == null || nativePeriodNs <= 0) return false;
			session.reportActualWorkDuration(nativePeriodNs);
			return true;
		}

		/**
		 * The last worked time survives a reset, so the idle check still applies afterwards.
		 */
		public void reset() {
			boostActive = false;
			hintTarget = 0;
		}

		public long targetNanos(long nativePeriodNs, float hz, boolean settled, boolean touching, float assembly) {
			refreshBoost(nativePeriodNs, hz, settled, touching, assembly);
			return FrameTelemetry.adpfTargetNanos(nativePeriodNs, hz, boostActive);
		}

		// Refreshes the target hint; unless skipped, reports the current target as the actual duration.
		public void wake(long nativePeriodNs, float hz, boolean settled, boolean touching, float assembly,
				boolean skipActual, AdpfSession session) {
			long target = targetNanos(nativePeriodNs, hz, settled, touching, assembly);
			if (session == null) return;
			if (target > 0 && target != hintTarget) {
				hintTarget = target;
				session.updateTargetWorkDuration(target);
			}
			// This reports the held hint target, which may be an earlier one when the current
			// target is 0.
			if (!skipActual && hintTarget > 0) session.reportActualWorkDuration(hintTarget);
		}

		// The boost holds only while the period is stale and a touch or an unsettled animation still wants it.
		private void refreshBoost(long nativePeriodNs, float hz, boolean settled, boolean touching, float assembly) {
			// The boost is kept only while the period is stale and a touch or a nonzero assembly
			// in an unsettled state still wants it.
			if (!boostActive || isStalePacedPeriod(nativePeriodNs, hz) && (touching || !settled && assembly != 0f)) return;
			boostActive = false;
		}
	}

	public interface AdpfSession {
		void updateTargetWorkDuration(long nanos);
		void reportActualWorkDuration(long nanos);
	}

	public void advanceContinuity(long fenceNs) {
		// The next begin() that sees the new generation drops lastVsync and askedAtEnd.
		continuityGen++;
		// The validity fence only moves forward.
		if (fenceNs > 0 && fenceNs > minValidVsyncNs) minValidVsyncNs = fenceNs;
	}

	/**
	 * Begins a frame: starts a fresh window on a new continuity generation, keeps the frame time from regressing and
	 * predicts the content skipped since the previous vsync.
	 */
	public FramePacer.Begun begin(long[] vsyncAt, long wallStart, boolean externalDemand, long continuityGen,
			long pacedTargetNs, Runnable askAhead) {
		// Zeroing lastVsync means the first frame of a generation predicts no skip and is never
		// regular.
		if (seenContinuityGen != continuityGen) { seenContinuityGen = continuityGen; lastVsync = 0; askedAtEnd = false; }
		// askAhead runs only when the previous frame asked for another at its end.
		if (askedAtEnd && askAhead != null) askAhead.run();
		long vsync = vsyncAt[0];
		long fence = minValidVsyncNs;
		if (vsync != 0 && fence != 0 && vsync < fence) vsync = 0;   // older than the continuity fence
		double frame = (vsync != 0 ? vsync : wallStart) / 1e6;   // no vsync: the fallback time, but never regress
		if (frame < lastFrame) frame = lastFrame;
		lastFrame = frame;                                      // ns -> ms
		double pred = 0;
		if (vsync == 0 || lastVsync == 0) {
			// no predecessor to count hops from
		} else if (askedAtEnd) {
			// Rounded, so a vsync one tick late is jitter, not a missed draw.
			long hop = Math.round((double)(vsync - lastVsync) / pacedTargetNs);
			// hop - 1 periods were missed.
			if (hop > 1) { pred = (hop - 1) * pacedTargetNs / 1e6; }
		}
		// The frame counts as regular when the gap is under 1.5 periods, for example under 25 ms
		// at 16,666,667 ns.
		boolean regular = vsync > lastVsync && lastVsync != 0 && vsync - lastVsync < pacedTargetNs * 3 / 2;
		// A dropped vsync is stored as 0, so the next frame cannot predict from it.
		lastVsync = vsync;
		// vsyncAt[1] passes through only with a kept vsync. Otherwise it is 0.
		return new FramePacer.Begun(vsync, vsync != 0 ? vsyncAt[1] : 0, frame, pred, regular, externalDemand);
	}

	public void clearAskedAtEnd() { askedAtEnd = false; }
	public long continuityGen() { return continuityGen; }
	public long lastVsync() { return lastVsync; }
	public void noteFrameEnded(boolean askedAtEnd) { this.askedAtEnd = askedAtEnd; }
}
