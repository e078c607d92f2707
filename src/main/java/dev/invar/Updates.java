package dev.invar;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import org.json.JSONObject;

/**
 * The app's updates on Android: owns the {@link UpdatesQueue}, made when the app starts, and
 * carries out its {@link UpdatesQueue.Ops}. Updates are downloaded over HTTP into files/updates
 * (a delta is applied to the installed APK with {@link Delta#apply}), a download waiting for a
 * network that is not metered goes through the job {@link Job}, and the APK is handed to a
 * PackageInstaller session whose outcome comes back to {@link Installed}. Each change is told to
 * the engine as outside call 7 (Native.OUTSIDE_UPDATE).
 */
public final class Updates implements UpdatesQueue.Ops {

    private static final String PREFS = "stillfail_updates";
    private static final int FETCH_JOB = 0x7570;
    private static final int AWAY_JOB = 0x7571;
    /** How long the app is out of sight before a ready update installs without the person. */
    private static final long AWAY_MS = 30 * 60_000L;
    private static final String INSTALLED = "dev.invar.Updates.INSTALLED";

    private static UpdatesQueue queue;
    /** The application context the queue was made with; null until start. */
    private static Context context;
    private final Context app;

    private Updates(Context app) {
        this.app = app;
    }

    /** Makes the queue and warms it, once per process; MainActivity's start and stop reach it. */
    public static synchronized void start(Application app) {
        if (queue != null) return;
        UpdatesQueue q = new UpdatesQueue(new Updates(app), true);
        queue = q;
        context = app;
        q.warmUp(app);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity a) { if (a instanceof MainActivity) q.started(app); }
            @Override public void onActivityResumed(Activity a) { if (a instanceof MainActivity) q.resumed(app); }
            @Override public void onActivityStopped(Activity a) { if (a instanceof MainActivity) q.stopped(app); }
            @Override public void onActivityCreated(Activity a, Bundle b) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    /**
     * The queue, null before start; the app's onCreate starts it before any job or broadcast.
     */
    private static synchronized UpdatesQueue made() {
        return queue;
    }

    /** The network's metered state changed; a queue not made yet reads it when it warms. */
    public static void onMeteredChanged(boolean metered) {
        UpdatesQueue q = made();
        if (q != null) q.onMeteredChanged(metered);
    }

    /**
     * The engine asks for an update: the full APK at url (sha256, size bytes), or the delta at
     * the address delta, of deltaSize bytes, when that is above zero; now downloads it even on a
     * metered network.
     */
    public static void fetch(String url, String sha256, long size, String name, String delta,
            long deltaSize, boolean now) {
        UpdatesQueue q = made();
        if (q != null) q.fetch(context, new UpdatesQueue.Fetch(url, sha256, size, name, delta, deltaSize, now));
    }

    /** The engine asks for the ready update to be installed; said is shown once it is. */
    public static void apply(String said) {
        UpdatesQueue q = made();
        if (q != null) q.apply(context, said);
    }

