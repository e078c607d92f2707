/*
 * Connects native code to the Android autofill service for one login at a time. ask stores the
 * host and posts a request that makes the view describe itself, through provide, as a web form
 * with two virtual fields. filled receives what the service typed in, packs it into picked and
 * tells native code, and take then hands it out once. end drops the ask and resets the view. host
 * and picked are shared statics read from several threads, and provide and filled only act while
 * host is set, so ask must come first.
 */
package dev.invar;

import android.graphics.Rect;
import android.text.InputType;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillManager;
import android.view.autofill.AutofillValue;

final class Autofills {
    /**
     * Virtual child ids: each is set as a field's autofill id in field and used as the key when
     * reading the SparseArray in filled.
     */
    static final int USERNAME = 1;
    static final int PASSWORD = 2;

    /**
     * Host of the open ask; null means no ask is open.
     */
    private static volatile String host = null;
    /**
     * Packed result waiting for take; empty means nothing is waiting.
     */
    private static volatile String picked = "";

    private Autofills() {}

    /**
     * 1 only when there is a view and its AutofillManager is enabled, otherwise 0.
     */
    public static int able() {
        AutofillManager autofill = manager(Host.view);
        if (autofill == null || !autofill.isEnabled()) return 0;
        return 1;
    }


    /**
     * Returns 0 and changes nothing when autofill is off or account is null or empty. Otherwise it
     * clears any older result and posts the request, returning 1 before the service has answered.
     */
    public static int ask(String account) {
        MBView view = Host.view;
        AutofillManager autofill = manager(view);
        if (autofill == null || !autofill.isEnabled()
                || account == null || account.isEmpty()) return 0;
        host = account;
        picked = "";
        Host.log("autofill: asked for a login of " + account);
        Host.main.post(() -> askLater(view, account, autofill));
        return 1;
    }

    // Runs on the main thread; skipped if the view or the asked host changed meanwhile.
    static void askLater(MBView view, String account, AutofillManager autofill) {
        if (Host.view != view || !account.equals(host)) return;
        // Closes any session still open so the request starts a new one.
        autofill.cancel();
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        // The bounds passed here are the same rectangle that field gives the user name child.
        autofill.requestAutofill(view, USERNAME, bounds(view, USERNAME));
    }

    /**
     * Shares the class lock with the write in filled, so a result is returned exactly once and
     * then reads as empty.
     */
    public static synchronized String take() {
        String got = picked;
        picked = "";
        return got;
    }

    /**
     * Null, missing or non-text values become "", so an unfilled field counts as empty below.
     */
    private static String text(AutofillValue value) {
        if (value == null || !value.isText()) return "";
        return value.getTextValue().toString();
    }

    public static void filled(SparseArray<AutofillValue> filled) {
        // Read once so an end on another thread cannot turn it null partway through.
        String asked = host;
        if (asked == null) return;
        String name = text(filled.get(USERNAME));
        String sign = text(filled.get(PASSWORD));
        Host.log("autofill: the service filled " + filled.size()
                + " fields for " + asked);
        // When both are empty, picked stays as it was and native code is not told.
        if (name.isEmpty() && sign.isEmpty()) return;
        // host, user name and password, each closed by a unit separator; under take's lock, so a
        // take cannot clear it between its read and its clear
        synchronized (Autofills.class) {
            picked = asked + "\u001F" + name + "\u001F" + sign + "\u001F";
        }
        Native.tell(Native.OUTSIDE_AUTOFILL, 1, 1);
        AutofillManager autofill = manager(Host.view);
        if (autofill != null) autofill.cancel();
    }


    /**
     * State is cleared at once on the caller's thread; the view reset waits for the main thread.
     */
    public static void end() {
        if (host == null) return;
        Host.log("autofill: let go of the ask for " + host);
        host = null;
        picked = "";
        MBView view = Host.view;
        Host.main.post(() -> endLater(view));
    }

    static void endLater(MBView view) {
        AutofillManager autofill = manager(view);
        // host is checked again on the main thread so an ask made after end but before this runs
        // is not cancelled.
        if (autofill != null && host == null) autofill.cancel();
        if (view != null && host == null) {
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_AUTO);
        }
    }

    /**
     * Returns without describing anything when no ask is open.
     */
    public static void provide(View view, ViewStructure structure) {
        String account = host;
        if (account == null) return;
        Host.log("autofill: the form of " + account + " given to the service");
        structure.setClassName("android.webkit.WebView");
        structure.setWebDomain(account);
        // Must match the two newChild indexes, 0 and 1.
        structure.setChildCount(2);
        field(view, structure, 0, USERNAME, account, View.AUTOFILL_HINT_USERNAME,
                "text", "username", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        field(view, structure, 1, PASSWORD, account, View.AUTOFILL_HINT_PASSWORD,
                "password", "password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    private static void field(View view, ViewStructure structure, int index, int id, String account,
                              String hint, String type, String name, int inputType) {
        ViewStructure child = structure.newChild(index);
        child.setAutofillId(structure.getAutofillId(), id);
        child.setAutofillType(View.AUTOFILL_TYPE_TEXT);
        child.setAutofillHints(new String[] { hint });
        child.setInputType(inputType);
        child.setClassName("android.widget.EditText");
        child.setWebDomain(account);
        child.setHtmlInfo(child.newHtmlInfoBuilder("input")
                .addAttribute("type", type)
                .addAttribute("name", name)
                .addAttribute("autocomplete", id == USERNAME ? "username" : "current-password")
                .build());
        // Only the password field is marked sensitive.
        child.setDataIsSensitive(id == PASSWORD);
        child.setVisibility(View.VISIBLE);
        child.setEnabled(true);
        child.setFocusable(true);
        child.setFocused(id == USERNAME);
        Rect box = bounds(view, id);
        child.setDimens(box.left, box.top, 0, 0, box.width(), box.height());
    }

    /**
     * Lays the fields out as rows near the bottom: row is height/16 but at least 1. With height
     * 1600, row is 100, the user name spans 1300 to 1400 and the password spans 1400 to 1500.
     */
    private static Rect bounds(View view, int id) {
        int width = view.getWidth();
        int height = view.getHeight();
        int row = Math.max(1, height / 16);
        int top = height - row * (id == USERNAME ? 3 : 2);
        return new Rect(0, top, width, top + row);
    }

    private static AutofillManager manager(View view) {
        if (view == null) return null;
        return view.getContext().getSystemService(AutofillManager.class);
    }
}
