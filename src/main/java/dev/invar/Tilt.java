/*
 * Streams device orientation from a rotation-vector sensor to native code as negated pitch, roll
 * and negated azimuth, each tagged with a generation number. start registers a listener delivering
 * on Host.main, and stop unregisters it and bumps generation so callbacks from an older session
 * are ignored. onPause and onResume unregister and re-register the same listener without ending
 * the session. All state is static and guarded by the class lock, and every failed start reports
 * STATE_UNAVAILABLE with the caller's generation.
 */
package dev.invar;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Orientation sensor → radians to native code. */
final class Tilt {
  private static boolean active;
  /**
   * Session tag; a callback whose captured gen differs returns without sending.
   */
  private static int generation;
  /**
   * Event timestamp in nanoseconds of the last sample sent; 0 means none yet, so the first sample
   * passes.
   */
  private static long lastSentNs;
  private static SensorManager manager;
  private static Sensor activeSensor;
  private static SensorEventListener listener;
  private static boolean paused;

  public Tilt() {}

  // Minimum spacing between samples sent to native code.
  private static final long MIN_INTERVAL_NS = 15_000_000L;
  private static final int STATE_UNAVAILABLE = 4;

  public static synchronized boolean start(int gen) {
    // Any previous listener is unregistered before a new one is set up.
    stopLocked();
    Activity act = Host.activity;
    if (act == null) {
      Native.tiltState(STATE_UNAVAILABLE, gen);
      return false;
    }
    SensorManager sm = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
    if (sm == null) {
      Native.tiltState(STATE_UNAVAILABLE, gen);
      return false;
    }
    Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
    // Prefers the game rotation vector and falls back to the plain rotation vector.
    if (sensor == null) sensor = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
    if (sensor == null) {
      Native.tiltState(STATE_UNAVAILABLE, gen);
      return false;
    }
    // Buffers captured by the listener and reused for every event.
    float[] rotationMatrix = new float[9];
    float[] orientation = new float[3];
    SensorEventListener listener = new SensorEventListener() {
      @Override
      public void onSensorChanged(SensorEvent event) {
        if (event == null || event.values == null || event.values.length < 3) return;
        synchronized (Tilt.class) {
          if (!active || gen != generation) return;
          long now = event.timestamp;
          // Samples closer than 15 ms by event timestamp are dropped. Example: sent at 100 ms,
          // events at 105 and 110 ms are skipped and 115 ms passes.
          if (lastSentNs != 0 && now - lastSentNs < MIN_INTERVAL_NS) return;
          lastSentNs = now;
        }
        // The gate runs under the class lock, but the conversion and native call run outside it.
        try {
          SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
          SensorManager.getOrientation(rotationMatrix, orientation);
          Native.tiltSample(-orientation[1], orientation[2], -orientation[0], gen);
        } catch (Throwable ignored) {
        }
      }

      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {}
    };
    boolean ok = false;
    try {
      ok = sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME, Host.main);
    } catch (Throwable ignored) {
    }
    if (!ok) {
      Native.tiltState(STATE_UNAVAILABLE, gen);
      return false;
    }
    // State is published only after registration succeeds, so a failed start leaves the session
    // stopped.
    active = true;
    paused = false;
    generation = gen;
    manager = sm;
    activeSensor = sensor;
    Tilt.listener = listener;
    lastSentNs = 0;
    return true;
  }

  public static synchronized void stop() {
    stopLocked();
  }

  private static void stopLocked() {
    active = false;
    paused = false;
    // Bumping generation makes any late callback from the old listener return early.
    generation++;
    lastSentNs = 0;
    SensorManager sm = manager;
    SensorEventListener l = listener;
    manager = null;
    activeSensor = null;
    listener = null;
    if (sm != null && l != null) {
      try {
        sm.unregisterListener(l);
      } catch (Throwable ignored) {
      }
    }
  }

  public static synchronized void onPause() {
    // Only an active, unpaused session unregisters; manager, sensor and listener are kept for
    // onResume.
    if (!active || paused) return;
    paused = true;
    SensorManager sm = manager;
    SensorEventListener l = listener;
    if (sm != null && l != null) {
      try {
        sm.unregisterListener(l);
      } catch (Throwable ignored) {
      }
    }
  }

  public static synchronized void onResume() {
    // Re-registers the same listener, so its captured generation still matches; a failed
    // re-register is ignored and paused stays false.
    if (!active || !paused) return;
    paused = false;
    SensorManager sm = manager;
    Sensor sensor = activeSensor;
    SensorEventListener l = listener;
    if (sm == null || sensor == null || l == null) return;
    try {
      sm.registerListener(l, sensor, SensorManager.SENSOR_DELAY_GAME, Host.main);
    } catch (Throwable ignored) {
    }
  }
}