    /** Where the update stands, for the engine: phase, percent, error, file and version code. */
    public static String state() {
        UpdatesQueue q = made();
        if (q == null) return "{}";
        UpdatesQueue.Snapshot s = q.state(context);
        try {
            return new JSONObject().put("phase", s.phase).put("percent", s.percent)
                    .put("error", s.error).put("file", s.file)
                    .put("version", q.cachedVersionCode()).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    private File dir() {
        return new File(app.getFilesDir(), "updates");
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override public int versionCode(Object ctx) {
        try {
            return (int) app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @Override public boolean canInstall(Object ctx) {
        return app.getPackageManager().canRequestPackageInstalls();
    }

    @Override public void openUnknownSources(Object ctx) {
        Activity a = Host.activity();
        Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + app.getPackageName()));
        if (a == null) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        (a != null ? a : app).startActivity(i);
    }

    @Override public void log(String line) {
        Host.log(line);
    }

    @Override public UpdatesQueue.Restored restore(Object ctx) {
        UpdatesQueue.Fetch asked = readAsked(ctx);
        return new UpdatesQueue.Restored(readyFile(ctx), asked,
                asked == null ? 0 : partBytes(ctx, asked.name, asked.deltaSize > 0));
    }

    @Override public String readyFile(Object ctx) {
        String ready = prefs().getString("ready", null);
        return ready != null && new File(dir(), ready).isFile() ? ready : null;
    }

    @Override public boolean metered(Object ctx) {
        return app.getSystemService(ConnectivityManager.class).isActiveNetworkMetered();
    }

    @Override public void keepAsked(Object ctx, UpdatesQueue.Fetch f) {
        try {
            prefs().edit().putString("asked", new JSONObject().put("url", f.url)
                    .put("sha256", f.sha256).put("size", f.size).put("name", f.name)
                    .put("delta", f.delta).put("deltaSize", f.deltaSize).put("now", f.now)
                    .toString()).apply();
        } catch (Exception e) {
            Host.log("update: the fetch not kept: " + e);
        }
    }

    @Override public UpdatesQueue.Fetch readAsked(Object ctx) {
        String kept = prefs().getString("asked", null);
        if (kept == null) return null;
        try {
            JSONObject f = new JSONObject(kept);
            return new UpdatesQueue.Fetch(f.getString("url"), f.optString("sha256"),
                    f.optLong("size"), f.getString("name"), f.optString("delta"),
                    f.optLong("deltaSize"), f.optBoolean("now"));
        } catch (Exception e) {
            return null;
        }
    }

    @Override public void scheduleFetchJob(Object ctx) {
        app.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(FETCH_JOB,
                new ComponentName(app, Job.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED).build());
    }

    @Override public long partBytes(Object ctx, String file, boolean delta) {
        return new File(dir(), file + (delta ? ".delta.part" : ".part")).length();
    }

    /**
     * Downloads the fetch's URL into its part file, taking up where an earlier try stopped, makes
     * the APK (applying a delta to the installed one), checks its SHA-256 and marks it ready.
     */
    @Override public void download(Object ctx, UpdatesQueue.Fetch fetch) throws IOException, InterruptedException {
        File dir = dir();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("no directory for updates");
        File part = new File(dir, fetch.partName());
        long have = part.length();
        // A delta is fetched from its own address; url is the full file's.
        HttpURLConnection http = (HttpURLConnection) new URL(fetch.deltaSize > 0 ? fetch.delta : fetch.url)
                .openConnection();
        try {
            http.setConnectTimeout(30_000);
            http.setReadTimeout(60_000);
            if (have > 0) http.setRequestProperty("Range", "bytes=" + have + "-");
            int code = http.getResponseCode();
            if (code == 200) have = 0;
            else if (code != 206) throw new IOException("the update's server answered " + code);
            try (InputStream in = http.getInputStream();
                    FileOutputStream out = new FileOutputStream(part, have > 0)) {
                byte[] buf = new byte[Delta.BUF];
                int shown = fetch.percentOf(have);
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (Thread.interrupted()) throw new InterruptedException();
                    out.write(buf, 0, n);
                    have += n;
                    int p = fetch.percentOf(have);
                    if (p != shown) queue.progress(null, shown = p);
                }
                out.getFD().sync();
            }
        } finally {
            http.disconnect();
        }
        File made = part;
        if (fetch.deltaSize > 0) {
            made = new File(dir, fetch.name + ".tmp");
            Delta.apply(new File(app.getApplicationInfo().sourceDir), part, made, app.getCacheDir());
        }
        if (!fetch.sha256.isEmpty() && !fetch.sha256.equalsIgnoreCase(sha256(made))) {
            made.delete();
            part.delete();
            throw new IOException("the update's SHA-256 does not match");
        }
        if (!made.renameTo(new File(dir, fetch.name))) throw new IOException("the update not kept");
        part.delete();
        prefs().edit().putString("ready", fetch.name).remove("asked").apply();
    }

    private static String sha256(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[Delta.BUF];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) hex.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    @Override public void keepSaid(Object ctx, String said) {
        if (said == null) prefs().edit().remove("said").apply();
        else prefs().edit().putString("said", said).apply();
    }

    /** Opens an install session for the update and writes the APK into it. */
    @Override public int installCreate(Object ctx, String file) throws IOException {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(app.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) FormatTweaks.noUserAction(params);
        int id = installer.createSession(params);
        File apk = new File(dir(), file);
        try (PackageInstaller.Session s = installer.openSession(id);
                InputStream in = new FileInputStream(apk);
                OutputStream out = s.openWrite("base.apk", 0, apk.length())) {
            in.transferTo(out);
            s.fsync(out);
        }
        return id;
    }

    @Override public void installCommit(Object ctx, int session, String file) throws IOException {
        Intent done = new Intent(app, Installed.class).setAction(INSTALLED);
        PendingIntent pi = PendingIntent.getBroadcast(app, session, done,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        try (PackageInstaller.Session s = app.getPackageManager().getPackageInstaller().openSession(session)) {
            s.commit(pi.getIntentSender());
        }
    }

    @Override public void changed(int change) {
        Native.tell(Native.OUTSIDE_UPDATE, change, 0);
    }

    @Override public boolean loginListening() {
        return LoginService.listening();
    }

    @Override public void scheduleAway(Object ctx) {
        app.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(AWAY_JOB,
                new ComponentName(app, Job.class)).setMinimumLatency(AWAY_MS).build());
    }

    @Override public void cancelAway(Object ctx) {
        app.getSystemService(JobScheduler.class).cancel(AWAY_JOB);
    }

    @Override public void spawn(Runnable task, String name) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
    }

    /**
     * After the app was replaced: deletes the update files no longer in use and gives what the
     * engine asked to say once the update is in, if anything.
     */
    @Override public String replacedClean(Object ctx, Set<String> held) {
        File[] files = dir().listFiles();
        for (File f : files == null ? new File[0] : files) {
            String name = f.getName().replaceFirst("(\\.delta)?\\.part$|\\.tmp$", "");
            if (!held.contains(name)) f.delete();
        }
        String said = prefs().getString("said", null);
        prefs().edit().remove("said").remove("ready").apply();
        return said;
    }

    @Override public void replacedNotice(Object ctx, String notice, Runnable onDone) {
        try {
            Notices.show(app, "消息", "update", String.valueOf(app.getApplicationInfo().loadLabel(
                    app.getPackageManager())), notice, "");
        } finally {
            onDone.run();
        }
    }

    /** Runs the queue's waiting fetch once a network that is not metered is there, or the install after a long absence. */
    public static final class Job extends JobService {
        @Override public boolean onStartJob(JobParameters p) {
            Context app = getApplicationContext();
            UpdatesQueue q = made();
            Thread t = new Thread(() -> {
                try {
                    if (p.getJobId() == FETCH_JOB) q.fetchAsked(app);
                    else q.awayLong(app);
                } catch (InterruptedException ignored) {
                } finally {
                    jobFinished(p, false);
                }
            }, "mbui-update-job");
            t.setDaemon(true);
            t.start();
            return true;
        }

        /** A fetch cut off by the network going is tried again. */
        @Override public boolean onStopJob(JobParameters p) {
            return p.getJobId() == FETCH_JOB;
        }
    }

    /** The installer's outcome for a session, and the app's own replacement. */
    public static final class Installed extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            Context app = c.getApplicationContext();
            UpdatesQueue q = made();
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())) {
                PendingResult r = goAsync();
                q.replaced(app, r::finish);
                return;
            }
            int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            String message = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            Host.log("update: the installer said " + status + " " + message);
            int code = status == PackageInstaller.STATUS_SUCCESS ? UpdatesQueue.INSTALL_SUCCESS
                    : status == PackageInstaller.STATUS_PENDING_USER_ACTION ? UpdatesQueue.INSTALL_PENDING_USER
                    : status == PackageInstaller.STATUS_FAILURE_ABORTED ? UpdatesQueue.INSTALL_ABORTED
                    : UpdatesQueue.INSTALL_FAILURE;
            // True when the person is in the app to confirm the install: the system's prompt opens.
            if (q.installStatus(i.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, UpdatesQueue.NO_SESSION),
                    code, message)) {
                Intent confirm = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                if (confirm != null) app.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}
