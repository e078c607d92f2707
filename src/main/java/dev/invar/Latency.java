package dev.invar;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Input-to-screen latency measurement, started on request. A worker thread
 * injects scripted input (typing, scrolling, dragging) or simply waits while
 * an animation runs, and every event and built frame is stamped on the way.
 *
 * <p>One record per event:
 * <pre>
 *   arrived   the worker posted it
 *   handling  the main thread started running it
 *   handled   the main thread finished it
 *   gl        stamped from MBView.onApp once handled
 *   frame     the built frame containing it
 * </pre>
 * and per built frame:
 * <pre>
 *   start      when the frame began
 *   end        when the frame ended
 *   timestamps the native times read back for it
 * </pre>
 * When done, one LATENCY line with averages and percentiles is logged and
 * the process exits.
 */
final class Latency {

	/**
	 * One injected event. Times are System.nanoTime values and stay 0 until stamped; frame stays
	 * -1 until frameBuilt or merged gives the event a frame.
	 */
	public static final class Ev {
		long arrived, gl, handling, handled;
		int frame = -1;
		boolean measured;
	}

	/**
	 * One built frame, known by its position in frames. Its timestamps stay -2 until settle reads
	 * them.
	 */
	public static final class Fr {
		long start, end;
		/** Native record id, or -2 until the frame has ended. */
		long id = -2;
		final long[] timestamps = {-2, -2, -2, -2};
		boolean measured;
		/** Timestamps read, or given up on. */
		boolean settled;
	}

	// guarded by the Latency monitor
	private static final ArrayList<Ev> events = new ArrayList<>();
	private static final ArrayList<Fr> frames = new ArrayList<>();

	private Latency() {
	}

	private static volatile boolean running;

	private static volatile boolean measuring;

	private static String mode;
	private static float x, y;           // buffer px
	private static int eventCount, warmupCount;
	private static final Random random = new Random();

	private static void inject(Runnable event) {
		Ev record = new Ev();
		record.arrived = System.nanoTime();
		// Read on the worker when the event is posted, so a warmup event stays unmeasured even if
		// it is handled after measuring turns on.
		record.measured = measuring;
		Host.main.post(() -> {
			// An event that runs after the view is gone is dropped and leaves no record.
			if (Host.view == null) return;
			record.handling = System.nanoTime();
			event.run();
			record.handled = System.nanoTime();
			synchronized (Latency.class) {
				events.add(record);
			}
			// gl is stamped after handled. Until then it is 0, which frameBuilt reads as not
			// stamped yet.
			MBView.onApp(() -> record.gl = System.nanoTime());
		});
	}

	private static void touch(int action, float x, float y) {
		View host = Host.view;
		if (host == null) return;
		long now = SystemClock.uptimeMillis();
		// Every event of one gesture shares the ACTION_DOWN time as its downTime. Both times are
		// uptimeMillis, the clock MotionEvent uses.
		if (action == MotionEvent.ACTION_DOWN) down = now;
		MotionEvent event = MotionEvent.obtain(down, now, action, x, y, 0);
		event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		host.dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Unset, empty or unparsable values give fallback.
	 */
	private static int envInt(String name, int fallback) {
		String value = System.getenv(name);
		if (value == null || value.isEmpty())
			return fallback;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException bad) {
			return fallback;
		}
	}

	public static void frameBegins() {
		if (running)
			frameStart = System.nanoTime();
	}

	/** Records the frame and attributes to it every event whose gl stamp is at
	 *  or before its start. Returns the frame's index, or -1 when not running. */
	public static int frameBuilt() {
		if (!running)
			return -1;
		Fr record = new Fr();
		record.start = frameStart;
		record.measured = measuring;
		synchronized (Latency.class) {
			int index = frames.size();
			frames.add(record);
			// framed is the first event without a frame. Events are in main-thread handling order,
			// and the scan stops at the first event that is unstamped or stamped after the start.
			// Every later event waits for a later frame.
			while (framed < events.size()) {
				Ev event = events.get(framed);
				if (event.gl != 0 && event.gl <= record.start) {
					event.frame = index;
					framed++;
				} else
					break;
			}
			return index;
		}
	}

