/*
 * Wraps three single platform setter calls: turning an ICU DecimalFormat's always-shown sign off
 * or on, and marking a PackageInstaller session as not requiring user action.
 */
package dev.invar;

import android.content.pm.PackageInstaller;
import android.icu.text.DecimalFormat;

// Single platform calls kept apart from their callers.
public abstract class FormatTweaks {
    public static void hideSign(DecimalFormat d) { d.setSignAlwaysShown(false); }
    public static void showSign(DecimalFormat d) { d.setSignAlwaysShown(true); }
    public static void noUserAction(PackageInstaller.SessionParams sp) { sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED); }
}
