/*
 * Exposes a custom-drawn view's UI to accessibility services as a tree of virtual nodes and sends
 * their actions back to native code. set() parses a full or partial text snapshot into the nodes
 * map, links parents, prunes subtrees no longer referenced and announces a content change,
 * throttled for scroll-only updates. createAccessibilityNodeInfo and hover read that map, turning
 * parent-relative positions scaled by view.density into pixels and hiding nodes flagged 'v' by
 * promoting their children. performAction and ask post JSON requests through Native.post keyed by
 * each node's widget id, and events go out through the host view's parent. Static state tracks
 * whether a screen reader is on, refreshed by system listeners registered once in attach.
 */
package dev.invar;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.system.Os;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class A11y extends AccessibilityNodeProvider {

    /**
     * One parsed node line; id 0 is the root, whose shown children become the host view's
     * children. flags and actions are letter sets tested by has(), and a letter means different
     * things in each: in flags 'd' disables, in actions it is decrement. Position is relative to
     * the parent, and size is in the same units.
     */
    public static final class Node {
        int id;
        /**
         * Copied from the previous node with this id, or set by a fresh node that lists this one
         * as a child; otherwise it stays 0, the root.
         */
        int parent;
        String role = "";
        String flags = "";
        float x, y, w, h;
        String label = "";
        String value = "";
        String description = "";
        /**
         * True only when the line's current-value field is non-empty; low, at and high then form
         * the RangeInfo.
         */
        boolean range;
        float low, at, high;
        String actions = "";
        /**
         * Native widget id targeted by posted actions; 0 means none, and every action on the node
         * is then refused.
         */
        int widget;
        final List<Integer> kids = new ArrayList<>();
    }

    private final MBView view;
    private final Map<Integer, Node> nodes = new HashMap<>();
    /**
     * Virtual id holding accessibility focus, or -1; reset in set() when that node is removed.
     */
    private int focused = -1;
    /**
     * Node last announced by hover, or -1 when none.
     */
    private int hovered = -1;
    /**
     * Input-focus id from the snapshot header, 0 when it doesn't parse; set() compares it to
     * decide whether a scroll-only update may be throttled.
     */
    private int inputFocus;

    /**
     * Written by refresh() and read by on() and isScreenReaderOn(); volatile, so readers on other
     * threads see each write.
     */
    private static volatile boolean screenReaderOn;
    /**
     * Makes the system listeners register only on the first call; never reset, so later calls just
     * refresh.
     */
    private static boolean listening;

    public static boolean on() { return screenReaderOn; }

    /**
     * Switches to the application context when one exists, so the listeners keep that context
     * rather than the one passed in; each listener only recomputes state through refresh. The
     * services-state listener exists only from API 33, so older systems rely on the other two.
     * refresh runs on every call, including the first.
     */
    public static void attach(Context context) {
        if (context == null) { return; }
        Context app = context.getApplicationContext();
        if (app != null) { context = app; }
        if (!listening) {
            listening = true;
            AccessibilityManager am =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am != null) {
                Context c = context;
                am.addAccessibilityStateChangeListener(enabled -> refresh(c));
                am.addTouchExplorationStateChangeListener(enabled -> refresh(c));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    am.addAccessibilityServicesStateChangeListener(m -> refresh(c));
                }
            }
        }
        refresh(context);
    }

    public A11y(MBView view) { this.view = view; }

    public boolean any() { return !nodes.isEmpty(); }

    /**
     * View.NO_ID asks for the host itself: the view's own info plus the root's shown children. For
     * a virtual id, parent and children skip nodes flagged 'v', so services see the same tree that
     * shownKids exposes; an unknown id returns null.
     */
    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualId) {
        if (virtualId == View.NO_ID) {
            AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain(view);
            view.onInitializeAccessibilityNodeInfo(root);
            for (int id : shownKids(0)) { root.addChild(view, id); }
            return root;
        }
        Node node = nodes.get(virtualId);
        if (node == null) { return null; }
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain(view, virtualId);
        info.setPackageName(view.getContext().getPackageName());
        info.setClassName(classOf(node.role));
        int shown = shownHolder(node);
        if (shown != 0) { info.setParent(view, shown); } else { info.setParent(view); }
        for (int kid : shownKids(virtualId)) { info.addChild(view, kid); }
        Rect bounds = onScreen(node);
        info.setBoundsInScreen(bounds);
        Rect visible = new Rect();
        // seen is false when no part of the view is on screen, which marks every node invisible
        // whatever its bounds.
        boolean seen = view.getGlobalVisibleRect(visible);
        // The visible rect is window-relative; it moves by the window's place on the screen to
        // meet the screen-relative bounds.
        int[] inWindow = new int[2], onScreen = new int[2];
        view.getLocationInWindow(inWindow);
        view.getLocationOnScreen(onScreen);
        visible.offset(onScreen[0] - inWindow[0], onScreen[1] - inWindow[1]);
        info.setVisibleToUser(seen && Rect.intersects(visible, bounds));
        // These roles carry their label as text; other roles put it in the content description,
        // and TextField shows its value as text and its label as hint.
        boolean prose = node.role.equals("Text") || node.role.equals("Heading")
            || node.role.equals("Link") || node.role.equals("Status");
        if (node.role.equals("TextField")) {
            info.setText(node.value);
            info.setHintText(node.label);
            info.setEditable(true);
            info.setFocusable(true);
        } else if (prose) {
            info.setText(node.label);
        } else if (!node.label.isEmpty()) {
            info.setContentDescription(node.label);
        }
        if (node.role.equals("Heading") || node.role.equals("ColumnHeader")) {
            info.setHeading(true);
        }
        // Value becomes the state description for every role but TextField, which already shows it
        // as text.
        if (!node.value.isEmpty() && !node.role.equals("TextField")) {
            info.setStateDescription(node.value);
        }
        if (!node.description.isEmpty()) {
            info.setTooltipText(node.description);
        }
        // Flag letters: 'c' checkable, 'C' checked, 's' selected, 'd' disabled.
        info.setCheckable(has(node.flags, 'c'));
        info.setChecked(has(node.flags, 'C'));
        info.setSelected(has(node.flags, 's'));
        info.setEnabled(!has(node.flags, 'd'));
        // Input focus comes from the snapshot header and is separate from accessibility focus,
        // which is tracked in focused.
        info.setFocused(inputFocus == virtualId);
        if (node.range) {
            info.setRangeInfo(AccessibilityNodeInfo.RangeInfo.obtain(
                AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
                node.low, node.high, node.at));
        }
        // Action letters: 'a' click, 'f' focus, 'i' and 'd' scroll forward and backward, 'e'
        // expand, 'c' collapse, 'x' dismiss, 't' set text; each matches the letter performAction
        // checks.
        boolean act = has(node.actions, 'a');
        info.setClickable(act);
        if (act || has(node.actions, 'f') || node.role.equals("TextField")) {
            info.setFocusable(true);
        }
        if (act) { info.addAction(AccessibilityAction.ACTION_CLICK); }
        if (has(node.actions, 'i')) { info.addAction(AccessibilityAction.ACTION_SCROLL_FORWARD); }
        if (has(node.actions, 'd')) { info.addAction(AccessibilityAction.ACTION_SCROLL_BACKWARD); }
        if (has(node.actions, 'e')) { info.addAction(AccessibilityAction.ACTION_EXPAND); }
        if (has(node.actions, 'c')) { info.addAction(AccessibilityAction.ACTION_COLLAPSE); }
        if (has(node.actions, 'x')) { info.addAction(AccessibilityAction.ACTION_DISMISS); }
        if (has(node.actions, 'f')) { info.addAction(AccessibilityAction.ACTION_FOCUS); }
        if (has(node.actions, 't')) {
            info.setEditable(true);
            info.addAction(AccessibilityAction.ACTION_SET_TEXT);
        }
        // Only one of the two focus actions is offered, matching performAction, which refuses to
        // focus an already focused node or clear one that isn't focused.
        info.setAccessibilityFocused(focused == virtualId);
        info.addAction(focused == virtualId
            ? AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
            : AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
        return info;
    }

    private static boolean has(String flags, char flag) { return flags.indexOf(flag) >= 0; }

    /**
     * Maps a role to a framework widget class name so services describe the node like the matching
     * standard widget; unknown roles fall back to a plain View.
     */
    private static String classOf(String role) {
        switch (role) {
            case "Button", "Tab", "Option", "MenuItem": return "android.widget.Button";
            case "Checkbox", "MenuItemCheckbox":        return "android.widget.CheckBox";
            case "Radio", "MenuItemRadio":              return "android.widget.RadioButton";
            case "Switch":                              return "android.widget.Switch";
            case "TextField":                           return "android.widget.EditText";
            case "Slider":                              return "android.widget.SeekBar";
            case "ProgressBar":                         return "android.widget.ProgressBar";
            case "Image":                               return "android.widget.ImageView";
            case "Table":                               return "android.widget.GridView";
            case "TabList":                             return "android.widget.TabWidget";
            case "ScrollArea":                          return "android.widget.ScrollView";
            case "Combobox":                            return "android.widget.Spinner";
            case "Text", "Heading", "Status", "Link":   return "android.widget.TextView";
            default:                                    return "android.view.View";
        }
    }

    // Children as exposed to accessibility: nodes flagged 'v' are skipped and their own children take their place.
    private List<Integer> shownKids(int id) {
        List<Integer> out = new ArrayList<>();
        Node n = nodes.get(id);
        // An unknown id gives an empty list, as for the root before any snapshot.
        if (n == null) { return out; }
        for (int kid : n.kids) {
            Node k = nodes.get(kid);
            if (k == null) { continue; }
            if (has(k.flags, 'v')) { out.addAll(shownKids(kid)); } else { out.add(kid); }
        }
        return out;
    }

    /**
     * Walks up past ancestors flagged 'v' to the first shown one; it stops at the root or a
     * missing parent and returns 0 then, which the caller maps to the host view.
     */
    private int shownHolder(Node node) {
        Node p = nodes.get(node.parent);
        while (p != null && p.id != 0 && has(p.flags, 'v')) { p = nodes.get(p.parent); }
        return p == null ? 0 : p.id;
    }

    /**
     * Adds the offsets of all ancestors below the root, so the result is relative to the root;
     * e.g. a node at (4,2) under a parent at (10,20) gives (14,22).
     */
    private float[] placeOf(Node node) {
        float x = node.x;
        float y = node.y;
        Node p = nodes.get(node.parent);
        while (p != null && p.id != 0) {
            x += p.x;
            y += p.y;
            p = nodes.get(p.parent);
        }
        return new float[] { x, y };
    }

    /**
     * Scales by view.density and adds the view's screen position, rounding each edge separately;
     * e.g. a view at (100,200), density 2, place (10,5) and size 30x20 give Rect(120,210,180,250).
     */
    private Rect onScreen(Node node) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float s = view.density;
        float[] place = placeOf(node);
        int left = at[0] + Math.round(place[0] * s);
        int top = at[1] + Math.round(place[1] * s);
        int right = at[0] + Math.round((place[0] + node.w) * s);
        int bottom = at[1] + Math.round((place[1] + node.h) * s);
        return new Rect(left, top, right, bottom);
    }

    /**
     * NO_ID goes to the view's own handler. Node actions need their letter and a widget id,
     * checked in ask; accessibility focus is the only case that changes state here.
     */
    @Override
    public boolean performAction(int virtualId, int action, Bundle args) {
        if (virtualId == View.NO_ID) { return view.performAccessibilityAction(action, args); }
        Node node = nodes.get(virtualId);
        if (node == null) { return false; }
        switch (action) {
            case AccessibilityNodeInfo.ACTION_CLICK:
                return ask(node, "activate", 'a');
            case AccessibilityNodeInfo.ACTION_FOCUS:
                return ask(node, "focus", 'f');
            case AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS:
                // Refusing a repeat keeps the focused event from being sent twice; the old holder
                // hears it lost focus before the new one gains it.
                if (focused == virtualId) { return false; }
                if (focused != -1) { send(focused, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED); }
                focused = virtualId;
                // The view is redrawn whenever accessibility focus moves, here and on clear.
                view.invalidate();
                send(virtualId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                return true;
            case AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS:
                if (focused != virtualId) { return false; }
                focused = -1;
                view.invalidate();
                send(virtualId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                return true;
            case AccessibilityNodeInfo.ACTION_SCROLL_FORWARD:
                return ask(node, "increment", 'i');
            case AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD:
                return ask(node, "decrement", 'd');
            case AccessibilityNodeInfo.ACTION_EXPAND:
                return ask(node, "expand", 'e');
            case AccessibilityNodeInfo.ACTION_COLLAPSE:
                return ask(node, "collapse", 'c');
            case AccessibilityNodeInfo.ACTION_DISMISS:
                return ask(node, "dismiss", 'x');
            case AccessibilityNodeInfo.ACTION_SET_TEXT: {
                CharSequence text = args == null
                    ? null : args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE);
                // Absent text is sent as an empty string, escaped by JSONObject.quote for the JSON
                // body; unlike ask, no click event follows.
                if (!has(node.actions, 't') || node.widget == 0) { return false; }
                Native.post("a11y", "{\"id\":" + node.widget + ",\"action\":\"set_text\",\"text\":"
                    + JSONObject.quote(text == null ? "" : text.toString()) + "}");
                return true;
            }
        }
        return false;
    }

    /**
     * Posts e.g. {"id":7,"action":"expand"} for widget 7; returns false without posting when the
     * node lacks the letter or has no widget. Only activation also sends a clicked event.
     */
    private boolean ask(Node node, String action, char need) {
        if (!has(node.actions, need) || node.widget == 0) { return false; }
        Native.post("a11y", "{\"id\":" + node.widget + ",\"action\":\"" + action + "\"}");
        if (action.equals("activate")) { send(node.id, AccessibilityEvent.TYPE_VIEW_CLICKED); }
        return true;
    }

    /**
     * Events go through the host's parent; with no parent, or while accessibility is off, nothing
     * is sent. An id missing from the map still gets an event, just without class or text.
     */
    private void send(int virtualId, int eventType) {
        Node node = nodes.get(virtualId);
        AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
        event.setPackageName(view.getContext().getPackageName());
        event.setSource(view, virtualId);
        if (node != null) {
            event.setClassName(classOf(node.role));
            if (!node.label.isEmpty()) { event.getText().add(node.label); }
        }
        ViewParent parent = view.getParent();
        if (parent != null && enabled()) { parent.requestSendAccessibilityEvent(view, event); }
    }

    /** Whether accessibility is on; the manager refuses events while it is off. */
    private boolean enabled() {
        AccessibilityManager am =
            (AccessibilityManager) view.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        return am != null && am.isEnabled();
    }

    /**
     * Converts the pointer to node units by dividing by density, then picks the smallest node
     * under it, left and top edges inclusive, right and bottom exclusive. With equal areas the
     * node the map yields first wins. Returns whether the event was used.
     */
    public boolean hover(MotionEvent event) {
        if (nodes.isEmpty()) { return false; }
        float px = event.getX() / view.density;
        float py = event.getY() / view.density;
        int best = -1;
        float bestArea = Float.MAX_VALUE;
        // Smallest node under the pointer that has something to announce or do.
        for (Node node : nodes.values()) {
            // The root and 'v' nodes are never targets, since neither is exposed as a child node.
            if (node.id == 0 || has(node.flags, 'v')) { continue; }
            float[] place = placeOf(node);
            if (px < place[0] || py < place[1]
                || px >= place[0] + node.w || py >= place[1] + node.h) { continue; }
            if (node.actions.isEmpty() && node.label.isEmpty() && node.value.isEmpty()) { continue; }
            float area = node.w * node.h;
            if (area < bestArea) { bestArea = area; best = node.id; }
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_MOVE: {
                int before = hovered;
                // Events fire only when the target changes; enter for the new node is sent before
                // exit for the old one.
                if (best != before) {
                    hovered = best;
                    if (best != -1) {
                        send(best, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
                    }
                    if (before != -1) {
                        send(before, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
                    }
                }
                return best != -1;
            }
            case MotionEvent.ACTION_HOVER_EXIT:
                // Leaving the view always consumes the event and clears the hover.
                if (hovered != -1) { send(hovered, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT); }
                hovered = -1;
                return true;
            default:
                return false;
        }
    }

    /**
     * Minimum gap between content-changed events caused by scroll-only partial updates.
     */
    private static final long SCROLL_EVENT_THROTTLE_MS = 100;

    /**
     * Uptime of the last content-changed dispatch, recorded even when nothing could be sent.
     */
    private long lastContentEventMs;
    /**
     * True while sendContentEvent is posted, so at most one delayed event is queued.
     */
    private boolean contentEventPending;
    private final Runnable sendContentEvent = this::onContentEventDelay;

    // The first line is a header ("T", full-tree flag, input focus id); each following "N" line describes one node.
    public void set(String text) {
        String[] lines = text.split("\n");
        // The -1 limit keeps trailing empty fields, so field counts stay fixed.
        String[] head = lines.length > 0 ? lines[0].split("\u001f", -1) : new String[0];
        // A missing or malformed header drops the whole text and leaves the map unchanged.
        if (head.length < 3 || !head[0].equals("T")) { return; }
        boolean full = head[1].equals("1");
        // A partial update needs an earlier tree to patch; with none, native code is asked to
        // resend and this one is dropped.
        if (!full && nodes.isEmpty()) {
            Native.post("a11y", "{\"action\":\"resend\"}");
            return;
        }
        int before = inputFocus;
        if (full) { nodes.clear(); }
        try { inputFocus = Integer.parseInt(head[2]); } catch (NumberFormatException e) { inputFocus = 0; }
        List<Node> fresh = new ArrayList<>();
        Set<Integer> kept = new HashSet<>();
        List<Integer> dropped = new ArrayList<>();
        for (int ln = 1; ln < lines.length; ln++) {
            String[] c = lines[ln].split("\u001f", -1);
            // Node lines need 17 fields: N, id, role, flags, x, y, w, h, label, value,
            // description, low, current, high, actions, widget and comma-separated child ids;
            // other lines are skipped.
            if (c.length < 17 || !c[0].equals("N")) { continue; }
            try {
                Node node = new Node();
                node.id = Integer.parseInt(c[1]);
                node.role = c[2];
                node.flags = c[3];
                node.x = Float.parseFloat(c[4]);
                node.y = Float.parseFloat(c[5]);
                node.w = Float.parseFloat(c[6]);
                node.h = Float.parseFloat(c[7]);
                node.label = unescape(c[8]);
                node.value = unescape(c[9]);
                node.description = unescape(c[10]);
                // The range counts only when the current-value field is set; low and high must
                // then parse too.
                if (!c[12].isEmpty()) {
                    node.range = true;
                    node.low = Float.parseFloat(c[11]);
                    node.at = Float.parseFloat(c[12]);
                    node.high = Float.parseFloat(c[13]);
                }
                node.actions = c[14];
                node.widget = Integer.parseInt(c[15]);
                if (!c[16].isEmpty()) {
                    for (String kid : c[16].split(",")) { node.kids.add(Integer.parseInt(kid)); }
                }
                // An existing node keeps its parent link, and children it listed before but not
                // now are queued for removal; past 8 children the new list goes into a set for
                // constant-time lookups.
                Node prev = nodes.get(node.id);
                if (prev != null) {
                    node.parent = prev.parent;
                    if (prev.kids.size() > 8 && !node.kids.isEmpty()) {
                        HashSet<Integer> now = new HashSet<>(node.kids);
                        for (int k : prev.kids) { if (!now.contains(k)) { dropped.add(k); } }
                    } else {
                        for (int k : prev.kids) { if (!node.kids.contains(k)) { dropped.add(k); } }
                    }
                }
                // Every child named by any node of this update is kept, so a child moved to
                // another parent survives.
                kept.addAll(node.kids);
                // A line that fails to parse throws before this point, so its node is neither
                // stored nor linked while the rest of the text still applies.
                nodes.put(node.id, node);
                fresh.add(node);
            } catch (NumberFormatException e) { Host.log("a11y: a line not read: " + e); }
        }
        // Runs after all lines are stored, so a child whose line comes later, or that wasn't
        // resent, still gets its parent.
        for (Node node : fresh) {
            for (int kid : node.kids) {
                Node k = nodes.get(kid);
                if (k != null) { k.parent = node.id; }
            }
        }
        // Remove children no longer referenced, together with their subtrees.
        while (!dropped.isEmpty()) {
            int id = dropped.remove(dropped.size() - 1);
            // A dropped id still listed by some node of this update has only moved, and its
            // subtree stays.
            if (kept.contains(id)) { continue; }
            Node gone = nodes.remove(id);
            if (gone != null) { dropped.addAll(gone.kids); }
        }
        // Focus and hover never point at removed nodes after this.
        if (focused != -1 && !nodes.containsKey(focused)) { focused = -1; }
        if (hovered != -1 && !nodes.containsKey(hovered)) { hovered = -1; }
        // Only partial updates touching nothing but 'v' nodes, with input focus unchanged, are
        // throttled; e.g. the last event at 1000 ms and now 1030 ms schedule one event 70 ms
        // later, and further such updates before then add nothing.
        if (!full && !fresh.isEmpty() && allScrollOnly(fresh) && inputFocus == before) {
            long since = SystemClock.uptimeMillis() - lastContentEventMs;
            if (since < SCROLL_EVENT_THROTTLE_MS) {
                if (!contentEventPending) {
                    contentEventPending = true;
                    view.postDelayed(sendContentEvent, SCROLL_EVENT_THROTTLE_MS - since);
                }
                return;
            }
        }
        // Any other update cancels a pending delayed event and announces at once, so one event
        // covers both.
        if (contentEventPending) { contentEventPending = false; view.removeCallbacks(sendContentEvent); }
        dispatchContentChanged();
    }

    private static boolean allScrollOnly(List<Node> ns) {
        for (Node n : ns) { if (!has(n.flags, 'v')) { return false; } }
        return true;
    }

    /**
     * Posted through view.postDelayed; clears the pending mark before announcing.
     */
    private void onContentEventDelay() {
        contentEventPending = false;
        dispatchContentChanged();
    }

    /**
     * Announces a subtree change with the host view as source.
     */
    private void dispatchContentChanged() {
        lastContentEventMs = SystemClock.uptimeMillis();
        AccessibilityEvent changed = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        changed.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
        changed.setPackageName(view.getContext().getPackageName());
        changed.setSource(view);
        ViewParent parent = view.getParent();
        if (parent != null && enabled()) { parent.requestSendAccessibilityEvent(view, changed); }
    }

    // Decodes \\, \n, \r and \u001f escapes; anything else is kept as is.
    private static String unescape(String token) {
        // Null gives an empty string; text without a backslash is returned as is.
        if (token == null || token.indexOf('\\') < 0) { return token == null ? "" : token; }
        StringBuilder out = new StringBuilder(token.length());
        for (int i = 0; i < token.length(); i++) {
            char c = token.charAt(i);
            // A trailing backslash, or one before any other character, is kept literally; e.g. \q
            // stays \q.
            if (c != '\\' || i + 1 >= token.length()) { out.append(c); continue; }
            char next = token.charAt(i + 1);
            if (next == '\\') { out.append('\\'); i++; }
            else if (next == 'n') { out.append('\n'); i++; }
            else if (next == 'r') { out.append('\r'); i++; }
            else if (next == 'u' && i + 5 < token.length()
                && token.charAt(i + 2) == '0' && token.charAt(i + 3) == '0'
                && token.charAt(i + 4) == '1'
                && (token.charAt(i + 5) == 'f' || token.charAt(i + 5) == 'F')) {
                out.append('\u001F');
                i += 5;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Same value as on().
     */
    public static boolean isScreenReaderOn() { return screenReaderOn; }

    /**
     * MBUI_A11Y=1 in the environment forces true. Otherwise accessibility must be enabled and
     * either touch exploration is on or some enabled service gives spoken or braille feedback.
     */
    public static boolean computeScreenReaderOn(Context ctx) {
        if ("1".equals(Os.getenv("MBUI_A11Y"))) { return true; }
        if (ctx == null) { return false; }
        AccessibilityManager am =
            (AccessibilityManager) ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (am == null || !am.isEnabled()) { return false; }
        if (am.isTouchExplorationEnabled()) { return true; }
        List<AccessibilityServiceInfo> services =
            am.getEnabledAccessibilityServiceList(
                AccessibilityServiceInfo.FEEDBACK_SPOKEN | AccessibilityServiceInfo.FEEDBACK_BRAILLE);
        return services != null && !services.isEmpty();
    }

    /**
     * Always passes the state to native code; only a change asks for a new frame, and turning on
     * also asks native code to resend the tree.
     */
    public static void refresh(Context context) {
        boolean on = computeScreenReaderOn(context);
        boolean was = screenReaderOn;
        screenReaderOn = on;
        Native.a11yEnabled(on);
        if (on != was) {
            if (on) {
                Native.post("a11y", "{\"action\":\"resend\"}");
            }
            Host.requestFrame();
        }
    }
}
