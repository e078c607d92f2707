/*
 * Launches the activity, turns on autofill in the shadow manager and asks for a login form, then
 * reads the assist structure as an autofill service would. Filled values sent to the view reach
 * the engine and are read once with Autofills.take. Autofills.end returns the view to its default
 * autofill importance.
 */
package dev.invar;

import static dev.invar.StartTest.log;
import static dev.invar.ViewTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.assist.AssistStructure;
import android.app.assist.AssistStructure.ViewNode;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAutofillManager;

/** The engine's login form goes to the autofill service, and the filled values come back. */
@RunWith(RobolectricTestRunner.class)
public class AutofillTest {

    /** The node of the given class under node, or null. */
    static ViewNode find(ViewNode node, String className) {
        // The search is depth-first in child order, so the node itself is checked before any child
        // and the first match is returned.
        if (className.equals(node.getClassName())) return node;
        for (int i = 0; i < node.getChildCount(); i++) {
            ViewNode found = find(node.getChildAt(i), className);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void loginFormIsOfferedAndFilledValuesReachEngine() throws InterruptedException {
        MainActivity activity = Start.launch();
        MBView v = activity.view;
        // Autofills.able answers 0 until the manager is enabled and 1 after that.
        assertEquals(0, Autofills.able());
        ShadowAutofillManager manager = Shadow.extract(activity.getSystemService(AutofillManager.class));
        manager.setEnabled(true);
        assertEquals(1, Autofills.able());
        assertEquals(1, Autofills.ask("example.org"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, v.getImportantForAutofill());

        // The service reads the window's structure: the view holds a web form with two fields.
        ViewNode form = find(new AssistStructure(activity, true, 0).getWindowNodeAt(0).getRootViewNode(),
                "android.webkit.WebView");
        // The domain given to ask becomes the form's web domain.
        assertEquals("example.org", form.getWebDomain());
        assertEquals(2, form.getChildCount());
        assertEquals("[username]", Arrays.toString(form.getChildAt(0).getAutofillHints()));
        assertEquals("[password]", Arrays.toString(form.getChildAt(1).getAutofillHints()));

        int mark = log().size();
        SparseArray<AutofillValue> values = new SparseArray<>();
        values.put(Autofills.USERNAME, AutofillValue.forText("u"));
        values.put(Autofills.PASSWORD, AutofillValue.forText("p"));
        v.autofill(values);
        // await blocks until that line appears in the log after mark.
        await(mark, "engine: outside 16 1 1");
        // Domain, username and password are joined by unit separators, each one followed by a
        // separator, including the last.
        assertEquals("example.org\u001fu\u001fp\u001f", Autofills.take());
        // take empties what it hands out, so a second take gives the empty string.
        assertEquals("", Autofills.take());

        Autofills.end();
        shadowOf(Looper.getMainLooper()).idle();
        // After end, the view goes back to IMPORTANT_FOR_AUTOFILL_AUTO and the release is logged.
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_AUTO, v.getImportantForAutofill());
        assertTrue(log().contains("autofill: let go of the ask for example.org"));
    }
}
