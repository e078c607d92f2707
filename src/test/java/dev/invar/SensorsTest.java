/*
 * Robolectric tests of the tilt sensor and microphone streams the engine starts. Results are read
 * from engine lines in the shared StartTest log. Tilt is throttled by event timestamps and follows
 * the activity's pause and resume. Mic first asks for RECORD_AUDIO through the activity's
 * permission callback, then streams PCM from a shadow audio source. Each test stops its stream in
 * finally, so listeners and the source do not outlive it.
 */
package dev.invar;

import static dev.invar.StartTest.seen;
import static dev.invar.HostTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Tilt and the microphone, started by the engine. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

    /**
     * Counts the tiltSample lines logged so far.
     */
    static long tilts() {
        return StartTest.log().stream().filter(l -> l.startsWith("engine: tiltSample")).count();
    }

    /**
     * Builds a game-rotation-vector event with fixed values; only the timestamp, in nanoseconds,
     * varies between calls.
     */
    static SensorEvent turned(Sensor sensor, long ns) {
        return SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(ns)
                .setValues(new float[]{0.1f, 0.2f, 0.3f, 0.9f}).build();
    }

    @Test
    public void tiltSamplesAtMostEvery15msWhileResumed() throws InterruptedException {
        MainActivity a = Start.launch();
        // With no rotation sensor present, start returns false and reports tiltState 4 with the
        // caller's id 6.
        assertFalse(Tilt.start(6));
        seen(0, "engine: tiltState 4 6");
        SensorManager sm = a.getSystemService(SensorManager.class);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowOf(sm).addSensor(sensor);
        try {
            assertTrue(Tilt.start(7));
            // These events are 10 ms apart, under the 15 ms gap, so the second is dropped and the
            // count stays 1.
            shadowOf(sm).sendSensorEventToListeners(turned(sensor, 100_000_000L));
            shadowOf(sm).sendSensorEventToListeners(turned(sensor, 110_000_000L));
            assertTrue(seen(0, "engine: tiltSample").endsWith(" 7"));
            assertEquals(1, tilts());
            // Pausing removes the listener; resuming registers it again. The event at 120 ms is 20
            // ms after the last accepted one, so it is counted.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
            assertEquals(0, shadowOf(sm).getListeners().size());
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
            shadowOf(sm).sendSensorEventToListeners(turned(sensor, 120_000_000L));
            assertEquals(2, tilts());
        } finally {
            Tilt.stop();
        }
        assertEquals(0, shadowOf(sm).getListeners().size());
    }

    /** A microphone that gives 512 silent samples every 10 ms. */
    static final ShadowAudioRecord.AudioRecordSource SILENCE = new ShadowAudioRecord.AudioRecordSource() {
        // Returns size without filling the buffer, so the samples stay zero, and the sleep paces
        // each read at about 10 ms. An interrupt ends with a read of 0.
        @Override public int readInShortArray(short[] a, int offset, int size, boolean blocking) {
            try { Thread.sleep(10); } catch (InterruptedException e) { return 0; }
            return size;
        }
    };

    @Test
    public void micAsksThenStreamsPcm() throws InterruptedException {
        MainActivity a = Start.launch();
        ShadowAudioRecord.setSource(SILENCE);
        try {
            // start returns true but only asks for permission at this point; the request is
            // posted, hence idle.
            assertTrue(Mic.start(1, 9));
            idle();
            assertEquals(Mic.ASK, shadowOf(a).getLastRequestedPermission().requestCode);
            // The shadow grant must come before the answer, or the recorder would still lack the
            // permission when it opens. The PCM line then reports 512 samples at 48000 Hz for id
            // 9.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            a.onRequestPermissionsResult(Mic.ASK, new String[]{Manifest.permission.RECORD_AUDIO},
                    new int[]{PackageManager.PERMISSION_GRANTED});
            seen(0, "engine: micState 2 9");
            seen(0, "engine: micPcm 512 48000 9");
        } finally {
            Mic.stop();
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void aRefusedMicGivesState3() throws InterruptedException {
        MainActivity a = Start.launch();
        // A denial is reported as micState 3 with the caller's id 10.
        Mic.start(2, 10);
        idle();
        a.onRequestPermissionsResult(Mic.ASK, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        seen(0, "engine: micState 3 10");
    }
}
