package dev.gallanor;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import dev.invar.Host;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shares the running core with adb: a broadcast from the shell,
 * {@code am broadcast -a <package>.CORE_CALL --es call NAME --es params JSON}, makes the named
 * call through AdbCore, and its answer is the broadcast's result data. Only a sender holding
 * DUMP, which the shell has and apps cannot get, reaches it. Calls that come before the core is
 * up wait for it.
 */
final class AdbShare {
  private static final List<Runnable> waiting = new ArrayList<>();
  private static boolean started;

  private AdbShare() {}

  public static void install(Application app) {
    IntentFilter filter = new IntentFilter(app.getPackageName() + ".CORE_CALL");
    app.registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) {
        PendingResult result = goAsync();
        Runnable call = () -> call(i.getStringExtra("call"), i.getStringExtra("params"), result);
        synchronized (waiting) {
          if (!started) {
            waiting.add(call);
            return;
          }
        }
        call.run();
      }
    }, filter, android.Manifest.permission.DUMP, null, Context.RECEIVER_EXPORTED);
  }

  /** Told on the main thread once the core is up: the calls that waited go out. */
  public static void coreStarted(Context c) {
    List<Runnable> calls;
    synchronized (waiting) {
      started = true;
      calls = new ArrayList<>(waiting);
      waiting.clear();
    }
    Host.log("adb: the core is up" + (calls.isEmpty() ? "" : ", " + calls.size() + " calls waited"));
    for (Runnable call : calls) call.run();
  }

  private static void call(String name, String params, BroadcastReceiver.PendingResult result) {
    JSONObject p;
    try {
      p = params == null || params.isEmpty() ? new JSONObject() : new JSONObject(params);
    } catch (Exception e) {
      end(result, name, 1, "error: params: " + e.getMessage());
      return;
    }
    if (name == null || name.isEmpty()) {
      end(result, name, 1, "error: no call named");
      return;
    }
    AdbCore.call(name, p, new AdbCore.Answer() {
      public void ok(Object answer) { end(result, name, 0, String.valueOf(answer)); }
      public void error(String msg) { end(result, name, 1, "error: " + msg); }
    });
  }

  private static void end(BroadcastReceiver.PendingResult result, String name, int code, String data) {
    Host.log("adb: " + name + " -> " + data);
    result.setResult(code, data, null);
    result.finish();
  }
}
