package dev.gallanor;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.util.Log;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.messaging.ByteStreams;

/**
 * classId picks the job: 0 starts the core through startCoreNow, 1 sets or clears the notification
 * delegate.
 */
public final class StartTask implements Runnable {

  public final int classId;
  public final Object value;
  public final boolean flag;
  public final Context context;

  public StartTask(Context context, String cloud, boolean beta) {
    this.classId = 0;
    this.value = cloud;
    this.flag = beta;
    this.context = context;
  }

  public StartTask(Context context, boolean linked, TaskCompletionSource source) {
    this.classId = 1;
    this.context = context;
    this.flag = linked;
    this.value = source;
  }

  @Override
  public final void run() {
    switch (this.classId) {
      case 0:
        String cloud = (String) this.value;
        boolean beta = this.flag;
        StillfailApp.startCoreNow(this.context, cloud, beta);
        return;
      default:
        Context context = this.context;
        TaskCompletionSource tcs = (TaskCompletionSource) this.value;
        boolean linked = this.flag;
        try {
          // Outside a binder call this gives the process's own uid, so the work runs. A call from
          // another uid only logs.
          if (Binder.getCallingUid() != context.getApplicationInfo().uid) {
            String packageName = "FirebaseMessaging";
            Log.e(packageName, "error configuring notification delegate for package " + context.getPackageName());
          } else {
            // The flag is stored before the delegate is changed.
            SharedPreferences.Editor edit = ByteStreams.getPreference(context).edit();
            edit.putBoolean("proxy_notification_initialized", true);
            edit.apply();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NotificationManager.class);
            // When not linked, the delegate is cleared only if it is com.google.android.gms;
            // another delegate is left as it is.
            if (linked) {
              notificationManager.setNotificationDelegate("com.google.android.gms");
            } else {
              String notificationDelegate = notificationManager.getNotificationDelegate();
              if ("com.google.android.gms".equals(notificationDelegate)) {
                notificationManager.setNotificationDelegate(null);
              }
            }
          }
        } finally {
          // Completes the task even when a step throws, so waiters are released. trySetResult does
          // nothing if the task is already complete.
          tcs.trySetResult(null);
        }
    }
  }
}