	private static long frameStart;
	private static int framed;

	public static void frameEnds(int frame) {
		if (!running || frame < 0)
			return;
		synchronized (Latency.class) {
			Fr record = frames.get(frame);
			record.end = System.nanoTime();
			record.id = Native.latencyFrame();
		}
		settle(false);
	}

	/** Moves the events of a frame that was merged into another one over to
	 *  that frame, and drops the old frame from the measurement. */
	public static void merged(int oldFrame, int newFrame) {
		// A negative oldFrame is the -1 that frameBuilt returns when not running. The dead frame
		// is marked settled so settle skips it, and unmeasured so report skips it.
		if (oldFrame < 0) return;
		synchronized (Latency.class) {
			for (Ev event : events)
				if (event.frame == oldFrame) event.frame = newFrame;
			Fr dead = frames.get(oldFrame);
			dead.measured = false;
			dead.settled = true;
		}
	}

	private static double ms(long nanos) {
		return nanos / 1e6;
	}

	/** Advances to the next event; measurement starts once the warmup is done.
	 *  Returns false when all events have been sent. */
	private static boolean next() {
		// With warmupCount 30 and eventCount 300, calls 1 to 30 return true unmeasured. Call 31 turns
		// measuring on, calls 31 to 330 give 300 measured events, and call 331 returns false.
		if (eventIndex == warmupCount)
			measuring = true;
		return ++eventIndex <= warmupCount + eventCount;
	}

	private static double between(double low, double high) {
		return low + random.nextDouble() * (high - low);
	}

	/** Runs work on the main thread and waits until it is done. */
	private static void onMain(Runnable work) {
		// done is checked under gate, so a notify that comes before the wait is not lost. On
		// interrupt this returns without waiting for work.
		Object gate = new Object();
		boolean[] done = {false};
		Host.main.post(() -> {
			work.run();
			synchronized (gate) {
				done[0] = true;
				gate.notify();
			}
		});
		synchronized (gate) {
			while (!done[0]) {
				try {
					gate.wait();
				} catch (InterruptedException broken) {
					return;
				}
			}
		}
	}

	private static void run() {
		eventCount = envInt("MBUI_LATENCY_EVENTS", 300);
		warmupCount = envInt("MBUI_LATENCY_WARMUP", 30);
		MBView host = Host.view;
		float refresh = host != null && host.getDisplay() != null ?
				host.getDisplay().getRefreshRate() : 60;
		float pixelsPerNotch = 3 * (host != null ? host.density : 1);
		sleepMs(1000);
		int direction = -1;
		switch (mode) {
			case "scroll", "drag" -> {
				// When next() runs out it leaves eventIndex past the total, which also ends this
				// loop. Down and up go through onMain and are never recorded; only moves are.
				while (eventIndex < warmupCount + eventCount) {
					onMain(() -> touch(MotionEvent.ACTION_DOWN, x, y));
					float yNow = y;
					for (int move = 0; move < 60 && next(); move++) {
						// Scroll moves one way per gesture and flips direction between gestures.
						// Drag goes 30 steps up, then back down. pixelsPerNotch is 3 dp, e.g. 8.25
						// px at density 2.75.
						yNow += mode.equals("scroll") ? direction * pixelsPerNotch : (
						move < 30 ? -pixelsPerNotch : pixelsPerNotch);
						// Each move gets its own copy of yNow, because the lambda runs later and
						// needs a fixed value.
						float atRow = yNow;
						inject(() -> touch(MotionEvent.ACTION_MOVE, x, atRow));
						sleepMs(between(4, 12));
					}
					float release = yNow;
					onMain(() -> touch(MotionEvent.ACTION_UP, x, release));
					direction = -direction;
					sleepMs(mode.equals("scroll") ? 600 : 300);
				}
			}
			case "type" -> {
				String text = "the quick brown fox jumps over the lazy dog ";
				while (next()) {
					/* Text is committed through the input connection. */
					String letter = String.valueOf(text.charAt(eventIndex % text.length()));
					inject(() -> {
						InputConnection ic = Script.ic(Host.view);
						if (ic != null) ic.commitText(letter, 1);
					});
					sleepMs(between(60, 140));
				}
			}
			default -> {
				/* No input: measure the frames of warmupCount + eventCount refresh periods. */
				sleepMs(warmupCount * 1000.0 / refresh);
				measuring = true;
				sleepMs(eventCount * 1000.0 / refresh);
			}
		}
		// Gives the last events time to reach a frame. The requested frame and the 200 ms wait
		// then let pending frames end before the last settle.
		sleepMs(300);
		measuring = false;
		if (host != null) {
			Host.requestFrame();
			sleepMs(200);
			/* A last settle on the GL thread, taking whatever is still pending. */
			Object gate = new Object();
			boolean[] done = {false};
			// The worker waits for settle(true) on the view's queued-event thread. An interrupt
			// ends the wait, and the report is logged regardless.
			host.queueEvent(() -> {
				settle(true);
				synchronized (gate) {
					done[0] = true;
					gate.notify();
				}
			});
			synchronized (gate) {
				while (!done[0]) {
					try {
						gate.wait();
					} catch (InterruptedException broken) {
						break;
					}
				}
			}
		}
		Host.log(report(refresh));
		Host.exit(0);
	}

