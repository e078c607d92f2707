package dev.invar;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/** Microphone capture: asks for RECORD_AUDIO, then streams 16-bit mono PCM
 *  to native code from a background thread. Every take carries a generation;
 *  once a stop or a newer take moves it on, the old take ends quietly. */
final class Mic {
	public Mic() {}

	/** The request code the permission dialog answers to. */
	static final int ASK = 28930;

	/**
	 * These match the states listed on Native.micState. cleanup treats 0 as "report nothing".
	 */
	private static final int STATE_ACTIVE = 2;
	private static final int STATE_DENIED = 3;
	private static final int STATE_UNAVAILABLE = 4;
	private static final int STATE_ERROR = 5;

	/** The capture in flight, so stop() can end it. */
	private static AudioRecord recorder;
	/** A take is in progress. */
	private static boolean active;
	/** The generation of the current take. */
	private static int generation;

	/** Starts the take gen, asking for the permission first when it is missing.
	 *  Without an activity it reports unavailable and returns false. */
	public static synchronized boolean start(int id, int gen) {
		// Stopping first moves the generation on, so an older capture thread or a permission
		// request still queued for the old take sees the mismatch and ends without reporting.
		stopLocked();
		MainActivity activity = Host.activity;
		// The state goes out tagged with gen even though no take has started. active is already
		// false after the stop.
		if (activity == null) { Native.micState(STATE_UNAVAILABLE, gen); return false; }
		active = true;
		generation = gen;
		if (hasPermission(activity)) { startCaptureLocked(gen); return true; }
		// The permission dialog opens on the main thread through ClipReadTask kind 0. start()
		// returns true before capture begins; the outcome arrives later through answered() or
		// micState.
		Host.main.post(new ClipReadTask(gen, activity, 0));
		return true;
	}

