package dev.invar;

import static dev.invar.StartTest.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A screen reader reads the engine's tree as virtual nodes, and acts on them through the engine. */
@RunWith(RobolectricTestRunner.class)
public class A11yTest {

    /** A whole tree: a root (1) holding an "OK" button (7) that the engine knows as widget 99. */
    static final String TREE = String.join("\n",
            String.join("\u001f", "T", "1", "0"),
            String.join("\u001f", "N", "1", "Group", "", "0", "0", "320", "470", "", "", "", "", "", "", "", "0", "7"),
            String.join("\u001f", "N", "7", "Button", "", "10", "10", "80", "40", "OK", "", "", "", "", "", "a", "99", ""));

    @Test
    public void screenReaderActsThroughEngine() throws InterruptedException {
        // A screen reader is on as the app starts: A11y.attach tells the engine.
        AccessibilityManager am = RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager.class);
        shadowOf(am).setTouchExplorationEnabled(true);
        shadowOf(am).setEnabled(true);
        MainActivity activity = Start.launch();
        MBView v = activity.view;
        try {
            assertTrue(log().containsAll(List.of(
                    "engine: a11yEnabled 1", "engine: postBytes a11y {\"action\":\"resend\"}")));
            assertTrue(Host.a11yOn());
            Host.a11yTree(TREE);
            shadowOf(Looper.getMainLooper()).idle();
            AccessibilityNodeProvider nodes = v.getAccessibilityNodeProvider();
            AccessibilityNodeInfo ok = nodes.createAccessibilityNodeInfo(7);
            assertEquals("android.widget.Button", ok.getClassName());
            assertEquals("OK", ok.getContentDescription());
            // In a window placed down the screen (a dialog, split screen) the node is still seen.
            Object attached = ReflectionHelpers.getField(v, "mAttachInfo");
            ReflectionHelpers.setField(attached, "mWindowTop", 2000);
            assertTrue(nodes.createAccessibilityNodeInfo(7).isVisibleToUser());
            ReflectionHelpers.setField(attached, "mWindowTop", 0);
            assertTrue(nodes.performAction(7, AccessibilityNodeInfo.ACTION_CLICK, null));
            assertTrue(log().contains(
                    "engine: postBytes a11y {\"id\":99,\"action\":\"activate\"}"));
        } finally {
            shadowOf(am).setTouchExplorationEnabled(false);
            shadowOf(am).setEnabled(false);
            A11y.refresh(activity);
        }
        assertFalse(Host.a11yOn());
        assertNull(v.getAccessibilityNodeProvider());
        // A tree that comes as the reader turns off is taken without events.
        Host.a11yTree(TREE);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
