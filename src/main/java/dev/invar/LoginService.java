package dev.invar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * A foreground service that holds the app up while the browser handles a
 * sign-in. It is started and stopped through {@link #listening(int)}, and
 * stops itself after {@link #MOST_MS} in any case.
 */
public final class LoginService extends Service {
	private static final String CHANNEL = "login";
	private static final int ID = 9;
	/** The longest the service holds the app up. */
	private static final long MOST_MS = 16 * 60 * 1000;

	/** Whether the app wants to be held up; guarded by the class monitor. */
	private static boolean running;
	/**
	 * The instance that got past onStartCommand, or null.
	 */
	private static LoginService started;

	/** The notification's words, set through {@link #words}. */
	private static volatile String channelName = "Login",
			title = "Login",
			body = "";

	private final Handler later = new Handler(Looper.getMainLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		later.removeCallbacksAndMessages(null);
		synchronized (LoginService.class) {
			// Destroying an older instance does not clear a newer one. running goes false so the
			// next listening(1) starts the service again.
			if (started == this)
				started = null;
			running = false;
		}
		Host.log("login: no longer held up");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationManager manager = getSystemService(NotificationManager.class);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, channelName, NotificationManager.IMPORTANCE_LOW));
		PendingIntent open = PendingIntent.getActivity(this, 0,
						new Intent(this, MainActivity.class),
						PendingIntent.FLAG_IMMUTABLE);
		Notification notice =
				new Notification.Builder(this, CHANNEL)
						.setSmallIcon(R.drawable.ic_notification)
						.setColor(getColor(R.color.invar_notice))
						.setContentTitle(title)
						.setContentText(body)
						.setContentIntent(open)
						.setOngoing(true)
						.setCategory(Notification.CATEGORY_SERVICE)
						.build();
		// startForeground comes before the running check because a service started with
		// startForegroundService must go foreground promptly, even when it is about to stop. From
		// API 34 a foreground service type is required.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
			startForeground(ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
		else
			startForeground(ID, notice);
		// Each start command drops the earlier timeout, so the 16-minute window restarts from the
		// latest start.
		later.removeCallbacksAndMessages(null);
		synchronized (LoginService.class) {
			if (!running) {
				/* Listening ended before the service came up. */
				stopSelf();
				return START_NOT_STICKY;
			}
			started = this;
		}
		Host.log("login: holding the app up while the browser signs in");
		// The timeout clears running first, so listening() reports false once it fires.
		later.postDelayed(() -> {
			synchronized (LoginService.class) {
				running = false;
			}
			stopSelf();
		}, MOST_MS);
		return START_NOT_STICKY;
	}

	public static synchronized boolean listening() {
		return running;
	}

	/**
	 * Starts the service when {@code wanted} is positive, and stops it when
	 * {@code wanted} is 0.
	 */
	public static synchronized void listening(int wanted) {
		Context context = Host.activity != null ? Host.activity.getApplicationContext() : null;
		if (context == null)
			return;
		// running turns true only when the start call does not throw. A negative wanted does
		// nothing.
		if (wanted > 0 && !running) {
			try {
				context.startForegroundService(new Intent(context, LoginService.class));
				running = true;
			} catch (RuntimeException e) {
				Host.log("login: no foreground service while listening: " + e);
			}
		} else if (wanted == 0 && running) {
			running = false;
			// started is null until onStartCommand runs. A service that comes up after this sees
			// running false and stops itself.
			LoginService service = started;
			if (service != null)
				service.later.post(() -> {
					/* Listening may have started again in the meantime. */
					synchronized (LoginService.class) {
						if (running)
							return;
					}
					service.stopSelf();
				});
		}
	}

	/** Sets the notification's words; an empty channel name or title keeps
	 *  the one before. */
	public static void words(String channel, String heading, String terse) {
		// New words show only at the next start command. body may be set to empty.
		if (!channel.isEmpty())
			channelName = channel;
		if (!heading.isEmpty())
			title = heading;
		body = terse;
	}
}
