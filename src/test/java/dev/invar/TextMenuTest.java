package dev.invar;

import static dev.invar.StartTest.log;
import static dev.invar.ViewTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's text menu floats over the view, and a pick reaches the engine. */
@RunWith(RobolectricTestRunner.class)
public class TextMenuTest {

    /** Opens the menu as the engine does and returns it. */
    static ActionMode open(MBView v, int flags) {
        Host.textMenu(true, 10, 10, 50, 20, flags);
        shadowOf(Looper.getMainLooper()).idle();
        return v.textMenu;
    }

    /** Picks an item as the floating toolbar does. */
    static void pick(ActionMode mode, int id) {
        mode.getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void menuPicksReachEngine() throws InterruptedException {
        MBView v = Start.launch().view;
        Host.textMenuOwn("Share\nLook up");
        Host.imeFieldSession(9);
        // Cut, copy, paste (no clip: left out), select all and the engine's own items.
        ActionMode mode = open(v, 0x4f);
        Menu menu = mode.getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        assertEquals(List.of("Cut", "Copy", "Select all", "Share", "Look up"), titles);

        int mark = log().size();
        pick(mode, android.R.id.copy);
        assertNull(v.textMenu);
        pick(open(v, 0x4f), MBView.TEXT_MENU_OWN + 1);
        // Without a field (0x80) the menu's picks go as the engine's menu codes.
        pick(open(v, 0xc8), android.R.id.selectAll);
        pick(open(v, 0xc8), MBView.TEXT_MENU_OWN);
        List<String> got = await(mark, "engine: text 13  60 0");
        assertTrue(got.toString(), got.containsAll(List.of("engine: key 13 0", "engine: key 61 0",
                "engine: text 13  12 0")));
        Host.textMenu(false, 0, 0, 0, 0, 0);
    }
}
