package dev.gallanor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dev.invar.Host;
import dev.invar.MainActivity;
import dev.invar.Notices;
import dev.invar.R;
import dev.invar.Texts;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Firebase Cloud Messaging for the app: the device's token is registered with the core, and
 * notices pushed to the device are shown and have the core bring their session.
 */
final class Push {
  /** Time limits, in ms, for the calls to the core. */
  private static final long REGISTER_MS = 30_000;
  private static final long SHOWN_MS = 5_000;
  private static final long BRING_MS = 8_000;
  /** When a push last woke the core (elapsedRealtime); 0 until the first one. */
  private static long woke;

  private Push() {}

  /**
   * Looks in the process env first; an unset or empty value there falls through to the manifest
   * entries. The first manifest entry with this key wins. The value is split at the first '='
   * only, so "K=a=b" gives "a=b". Gives "" when neither source has the key.
   */
  public static String env(Context c, String key) {
    String v = System.getenv(key);
    if (v != null && !v.isEmpty()) return v;
    for (String kv : manifestEnv(c)) {
      int eq = kv.indexOf('=');
      if (eq > 0 && kv.substring(0, eq).equals(key)) return kv.substring(eq + 1);
    }
    return "";
  }

  /** The cloud the core talks to: MBUI_CLOUD if set, else the default one. */
  public static String cloud(Context c) {
    String cloud = env(c, "MBUI_CLOUD");
    return cloud.isEmpty() ? "https://app.cloud.example" : cloud;
  }

  public static boolean beta(Context c) {
    // Only the exact value "1" turns this on.
    return "1".equals(env(c, "MBUI_BETA"));
  }

  /**
   * Env entries carried in the manifest meta-data "dev.gallanor.env" as "K=v;K=v", read once.
   */
  private static volatile String[] manifestEnv;

  @SuppressWarnings("deprecation")
  private static String[] manifestEnv(Context c) {
    // The field is volatile, so this read without the lock sees either null or a fully built
    // array.
    String[] m = manifestEnv;
    if (m != null) return m;
    synchronized (Push.class) {
      if (manifestEnv != null) return manifestEnv;
      String[] parsed = {};
      try {
        ApplicationInfo ai = c.getPackageManager().getApplicationInfo(
            c.getPackageName(), PackageManager.GET_META_DATA);
        String entries = ai.metaData == null ? null : ai.metaData.getString("dev.gallanor.env");
        if (entries != null) parsed = entries.split(";");
      } catch (Exception e) {
        Host.log("push: " + e);
        // The empty result is returned but not stored, so the next call reads the manifest again.
        return parsed;
      }
      manifestEnv = parsed;
      return parsed;
    }
  }

