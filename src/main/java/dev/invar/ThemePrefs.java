/*
 * Resolves the theme: a non-null stored value beats legacy, and anything but "light" or "dark"
 * becomes "system".
 */
package dev.invar;

/** Persisted UI theme preference: light/dark/system. */
final class ThemePrefs {
  static final String KEY = "theme_pref";
  static final String LEGACY_PREFS = "mbui";
  static final String PREFS = "invar";

  private ThemePrefs() {}

  public static String pick(String stored, String legacy) {
    String p = stored != null ? stored : legacy;
    if ("light".equals(p) || "dark".equals(p)) return p;
    return "system";
  }
}
