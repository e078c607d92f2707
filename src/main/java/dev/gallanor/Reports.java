/*
 * Keeps the UI's last workspace and last list query across launches in SharedPreferences and
 * mirrors each into a process env var. StillfailApp.onCreate runs the restore methods before
 * anything reads the env, and the save methods run on each change. tell dispatches string-keyed
 * events from the UI to these saves, crash reporting, the theme preference and bar timing,
 * returning an int whose meaning depends on the key.
 */
package dev.gallanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.system.Os;

import dev.invar.Host;

final class Reports {
  // The UI's last workspace and last list query, kept in SharedPreferences and mirrored
  // into the process env.
  private static final String PREFS = "stillfail_ui";
  private static final String WORKSPACE_KEY = "last_workspace";
  private static final String LIST_QUERY_KEY = "last_list_query";
  // Set when the env var was already there at launch: the stored value then neither
  // replaces it nor is written into it.
  private static boolean workspaceEnvPinned;
  private static boolean listQueryEnvPinned;

  private Reports() {}

  /**
   * An env var present at launch wins: it is pinned, the stored value is not applied, and later
   * saves leave the var alone.
   */
  public static void restoreLastWorkspace(Context c) {
    if (System.getenv("MBUI_LAST_WORKSPACE") != null) {
      workspaceEnvPinned = true;
      return;
    }
    try {
      String saved = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .getString(WORKSPACE_KEY, "");
      if (saved != null && !saved.isEmpty()) {
        // Overwrite is false, so a value set in the meantime is kept; an empty stored value leaves
        // the var unset.
        Os.setenv("MBUI_LAST_WORKSPACE", saved, false);
      }
    } catch (Throwable ignored) {
    }
  }

  public static void saveLastWorkspace(Context c, String v) {
    if (v == null) v = "";
    SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Writes only on change, with a missing entry read as "", so saving the same value again costs
    // no write; apply() commits asynchronously.
    if (!v.equals(sp.getString(WORKSPACE_KEY, ""))) {
      sp.edit().putString(WORKSPACE_KEY, v).apply();
    }
    // When pinned, the preference is still saved; only the env mirror is skipped.
    if (workspaceEnvPinned) return;
    try {
      // Empty, including a null turned into "", removes the var instead of setting it empty,
      // matching restore, which skips an empty stored value.
      if (v.isEmpty()) {
        Os.unsetenv("MBUI_LAST_WORKSPACE");
      } else {
        Os.setenv("MBUI_LAST_WORKSPACE", v, true);
      }
    } catch (Throwable ignored) {
    }
  }

  public static void restoreLastListQuery(Context c) {
    if (System.getenv("MBUI_LAST_LIST_QUERY") != null) {
      listQueryEnvPinned = true;
      return;
    }
    try {
      String saved = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .getString(LIST_QUERY_KEY, "");
      if (saved != null && !saved.isEmpty()) {
        Os.setenv("MBUI_LAST_LIST_QUERY", saved, false);
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Same rules as saveLastWorkspace, applied to the list query key and its env var.
   */
  public static void saveLastListQuery(Context c, String v) {
    if (v == null) v = "";
    SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (!v.equals(sp.getString(LIST_QUERY_KEY, ""))) {
      sp.edit().putString(LIST_QUERY_KEY, v).apply();
    }
    if (listQueryEnvPinned) return;
    try {
      if (v.isEmpty()) {
        Os.unsetenv("MBUI_LAST_LIST_QUERY");
      } else {
        Os.setenv("MBUI_LAST_LIST_QUERY", v, true);
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Returns 0 before the application is created and for unknown keys, otherwise the case's own
   * code; a, b, c and d are read only by the cases that use them.
   */
  public static int tell(String k, String a, String b, int c, int d) {
    StillfailApp app = StillfailApp.app;
    if (app == null) return 0;
    // Taken on entry, before the switch, so each timing case gets the stamp of the call.
    long now = System.nanoTime();
    switch (k) {
      case "set_last_workspace":
        saveLastWorkspace(app, a);
        return 1;
      case "set_last_list_query":
        saveLastListQuery(app, a);
        return 1;
      case "hello":
        return 1;
      case "signed_in":
        Crashes.report(app, a);
        return 0;
      case "reporting":
        // -1 when Crashes has no key, else 1 or 0 for whether reporting is on.
        return !Crashes.hasKey() ? -1 : (Crashes.reporting(app) ? 1 : 0);
      case "set_reporting":
        // Any nonzero c turns reporting on; 0 turns it off.
        Crashes.setReporting(app, c != 0);
        return 0;
      case "crash_pending":
        return Crashes.pendingCrashMask(app);
      case "ui_fault":
        Crashes.uiFault(app, a);
        return 0;
      case "core_failed":
        Crashes.coreFailed(app, a);
        return 0;
      case "hang":
        Crashes.hang(app, a, "ui_hang");
        return 0;
      case "hang_summary":
        Crashes.hang(app, a, "ui_hang_summary");
        return 0;
      case "theme_pref":
        String p = Host.cachedThemePref(app);
        // 1 for light, 2 for dark, 0 for any other value, including none stored.
        return "light".equals(p) ? 1 : ("dark".equals(p) ? 2 : 0);
      case "set_theme_pref":
        Host.saveThemePref(app, a);
        return 1;
      case "built":
        BarTiming.built(a, now);
        return 0;
      case "decoded":
        BarTiming.decoded(c, d, b, now);
        return 0;
      case "placed":
        BarTiming.placed(a, b, now);
        return 0;
      case "followed":
        return BarTiming.followed(c, a, now) ? 1 : 0;
      default:
        return 0;
    }
  }
}
