package dev.gallanor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import dev.invar.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash, fault and hang reports, and the telemetry that goes with them. Each report is kept on
 * the device under files/reports until it is sent. Sending needs a reporting key and host
 * (MBUI_REPORTS_KEY and MBUI_REPORTS_HOST, read like Push's other env entries), the person's
 * leave and a signed-in account; without a key nothing is ever sent.
 */
final class Crashes {
  private static final String PREFS = "stillfail_reports";
  /** Report kinds; a kept report of kind i sets bit 1 << i of pendingCrashMask. */
  private static final List<String> KINDS =
      Arrays.asList("crash", "ui_fault", "core_failed", "ui_hang", "ui_hang_summary");
  private static volatile String key = "";
  private static volatile String host = "";
  private static boolean installed;
  private static ExecutorService telemetry;

  private Crashes() {}

  /** Reads the reporting key and catches uncaught exceptions as crash reports; once per process. */
  public static synchronized void install(Context c) {
    if (installed) return;
    installed = true;
    Context app = c.getApplicationContext();
    key = Push.env(app, "MBUI_REPORTS_KEY");
    host = Push.env(app, "MBUI_REPORTS_HOST");
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      try {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        keep(app, "crash", "thread " + t.getName() + ": " + trace);
      } catch (Throwable ignored) {
      }
      if (before != null) before.uncaughtException(t, e);
    });
  }

  /** Whether a reporting key is configured. */
  public static boolean hasKey() {
    return !key.isEmpty() && !host.isEmpty();
  }

  /** Whether the person lets reports be sent; on until turned off. */
  public static boolean reporting(Context c) {
    return prefs(c).getBoolean("reporting", true);
  }

  public static void setReporting(Context c, boolean on) {
    prefs(c).edit().putBoolean("reporting", on).apply();
    if (on) runTelemetry(() -> flush(c));
  }

  /** Records the signed-in account (none for null or empty), then sends what is kept. */
  public static void report(Context c, String account) {
    if (account == null || account.isEmpty()) prefs(c).edit().remove("account").apply();
    else prefs(c).edit().putString("account", account).apply();
    runTelemetry(() -> flush(c));
  }

  /** The signed-in account the reports go under, or null. */
  public static String account(Context c) {
    return prefs(c).getString("account", null);
  }

  /** A bit per kind of report kept on the device and not yet sent. */
  public static int pendingCrashMask(Context c) {
    int mask = 0;
    for (File f : kept(c)) {
      int kind = KINDS.indexOf(kindOf(f));
      if (kind >= 0) mask |= 1 << kind;
    }
    return mask;
  }

  public static void uiFault(Context c, String text) {
    keepAndSend(c, "ui_fault", text);
  }

  public static void coreFailed(Context c, String text) {
    keepAndSend(c, "core_failed", text);
  }

  public static void hang(Context c, String text, String kind) {
    keepAndSend(c, kind, text);
  }

  /** Runs the task on the telemetry thread, one task at a time, off the main thread. */
  public static synchronized void runTelemetry(Runnable task) {
    if (telemetry == null) {
      telemetry = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mbui-telemetry");
        t.setDaemon(true);
        return t;
      });
    }
    telemetry.execute(task);
  }

  /** What the events say about the device and the app. */
  public static JSONObject device() {
    JSONObject d = new JSONObject();
    try {
      d.put("os", "Android").put("os_version", Build.VERSION.RELEASE)
          .put("sdk", Build.VERSION.SDK_INT).put("manufacturer", Build.MANUFACTURER)
          .put("model", Build.MODEL);
      StillfailApp app = StillfailApp.app;
      if (app != null) {
        d.put("app_version",
            app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
      }
    } catch (Exception ignored) {
    }
    return d;
  }

  /** The time as ISO 8601 in UTC with milliseconds, for example 2024-05-01T12:00:00.000Z. */
  public static String iso(long epochMs) {
    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    f.setTimeZone(TimeZone.getTimeZone("UTC"));
    return f.format(new Date(epochMs));
  }

  /** Posts the events as one batch to the reporting host; without a key it sends nothing. */
  public static void send(Context c, List<JSONObject> events) throws IOException, JSONException {
    if (!hasKey() || events.isEmpty()) return;
    byte[] body = new JSONObject().put("api_key", key).put("batch", new JSONArray(events))
        .toString().getBytes(StandardCharsets.UTF_8);
    HttpURLConnection http = (HttpURLConnection) new URL(host + "/batch/").openConnection();
    try {
      http.setConnectTimeout(15_000);
      http.setReadTimeout(15_000);
      http.setDoOutput(true);
      http.setRequestProperty("Content-Type", "application/json");
      http.setFixedLengthStreamingMode(body.length);
      try (OutputStream out = http.getOutputStream()) {
        out.write(body);
      }
      int code = http.getResponseCode();
      if (code / 100 != 2) throw new IOException("reports: the host answered " + code);
    } finally {
      http.disconnect();
    }
  }

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static void keepAndSend(Context c, String kind, String text) {
    try {
      keep(c, kind, text);
    } catch (Exception e) {
      Host.log("reports: not kept: " + e);
    }
    runTelemetry(() -> flush(c));
  }

  /** Writes one report as a file named by its time and kind. */
  private static void keep(Context c, String kind, String text) throws IOException, JSONException {
    File dir = new File(c.getFilesDir(), "reports");
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no directory for reports");
    long at = System.currentTimeMillis();
    JSONObject r = new JSONObject().put("kind", kind).put("text", text == null ? "" : text)
        .put("at", at);
    try (FileOutputStream out = new FileOutputStream(new File(dir, at + "-" + kind + ".json"))) {
      out.write(r.toString().getBytes(StandardCharsets.UTF_8));
    }
  }

  /** The kept reports, oldest first. */
  private static List<File> kept(Context c) {
    File[] files = new File(c.getFilesDir(), "reports").listFiles((d, n) -> n.endsWith(".json"));
    List<File> all = new ArrayList<>(files == null ? List.of() : Arrays.asList(files));
    all.sort((a, b) -> a.getName().compareTo(b.getName()));
    return all;
  }

  private static String kindOf(File f) {
    String n = f.getName();
    return n.substring(n.indexOf('-') + 1, n.length() - ".json".length());
  }

  /** Sends the kept reports when a key, the person's leave and an account allow it. */
  private static void flush(Context c) {
    String account = account(c);
    if (!hasKey() || !reporting(c) || account == null) return;
    List<File> files = kept(c);
    if (files.isEmpty()) return;
    try {
      List<JSONObject> events = new ArrayList<>();
      for (File f : files) {
        JSONObject r = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        JSONObject props = device().put("text", r.optString("text"));
        events.add(new JSONObject().put("event", r.optString("kind")).put("distinct_id", account)
            .put("uuid", UUID.randomUUID().toString()).put("timestamp", iso(r.optLong("at")))
            .put("properties", props));
      }
      send(c, events);
      for (File f : files) f.delete();
    } catch (Exception e) {
      Host.log("reports: not sent: " + e);
    }
  }
}