  /** Sets up the Firebase app for this package's branch; false where the package has no
   *  app id. */
  public static synchronized boolean init(Context c) {
    Context app = c.getApplicationContext();
    String appId = appId(app);
    if (appId.isEmpty()) return false;
    // Only one Firebase app per process: skip when one is already there.
    if (FirebaseApp.getApps(app).isEmpty()) {
      FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
          .setApplicationId(appId)
          .setApiKey(app.getString(R.string.fcm_api_key))
          .setGcmSenderId(app.getString(R.string.fcm_sender_id))
          .setProjectId(app.getString(R.string.fcm_project_id))
          .build());
    }
    return true;
  }

  /** Initializes Firebase and fetches the token; the result goes to [logToken]. */
  public static void start(Context c) {
    if (!Push.init(c)) return;
    // PushRouter's onComplete hands the finished task to logToken.
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new PushRouter(0));
  }

  /** Hands a fetched token to the notices, or logs why there is none. */
  public static void logToken(Task<?> task) {
    if (task.isSuccessful() && task.getResult() != null) {
      Host.log("push: a token");
      Notices.token((String) task.getResult());
      return;
    }
    // Logs every cause in the chain, outermost first.
    for (Throwable e = task.getException(); e != null; e = e.getCause()) {
      Host.log("push: no token: " + e);
    }
  }

  private static String appId(Context c) {
    String pkg = c.getPackageName();
    // One Firebase app id per branch.
    switch (pkg) {
      case "build.monoid.android.beta":
      case "fail.still.android.beta":
        return c.getString(R.string.fcm_beta_app_id);
      case "build.monoid.android":
      case "fail.still.android":
        return c.getString(R.string.fcm_stable_app_id);
      default: return "";
    }
  }

  /** Calls the core and waits up to maxMs for its answer: null on timeout or error,
   *  JSONObject.NULL for an empty answer. */
  private static Object ask(String call, JSONObject params, long maxMs) {
    // No time left means no call at all; the caller sees the same null as on a timeout.
    if (maxMs <= 0) return null;
    CountDownLatch latch = new CountDownLatch(1);
    // A one-slot array, so the callback can hand its result back to this thread.
    Object[] out = {null};
    AdbCore.call(call, params, new AdbCore.Answer() {
      public void ok(Object result) {
        // A null result becomes JSONObject.NULL, so callers can tell an empty answer from none.
        out[0] = result == null ? JSONObject.NULL : result;
        latch.countDown();
      }
      public void error(String msg) {
        Texts.logJoin4("push: ", call, ": ", msg);
        latch.countDown();
      }
    });
    // On timeout or interrupt out[0] is still null. An answer that comes in later is written but
    // never read. The interrupt flag is set again for the caller.
    try { latch.await(maxMs, TimeUnit.MILLISECONDS); }
    catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    return out[0];
  }

  /** Receives the new tokens and the pushed notices. */
  public static final class Service extends FirebaseMessagingService {
    /**
     * Asks the core whether a notice is shown. Without an answer it is shown unless the
     * app is in front.
     */
    private static JSONObject shown(boolean ready, String workspace, String kind, String title) {
      JSONObject def = new JSONObject();
      if (ready) {
        JSONObject p = new JSONObject();
        try {
          if (workspace != null) p.put("workspace", workspace);
          if (kind != null) p.put("kind", kind);
          if (title != null) p.put("title", title);
        } catch (Exception ignored) {}
        Object answer = ask("notice.pushed", p, SHOWN_MS);
        // Only an answer whose "show" is a Boolean counts; anything else falls back to the
        // default.
        if (answer instanceof JSONObject
            && ((JSONObject) answer).opt("show") instanceof Boolean) return (JSONObject) answer;
      }
      Host.log("push: the core did not say; shown unless the app is in front");
      try { def.put("show", !Host.isResumed()); } catch (Exception ignored) {}
      return def;
    }

    /**
     * Tells the core how long the app was away, then has it bring the session, all within
     * BRING_MS.
     */
    private static void bring(String workspace, String station, String session, String seq) {
      // seq is optional; without workspace, station or session nothing is sent.
      if (workspace == null || station == null || session == null) return;
      long t0 = SystemClock.elapsedRealtime();
      try {
        long mark = MainActivity.hiddenAt();
        if (mark != 0) {
          // Away time counts from the later of hiding and the last wake. For example, hidden at
          // 10000 and last woke at 15000 with now at 20000 gives away 5000. woke is set before the
          // call, so a failed call still moves it.
          long ref = Math.max(mark, woke != 0 ? woke : mark);
          woke = t0;
          ask("client.wake", new JSONObject().put("away", Math.max(0L, t0 - ref)), BRING_MS);
        }
        JSONObject p = new JSONObject()
            .put("station", workspace + "/" + station).put("session", session);
        if (seq != null) try {
          // A seq that is not a number is dropped, and the bring goes on without it.
          p.put("seq", Long.parseLong(seq));
        } catch (NumberFormatException ignored) {}
        // With what remains of the time limit, measured from the entry.
        long left = BRING_MS - (SystemClock.elapsedRealtime() - t0);
        ask("notice.bring", p, left);
      } catch (Exception e) {
        Host.log("push: " + e);
      }
    }

    @Override
    public void onCreate() {
      Crashes.install(getApplicationContext());
      Push.init(this);
      super.onCreate();
    }

    /**
     * Hands the new token to the notices and registers it with the core, starting a core
     * of its own when none runs.
     */
    @Override
    public void onNewToken(String token) {
      Notices.token(token);
      // True when a core was already running; only a core started here is stopped again.
      boolean mine = CoreHost.running();
      // When no core can be started the token is not registered, though Notices already has it.
      if (!CoreHost.startAlone(cloud(this), beta(this))) return;
      try {
        ask("push.register",
            new JSONObject().put("kind", "fcm").put("token", token), REGISTER_MS);
      } catch (Exception e) {
        Host.log("push: " + e);
      } finally {
        if (!mine) CoreHost.stopAlone();
      }
    }

    /**
     * Shows a pushed notice unless the core says not to, then has the core bring its
     * session. A core started for this is stopped again.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
      HashMap<String, String> push = new HashMap<>(message.getData());
      String tag = push.get("tag");
      String url = push.get("url");
      // Pushes of any other type, or without a tag or url, are dropped without a log.
      if (!"notice".equals(push.get("type")) || tag == null || url == null) return;
      boolean mine = CoreHost.running();
      // The notice can still be shown when the core does not start. Then ready is false, and the
      // core is neither asked nor told to bring the session.
      boolean ready = CoreHost.startAlone(cloud(this), beta(this));
      try {
        String seq = push.get("seq");
        JSONObject show = shown(ready, push.get("workspace"), push.get("kind"), push.get("title"));
        boolean visible = show.optBoolean("show");
        Host.log("push: " + tag + (visible ? " shown" : " not shown") + (mine ? "" : " (a core of its own)"));
        if (!visible) return;
        // The core may give the title to show.
        String title = show.opt("title") instanceof String ? show.optString("title") : push.get("title");
        // The last argument packs the url and seq on two lines, for example "url\n42"; the second
        // line is empty without a seq.
        Notices.show(this, "消息", tag, title == null ? "" : title,
            push.get("body") == null ? "" : push.get("body"),
            url + "\n" + (seq == null ? "" : seq));
        if (ready) {
          bring(push.get("workspace"), push.get("station"), push.get("session"), seq);
        }
      } finally {
        // Also runs after the early return for a hidden notice.
        if (!mine) CoreHost.stopAlone();
      }
    }
  }
}
