package dev.gallanor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import dev.invar.Host;
import dev.invar.MainActivity;
import dev.invar.NativeViews;
import dev.invar.Updates;

public final class StillfailApp extends Application {

  /**
   * Set in onCreate; until then Reports.tell gives 0.
   */
  static StillfailApp app;
  /** The core-ahead goes off once per process — activity re-creates
   *  (rotation, split) do not start the core a second time. */
  private static boolean coreStarted;

  private void coreAhead() {
    ActivityManager.RunningAppProcessInfo rai = new ActivityManager.RunningAppProcessInfo();
    ActivityManager.getMyMemoryState(rai);
    Host.log("process started at importance " + rai.importance);
    // A process started in the foreground starts the core at once; otherwise it starts
    // once MainActivity is created.
    if (rai.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) startAhead(this);
    registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      public void onActivityPostCreated(Activity a, Bundle b) {
        if (a instanceof MainActivity) startAhead(a);
      }
      public void onActivityCreated(Activity a, Bundle b) {}
      public void onActivityStarted(Activity a) {}
      public void onActivityResumed(Activity a) {}
      public void onActivityPaused(Activity a) {}
      public void onActivityStopped(Activity a) {}
      public void onActivitySaveInstanceState(Activity a, Bundle b) {}
      public void onActivityDestroyed(Activity a) {}
    });
  }

  private void startPush() {
    Push.start(this);
  }

  /**
   * Starts the core on a thread of its own, once per process; when it is up, AdbShare is
   * told on the main thread.
   */
  public static void startAhead(Context context) {
    if (coreStarted) return;
    coreStarted = true;
    String cloud = Push.cloud(context);
    boolean beta = Push.beta(context);
    // cloud and beta are read on the calling thread before the new thread starts.
    new Thread(() -> startCoreNow(context, cloud, beta), "core-ahead").start();
  }

  static void startCoreNow(Context context, String cloud, boolean beta) {
    long t0 = SystemClock.uptimeMillis();
    String outcome;
    try {
      outcome = CoreHost.startAlone(cloud, beta) ? "started" : "not started";
    } catch (UnsatisfiedLinkError e) {
      // No native core in this build.
      Host.log("core ahead: none in this build: " + e.getMessage());
      // Returns before the post, so AdbShare is not told in this case.
      return;
    }
    long ms = SystemClock.uptimeMillis() - t0;
    // For example, a start at uptime 1500 in a process started at 1200 gives 300 ms.
    long fromStart = t0 - android.os.Process.getStartUptimeMillis();
    Host.log("core ahead: " + outcome + " in " + ms + " ms, " + fromStart
        + " ms after the process started");
    new Handler(Looper.getMainLooper()).post(() -> notifyCoreStarted(context));
  }

  static void notifyCoreStarted(Context context) {
    AdbShare.coreStarted(context.getApplicationContext());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    app = this;
    // Put the stored UI state into the env before anything reads it.
    Reports.restoreLastWorkspace(this);
    Reports.restoreLastListQuery(this);
    Crashes.install(this);
    coreAhead();
    MemoryWatch.start(this);
    BarTiming.start(this);
    AdbShare.install(this);
    Updates.start(this);
    // Its reads go to AdbCore.read.
    NativeViews.setDirect(new PushRouter(3));
    // Firebase init blocks, so it runs off the main thread.
    Thread pushInit = new Thread(this::startPush, "mbui-push-init");
    pushInit.setDaemon(true);
    pushInit.start();
  }
}