	/** Reads the native timestamps of the last 64 frames that are not settled
	 *  yet. Frames without timestamps are given up on once 8 newer frames
	 *  exist, or on the last pass. */
	private static void settle(boolean last) {
		long[] got = new long[4];
		synchronized (Latency.class) {
			// Only the newest 64 frames are visited. An older frame left unsettled is never read
			// again.
			for (int index = Math.max(0, frames.size() - 64); index < frames.size(); ++index) {
				Fr record = frames.get(index);
				if (record.settled)
					continue;
				// -2 means frameEnds has not run. On the last pass such a frame is given up on
				// like any other negative id.
				if (record.id == -2 && !last)
					continue;
				if (record.id < 0) {
					record.settled = true;
					continue;
				}
				if (Native.latencyTimes(record.id, got) == 0) {
					// A return of 0 means no times yet. Retries go on until 8 newer frames exist:
					// with 100 frames, index 91 is given up on and index 92 is retried.
					if (last || index < frames.size() - 8)
						record.settled = true;
					continue;
				}
				System.arraycopy(got, 0, record.timestamps, 0, 4);
				// Times may arrive in parts. A partial read is kept, and the frame stays open
				// until timestamps[3] is set.
				if (got[3] != -2 || last)
					record.settled = true;
			}
		}
	}

	private static void sleepMs(double ms) {
		long whole = (long) ms;
		// 7.25 ms sleeps 7 ms plus 250000 ns. An interrupt only cuts the sleep short.
		int nanos = (int) ((ms - whole) * 1_000_000);
		try {
			Thread.sleep(whole, nanos);
		} catch (InterruptedException broken) {
		}
	}

	/** Starts a run from "mode x y" (x and y in dp). Returns 1 when started, else 0. */
	public static int start(String call) {
		// The call is split on single spaces and must give exactly three fields. x and y are
		// turned from dp into buffer pixels by density.
		String[] fields = call.split(" ");
		MBView host = Host.view;
		if (running || host == null || fields.length != 3)
			return 0;
		if (!Arrays.asList("type", "scroll", "drag", "anim").contains(fields[0]))
			return 0;
		mode = fields[0];
		x = Float.parseFloat(fields[1]) * host.density;
		y = Float.parseFloat(fields[2]) * host.density;
		// running is never cleared; the run ends through Host.exit.
		running = true;
		new Thread(Latency::run, "latency").start();
		return 1;
	}

	private static long down;

	private static int eventIndex;

