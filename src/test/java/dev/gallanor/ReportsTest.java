/*
 * Calls Reports.tell with keys the engine sends and checks its int answers, the preferences it
 * writes and the timing line it logs. Each call passes a key, two optional strings and two ints,
 * and an unknown key answers 0.
 */
package dev.gallanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import dev.invar.StartTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The engine's messages to the app through Reports.tell, and the bar-switch timing they drive. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Test
    public void tellKeepsLastPlacesThemeAndCrashReports() {
        assertEquals(1, Reports.tell("hello", null, null, 0, 0));
        assertEquals(0, Reports.tell("no such key", null, null, 0, 0));
        assertEquals(1, Reports.tell("set_last_workspace", "w1", null, 0, 0));
        assertEquals(1, Reports.tell("set_last_list_query", "q1", null, 0, 0));
        SharedPreferences ui = StillfailApp.app.getSharedPreferences("stillfail_ui", 0);
        assertEquals("w1", ui.getString("last_workspace", null));
        assertEquals("q1", ui.getString("last_list_query", null));
        assertEquals(1, Reports.tell("set_theme_pref", "dark", null, 0, 0));
        // After set_theme_pref with dark, theme_pref answers 2.
        assertEquals(2, Reports.tell("theme_pref", null, null, 0, 0));
        // No reporting key is configured: reporting answers -1, and reports are only kept.
        assertEquals(-1, Reports.tell("reporting", null, null, 0, 0));
        assertEquals(0, Reports.tell("core_failed", "the core fell", null, 0, 0));
        // Only bit 2 (value 4) is checked, so other flags in the answer do not matter.
        assertEquals(1 << 2, Reports.tell("crash_pending", null, null, 0, 0) & (1 << 2));
    }

    @Test
    public void barSwitchIsTimedFromPlacedToDecoded() throws Exception {
        Reports.tell("placed", "a", "b", 0, 0);
        // followed answers 1 only for the target of the last placed switch: b matches it and c
        // does not.
        assertEquals(1, Reports.tell("followed", "b", null, 1, 0));
        assertEquals(0, Reports.tell("followed", "c", null, 1, 0));
        // The last int, 100, is reported as the topic's bytes, and the JSON key x with value 1
        // becomes its parts entry.
        Reports.tell("decoded", null, "{\"x\":1}", 1, 100);
        Reports.tell("built", "b", null, 0, 0);
        // The frame after the build settles the switch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        StartTest.until(() -> !ShadowLog.getLogsForTag("StillfailTiming").isEmpty());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("StillfailTiming");
        // The log message is bar_switch followed by a JSON object, so the prefix is cut off before
        // parsing.
        JSONObject props = new JSONObject(logs.get(0).msg.substring("bar_switch ".length()));
        assertEquals("a", props.getString("from"));
        assertEquals("b", props.getString("to"));
        assertFalse(props.getBoolean("cut"));
        JSONObject topic = props.getJSONArray("topics").getJSONObject(0);
        assertEquals(100, topic.getInt("bytes"));
        assertEquals(1, topic.getJSONObject("parts").getInt("x"));
    }
}
