/*
 * Builds the floating selection menu from the view's capability bits and labels, and turns clicks
 * into tasks queued through view.toApp, or into a paste. Each click captures the view generation
 * and the IME epoch, and epoch 0 takes the no-session path. The static senders check those values
 * against Host's current ones before calling Native. Destroying the current mode clears the view's
 * menu state.
 */
package dev.invar;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/** Action-bar callback for the view's floating selection menu. */
class ViewHandlers extends ActionMode.Callback2 {
    final MBView view;

    public static void ownItemNoField(int gen, int idx) {
        sendOwnItemNoField(gen, idx);
    }

    public static void copyNoField(int gen) {
        sendCopyNoField(gen);
    }

    public static void selectAllClicked(int gen, int epoch) {
        sendSelectAll(gen, epoch);
    }

    public static void cutClicked(int gen, int epoch) {
        sendCut(gen, epoch);
    }

    public static void copyClicked(int gen, int epoch) {
        sendCopy(gen, epoch);
    }

    public static void selectAllNoField(int gen) {
        sendSelectAllNoField(gen);
    }

    public static void ownItemClicked(int gen, int epoch, int idx) {
        sendOwnItem(gen, epoch, idx);
    }

    public ViewHandlers(MBView view) { this.view = view; }

    // textMenuCan bits: 1 cut, 2 copy, 4 paste, 8 select all, 0x40 the view's own items.
    private void items(Menu m) {
        // Create and prepare both rebuild the menu, so clearing first stops items from being added
        // twice.
        m.clear();
        if ((view.textMenuCan & 1) != 0)
            m.add(0, android.R.id.cut, 0, android.R.string.cut);
        if ((view.textMenuCan & 2) != 0)
            m.add(0, android.R.id.copy, 1, android.R.string.copy);
        // Paste appears only when its bit is set and the clipboard has text.
        if ((view.textMenuCan & 4) != 0 && view.clipHasText())
            m.add(0, android.R.id.paste, 2, android.R.string.paste);
        if ((view.textMenuCan & 8) != 0)
            m.add(0, android.R.id.selectAll, 3, android.R.string.selectAll);
        // Own items get id TEXT_MENU_OWN + i and order 4 + i, after the built-ins; an empty label
        // is skipped but keeps its index, so label 2 still maps to TEXT_MENU_OWN + 2.
        if ((view.textMenuCan & 0x40) != 0)
            for (int i = 0; i < view.textMenuOwn.length; i++)
                if (!view.textMenuOwn[i].isEmpty())
                    m.add(0, MBView.TEXT_MENU_OWN + i, 4 + i, view.textMenuOwn[i]);
    }

    // Menu actions run later on the app side; each is dropped once the view generation
    // (and, with a session, the IME epoch) no longer matches.
    private static void sendSelectAllNoField(int gen) {
        // A menu opened for an older view generation sends nothing.
        if (Host.activeViewGen != gen) return;
        Native.text(13, "", 12, 0);
    }

    private static void sendCopyNoField(int gen) {
        if (Host.activeViewGen != gen) return;
        Native.text(13, "", 13, 0);
    }

    private static void sendOwnItemNoField(int gen, int idx) {
        if (Host.activeViewGen != gen) return;
        // Own items send 60 plus their index, so index 2 sends 62; the keyed sender below numbers
        // them the same way.
        Native.text(13, "", 60 + idx, 0);
    }

    private static void sendSelectAll(int gen, int epoch) {
        // The action is dropped unless both the view generation and the IME epoch still match.
        if (!ImeSession.allowsTextMenuAction(Host.activeViewGen, gen,
                Host.appImeEpoch, epoch)) return;
        Native.key(12, 0);
    }

    private static void sendCopy(int gen, int epoch) {
        if (!ImeSession.allowsTextMenuAction(Host.activeViewGen, gen,
                Host.appImeEpoch, epoch)) return;
        Native.key(13, 0);
    }

    private static void sendCut(int gen, int epoch) {
        if (!ImeSession.allowsTextMenuAction(Host.activeViewGen, gen,
                Host.appImeEpoch, epoch)) return;
        Native.key(14, 0);
    }

    private static void sendOwnItem(int gen, int epoch, int idx) {
        if (!ImeSession.allowsTextMenuAction(Host.activeViewGen, gen,
                Host.appImeEpoch, epoch)) return;
        Native.key(60 + idx, 0);
    }

    @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        int epoch = view.textMenuEpoch;
        int g = view.viewGen;
        // Epoch 0 is the no-session path: only select all, copy and own items are queued, and a
        // cut or paste click just closes the menu.
        if (epoch == 0) {
            if (id == android.R.id.selectAll)
                view.toApp(new HapticTask(g, 4));
            else if (id == android.R.id.copy)
                view.toApp(new HapticTask(g, 5));
            else if (id >= MBView.TEXT_MENU_OWN && id < MBView.TEXT_MENU_OWN + 8)
                view.toApp(new Dispatch(g, id - MBView.TEXT_MENU_OWN, 1));
            // Every click, handled or not, finishes the mode and is reported as consumed.
            mode.finish();
            return true;
        }
        // With a session, paste runs on the view with the epoch; own ids past TEXT_MENU_OWN + 7
        // match nothing and only close the menu.
        if (id == android.R.id.paste)
            view.paste(epoch);
        else if (id == android.R.id.selectAll)
            view.toApp(new Dispatch(g, epoch, 2));
        else if (id == android.R.id.copy)
            view.toApp(new Dispatch(g, epoch, 3));
        else if (id == android.R.id.cut)
            view.toApp(new Dispatch(g, epoch, 4));
        else if (id >= MBView.TEXT_MENU_OWN && id < MBView.TEXT_MENU_OWN + 8)
            view.toApp(new RenderTask(g, epoch, id - MBView.TEXT_MENU_OWN, 1));
        mode.finish();
        return true;
    }

    @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        items(menu); return true;
    }

    @Override public void onDestroyActionMode(ActionMode mode) {
        // A destroy for a mode that is no longer the view's current menu leaves the newer menu's
        // state alone.
        if (view.textMenu == mode) {
            MBView.clearTextMenu(view);
            MBView.clearTextMenuEpoch(view);
        }
    }

    @Override public void onGetContentRect(ActionMode mode, View v, Rect out) {
        // The floating toolbar places itself around this rectangle, copied from the view on each
        // call.
        out.set(view.textMenuRect);
    }

    @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        items(menu); return true;
    }
}
