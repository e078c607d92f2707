package dev.invar;

import static dev.invar.StartTest.log;
import static dev.invar.ViewTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Insets;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's field reaches the soft keyboard, and the keyboard's edits reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class ImeTest {

    @Test
    public void keyboardEditsReachEngine() throws InterruptedException {
        MainActivity activity = Start.launch();
        MBView v = activity.view;
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        Host.imeFieldSession(7);
        Device.imeAction(1);
        Host.setIme(true, 10, 20, 100, 30, "ab", 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The keyboard is owed until the window controls the IME's insets, which Robolectric
        // never grants; regained focus finds it still owed.
        int mark = log().size();
        activity.onWindowFocusChanged(true);
        await(mark, "IME owed: waiting");
        try {
            // The keyboard binds to the view as InputMethodManager does on a restart.
            EditorInfo info = new EditorInfo();
            InputConnection ic = v.onCreateInputConnection(info);
            assertEquals(EditorInfo.IME_ACTION_SEARCH, info.imeOptions & EditorInfo.IME_MASK_ACTION);
            assertEquals(2, info.initialSelStart);
            mark = log().size();
            ic.commitText("c", 1);
            ic.setComposingText("de", 1);
            ic.finishComposingText();
            ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "xy"));
            ic.performContextMenuAction(android.R.id.paste);
            ic.commitText("\n", 1);
            List<String> got = await(mark, "engine: key 7");
            assertTrue(got.toString(), got.containsAll(List.of("engine: text 5 abc 3 3",
                    "engine: text 6  3 5", "engine: text 5 abcde 5 5", "engine: text 5 abcd 4 4",
                    "engine: text 8 xy 0 0")));

            // The engine's own edit reaches the keyboard's text; a new field restarts the input.
            Host.setIme(true, 10, 20, 100, 30, "xyz", 1, 1);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("x", ic.getTextBeforeCursor(5, 0).toString());
            Host.imeFieldSession(8);
            Host.setIme(true, 10, 20, 100, 30, "", 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ic.commitText("q", 1));

            // The keyboard's height reaches the view from the window's insets.
            View root = (View) v.getParent();
            root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
                    .setVisible(WindowInsets.Type.ime(), true).build());
            assertEquals(300 / v.density, Device.imeInset(), 1e-6);
            root.dispatchApplyWindowInsets(new WindowInsets.Builder().build());

            // The field ends: the keyboard shown is hidden.
            imm.showSoftInput(v, 0);
        } finally {
            Host.setIme(false, 0, 0, 0, 0, "", 0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }
}
