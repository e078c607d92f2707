package dev.gallanor;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import dev.invar.Host;
import dev.invar.MBView;

/**
 * Passes the system's memory pressure on to the engine: a trim, or low memory, has the engine's
 * view let go of the GL resources it can make again (MBView.trim, which calls Native.trim on
 * the GL thread).
 */
final class MemoryWatch {
  private MemoryWatch() {}

  public static void start(Application app) {
    app.registerComponentCallbacks(new ComponentCallbacks2() {
      @Override public void onTrimMemory(int level) {
        // Below RUNNING_LOW the system only says it is getting tight; the UI_HIDDEN trim is
        // done by the view's own onPause.
        if (level < TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_UI_HIDDEN) return;
        trim("trim level " + level);
      }
      @Override public void onLowMemory() { trim("low memory"); }
      @Override public void onConfigurationChanged(Configuration c) {}
    });
  }

  private static void trim(String why) {
    Activity a = Host.activity();
    MBView view = a == null ? null : find(a.getWindow().peekDecorView());
    Host.log("memory: " + why + (view == null ? ", no view to trim" : ", view trimmed"));
    if (view != null) view.trim();
  }

  /** The engine's view in the tree under v, or null. */
  private static MBView find(View v) {
    if (v instanceof MBView) return (MBView) v;
    if (!(v instanceof ViewGroup)) return null;
    ViewGroup g = (ViewGroup) v;
    for (int i = 0; i < g.getChildCount(); i++) {
      MBView found = find(g.getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }
}