	private static String report(float refresh) {
		synchronized (Latency.class) {
			if ("1".equals(System.getenv("MBUI_LATENCY_SAY"))) {
				for (int index = 0; index < Math.min(8, frames.size()); ++index) {
					Fr record = frames.get(index);
					Host.log("LATENCY frame " + record.id + " end " + record.end +
							" times " + Arrays.toString(record.timestamps));
				}
			}
			/* timestamps[1] and timestamps[3] are the native times the
			 * stages below end at; [3] counts as the presentation. */
			ArrayList<Long> present = new ArrayList<>();
			int measured = 0, unstamped = 0;
			for (Fr frame : frames) {
				if (!frame.measured) continue;
				measured++;
				if (frame.timestamps[3] > 0)
					present.add(frame.timestamps[3]);
				else unstamped++;
			}
			double[] stages = new double[7];
			double[] totalMs = new double[events.size()];
			int samples = 0;
			for (Ev event : events) {
				if (!event.measured || event.frame < 0) continue;
				Fr frame = frames.get(event.frame);
				if (frame.timestamps[3] <= 0 ||
						frame.timestamps[1] <= 0)
					continue;
				// max keeps the tick stage from going negative when gl falls after the frame
				// start.
				long padded = Math.max(frame.start, event.gl);
				// These eight boundaries give the seven stages from queue to screen. The stages
				// telescope, so per event they sum to the total from arrived to timestamps[3].
				long[] boundaries = {event.arrived, event.handling, event.handled,
						event.gl, padded, frame.end,
						frame.timestamps[1],
						frame.timestamps[3],};
				for (int stage = 0; stage + 1 < boundaries.length; ++stage)
					stages[stage] += ms(boundaries[stage + 1] - boundaries[stage]);
				totalMs[samples++] = ms(frame.timestamps[3] - event.arrived);
			}
			// Only filled samples are kept, so skipped events do not enter the percentiles.
			totalMs = Arrays.copyOf(totalMs, samples);
			Arrays.sort(totalMs);
			double mean = 0;
			for (double value : totalMs) mean += value;

			/* Share of refresh periods, from the first presentation to the
			 * last, that showed a new frame. */
			double newness = 0, notShown = 0;
			Collections.sort(present);
			if (present.size() > 1) {
				Set<Long> shown = new HashSet<>();
				for (long stamp : present)
					shown.add(Math.round(stamp / 1e9 * refresh));
				long periods = Math.round(
				(present.get(present.size() - 1) - present.get(0)) / 1e9 *
				refresh) + 1;
				newness = 100.0 * shown.size() / periods;
			}
			/* Measured frames that never got a presentation time. */
			if (measured > 0)
				notShown = unstamped * 100.0 / measured;

			// Dividing by at least 1 makes an empty run report zeros rather than NaN.
			double denominator = Math.max(samples, 1);
			// Locale.ROOT keeps a dot as the decimal separator whatever the device locale.
			return String.format(Locale.ROOT,
					"LATENCY mode=%s refresh=%.0f events=%d mean=%.3f" +
							" p50=%.3f p90=%.3f p99=%.3f" +
							" queue=%.3f handle=%.3f gl=%.3f tick=%.3f build=%.3f" +
							" latch=%.3f screen=%.3f" +
							" frames=%d new=%.2f notshown=%.2f posted=%d",
					mode, refresh, samples, mean / denominator,
					percentile(totalMs, 0.5), percentile(totalMs, 0.9),
					percentile(totalMs, 0.99),
					stages[0] / denominator, stages[1] / denominator, stages[2] / denominator,
					stages[3] / denominator, stages[4] / denominator,
					stages[5] / denominator, stages[6] / denominator,
					measured, newness, notShown, events.size());
		}
	}

	private static double percentile(double[] sorted, double fraction) {
		// Lower nearest rank: with 300 samples, p99 is index (int)(0.99 * 299) = 296. An empty
		// array gives 0.
		return sorted.length == 0 ? 0 : sorted[(int) (fraction * (sorted.length - 1))];
	}

}