	/** Opens the permission dialog unless the take has ended meanwhile. */
	public static void askPermission(int gen, Activity activity) {
		synchronized (Mic.class) {
			// Only the check runs under the lock. The request itself is made after the lock is
			// released.
			if (!active || gen != generation) return;
		}
		activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, ASK);
	}

	/** The permission dialog's answer for the current take. */
	public static synchronized void answered(boolean granted) {
		// The answer carries no generation, so it applies to whatever take is current. After a
		// stop it is ignored.
		if (!active) return;
		int id = generation;
		if (granted) { startCaptureLocked(id); return; }
		active = false;
		Native.micState(STATE_DENIED, id);
	}

	/** Ends the current take. */
	public static synchronized void stop() { stopLocked(); }

	private static boolean hasPermission(Activity activity) {
		return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED;
	}

	private static void startCaptureLocked(int id) {
		// HapticTask kind 0 runs capture(id) on this thread. As a daemon thread, it does not keep
		// the VM alive.
		Thread thread = new Thread(new HapticTask(id, 0), "invar-mic");
		thread.setDaemon(true);
		thread.start();
	}

	/** Body of the capture thread. */
	public static void capture(int gen) { runCapture(gen); }

	/** Tries 48 kHz, 44.1 kHz and 16 kHz in turn, then streams PCM to native
	 *  code until the take ends or a read fails. */
	private static void runCapture(int id) {
		AudioRecord capture = null;
		int sampleRate = 0;
		// The first rate whose recorder initializes wins, so the order sets the preference.
		for (int candidate : new int[] { 48_000, 44_100, 16_000 }) {
			int floor = AudioRecord.getMinBufferSize(candidate, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			// A non-positive result means this rate or format is unsupported, so the next rate is
			// tried.
			if (floor <= 0) continue;
			// The buffer size is in bytes and never below 2048. A floor of 1920 becomes 2048; a
			// floor of 3840 stays as it is.
			int size = Math.max(floor, 2048);
			try {
				AudioRecord trial = new AudioRecord(MediaRecorder.AudioSource.MIC, candidate,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
				// A recorder can be built without throwing yet stay uninitialized. It is released
				// before the next rate is tried.
				if (trial.getState() == AudioRecord.STATE_INITIALIZED) {
					capture = trial;
					sampleRate = candidate;
					break;
				}
				trial.release();
			} catch (SecurityException denied) {
				// Opening was refused for lack of permission.
				synchronized (Mic.class) {
					if (active && id == generation) {
						active = false;
						Native.micState(STATE_DENIED, id);
					}
				}
				// A refused permission ends the whole take; the remaining rates are not tried.
				return;
			} catch (Throwable ignored) { /* try the next rate */ }
		}
		if (capture == null) {
			synchronized (Mic.class) {
				if (active && id == generation) {
					active = false;
					Native.micState(STATE_UNAVAILABLE, id);
				}
			}
			return;
		}
		// The recorder is published only while this take is still current. Otherwise stopLocked
		// could never see it, so it is released here instead.
		synchronized (Mic.class) {
			// A stop or a newer start came while the recorder was opening.
			if (!active || id != generation) {
				try { capture.release(); } catch (Throwable ignored) {}
				return;
			}
			recorder = capture;
		}
		try {
			capture.startRecording();
		} catch (SecurityException denied) {
			cleanup(id, capture, STATE_DENIED);
			return;
		} catch (Throwable fault) {
			cleanup(id, capture, STATE_ERROR);
			return;
		}
		boolean released;
		synchronized (Mic.class) {
			// Report active only once recording has started.
			if (!active || id != generation) {
				// Detach without reporting: a stop or a newer start has already ended this take.
				released = cleanupDetachLocked(id, capture, 0);
			} else {
				Native.micState(STATE_ACTIVE, id);
				released = false;
			}
		}
		// Whoever clears recorder releases it. If a stop got there first, its stopper thread owns
		// the release.
		if (released) { releaseRecordOffLock(capture); return; }

		synchronized (Mic.class) { if (!active || id != generation) return; }
		// 512 samples per read: at 48 kHz that is about 10.7 ms of audio.
		short[] chunk = new short[512];
		while (true) {
			// The take is checked once per chunk, so a stop takes effect no later than the next
			// read returning.
			synchronized (Mic.class) { if (!active || id != generation) break; }
			int read = capture.read(chunk, 0, chunk.length);
			// The same chunk array is refilled on the next pass. A read of 0 just loops again.
			if (read > 0) Native.micPcm(chunk, read, sampleRate, id);
			// A negative count is a read error: the take ends with an error.
			else if (read < 0) { cleanup(id, capture, STATE_ERROR); return; }
		}
		// The loop only breaks once the take has already ended, so no state is reported here.
		cleanup(id, capture, 0);
	}

	private static void cleanup(int id, AudioRecord capture, int endingState) {
		boolean detached;
		synchronized (Mic.class) { detached = cleanupDetachLocked(id, capture, endingState); }
		// Release off the lock.
		if (detached) releaseRecordOffLock(capture);
	}

	/** Under the lock: detaches capture when it is the current recorder (the
	 *  caller then releases it with {@link #releaseRecordOffLock}) and, for a
	 *  nonzero endingState, ends the current take with that state. */
	private static boolean cleanupDetachLocked(int id, AudioRecord capture, int endingState) {
		// Only the current recorder is detached. Another one is left for its own owner to release.
		boolean detached = recorder == capture;
		if (detached) recorder = null;
		// A state is reported only while this take is still current and active, so each take
		// reports its end at most once.
		if (endingState != 0 && active && id == generation) {
			active = false;
			Native.micState(endingState, id);
		}
		return detached;
	}

	private static void stopLocked() {
		active = false;
		// start() overwrites generation right after this. The increment matters when stop() is
		// called on its own.
		generation++;
		AudioRecord capture = recorder;
		recorder = null;
		if (capture != null) {
			// Stop and release on a thread of its own, off the lock.
			Thread stopper = new Thread(new ActionTask(0, capture), "invar-mic-stop");
			stopper.setDaemon(true);
			stopper.start();
		}
	}

	/** Body of the stopping thread. */
	public static void stopAndRelease(AudioRecord capture) {
		// Each call is guarded separately, so a failing stop still lets release run.
		try { capture.stop(); } catch (Throwable ignored) {}
		try { capture.release(); } catch (Throwable ignored) {}
	}

	private static void releaseRecordOffLock(AudioRecord capture) {
		try { capture.stop(); } catch (Throwable ignored) {}
		try { capture.release(); } catch (Throwable ignored) {}
	}
}
