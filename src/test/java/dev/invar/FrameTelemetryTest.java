package dev.invar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** GL timing and the performance-hint (ADPF) session. */
public class FrameTelemetryTest {

    @Test
    public void glTimingAndHintsFollowTheFrames() {
        // A paced frame's GPU work is capped by what the platform reported; an unmeasured swap
        // ends at the draw's end.
        FramePacer.GlTiming t = FramePacer.measureGl(1_000, 5_000, 9_000, 3_000, true, true);
        assertEquals(3_000, t.workNs);
        assertEquals(8_000, t.rawWallNs);
        assertEquals(4_000, FramePacer.measureGl(1_000, 5_000, 9_000, 3_000, false, false).workNs);
        assertEquals(-1, FramePacer.cpuDeltaNanos(5, 4));

        List<String> said = new ArrayList<>();
        FramePacer.AdpfSession session = new FramePacer.AdpfSession() {
            @Override public void updateTargetWorkDuration(long nanos) { said.add("target " + nanos); }
            @Override public void reportActualWorkDuration(long nanos) { said.add("actual " + nanos); }
        };
        FramePacer.AdpfState adpf = new FramePacer.AdpfState();
        assertTrue(adpf.onSessionCreated(16_666_667, session));
        // 70% of the period is the target, sent once; the larger of CPU and GPU work is reported.
        adpf.frameWorked(4_000_000, 6_000_000, 1, 16_666_667, 60, true, false, 0, session);
        adpf.frameWorked(5_000_000, 1_000_000, 2, 16_666_667, 60, true, false, 0, session);
        // A touch during a stale 40 Hz pacing at 120 Hz boosts to the refresh period.
        assertTrue(adpf.beginTouchBoost(true, 3, 25_000_000, 120));
        adpf.frameWorked(2_000_000, 0, 4, 25_000_000, 120, false, true, 0, session);
        assertEquals(List.of("actual 16666667", "target 11666666", "actual 6000000",
                "actual 5000000", "target 5833333", "actual 2000000"), said);
        // Once touch and animation are over, the boost ends; an idle touch soon after wakes nothing.
        assertEquals(17_500_000, adpf.targetNanos(25_000_000, 120, true, false, 0));
        assertFalse(adpf.beginTouchBoost(false, 5, 25_000_000, 120));
    }
}
