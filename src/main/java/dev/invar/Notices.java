package dev.invar;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class Notices {
	/**
	 * One channel id for all notices; channelName only names it.
	 */
	private static final String CHANNEL = "messages";
	private static volatile Context appCtx;
	/**
	 * Extra key that carries a notice's opens value into MainActivity; from reads it and removes
	 * it.
	 */
	public static final String OPENS = "dev.invar.NOTICE_OPENS";
	private static final int ID = 1; // one visible notice per owner

	/// Request code of the POST_NOTIFICATIONS prompt.
	static final int ASK = 7101;

	/**
	 * Keeps the block-state receiver to one registration, however often init runs.
	 */
	private static final AtomicBoolean blockReceiverRegistered = new AtomicBoolean();

	/// The queue does the system work through these operations; ctx is always a Context.
	private static final NoticesQueue QUEUE = new NoticesQueue(new NoticesQueue.Ops() {
		@Override public void cancel(Object ctx, String owner) {
			NotificationManager nm = manager((Context) ctx);
			if (nm == null) return;
			try {
				for (StatusBarNotification sbn : nm.getActiveNotifications()) {
					if (owner.equals(sbn.getTag())) Host.log("NOTICE CANCEL " + owner);
				}
			} catch (RuntimeException ignored) { /// the listing is only for the log
			}
			// Cancels by owner tag and the fixed ID whether or not the listing found it.
			nm.cancel(owner, ID);
		}

		/// 1 when a notice whose title or text contains match is showing (and, with open, was
		/// opened and removed), 0 when none is, -2 without a NotificationManager.
		@Override public int drive(Object ctx, boolean open, String match) {
			NotificationManager nm = manager((Context) ctx);
			if (nm == null) return -2;
			// Only the first notice that matches is checked or opened.
			for (StatusBarNotification sbn : nm.getActiveNotifications()) {
				Bundle extras = sbn.getNotification().extras;
				CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
				CharSequence text = extras.getCharSequence(Notification.EXTRA_TEXT);
				if (title != null && title.toString().contains(match)
						|| text != null && text.toString().contains(match)) {
					if (!open) return 1;
					try {
						// A cancelled intent answers 0 and leaves the notice showing.
						sbn.getNotification().contentIntent.send();
					} catch (PendingIntent.CanceledException e) {
						return 0;
					}
					nm.cancel(sbn.getTag(), sbn.getId());
					return 1;
				}
			}
			return 0;
		}

		@Override public boolean ensureChannel(Object ctx, String name, boolean keepExisting) {
			NotificationManager nm = manager((Context) ctx);
			if (nm == null) return false;
			// With keepExisting, an existing channel keeps its name. Otherwise it is created, or
			// renamed if it already exists.
			if (keepExisting && nm.getNotificationChannel(CHANNEL) != null) return true;
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, name, NotificationManager.IMPORTANCE_HIGH));
			return true;
		}

		/// 0 unknown, 1 granted, 2 off, 3 off but asking can help.
		@Override public int readPermission(Object ctx) {
			NotificationManager nm = manager((Context) ctx);
			if (nm == null) return 0;
			if (nm.areNotificationsEnabled()) return 1;
			// From API 33, notifications can be off only because POST_NOTIFICATIONS is not
			// granted, so a prompt may turn them on. Earlier, only settings can.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return 3;
			return 2;
		}

		@Override public void requestFrame() {
			Host.main.post(Host::requestFrame);
		}

		@Override public void show(Object ctx, String owner, String title, String text, String opens) {
			showDirect((Context) ctx, owner, title, text, opens);
		}
	}, true, Notices::lowerPriority);

	/// Passes a permission answer on to the queue.
	public static void answered(boolean allowed, boolean blocked) {
		// An answer is never pending. The last argument tells the queue whether the prompt can be
		// shown again: not once blocked, nor on a device without the runtime prompt.
		QUEUE.onPermissionResult(appContext(), false, allowed,
				!blocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
	}

	private static Context appContext() {
		// Cached once set by init, show or resumed. Otherwise it is taken from the activity, and
		// stays null while there is none.
		Context local = appCtx;
		if (local != null) return local;
		Context activity = Host.activity;
		if (activity == null) return null;
		local = activity.getApplicationContext();
		appCtx = local;
		return local;
	}

	/// Fire-and-forget: queued, no answer.
	public static void cancel(final String owner) {
		if (owner == null) return;
		Context ctx = appContext();
		if (ctx == null) return;
		QUEUE.enqueueCancel(ctx, owner);
	}

	/// Waits at most 5s for the queue. Op 6 also opens a matching notice; op 14 answers 1 when
	/// none matches, the others when one does. Failures answer 0.
	public static int drive(int op, String owner) {
		Context ctx = appContext();
		if (ctx == null) return 0;
		// Only op 6 opens the notice; every other op only checks for it.
		int r = QUEUE.drive(ctx, op == 6, owner, 5_000);
		// Any negative result, such as -2 without a NotificationManager, answers 0.
		if (r < 0) { Host.log("NOTICE drive failed: " + r); return 0; }
		// Op 14 asks for absence: 1 when nothing matches.
		if (op == 14) return r == 0 ? 1 : 0;
		return r == 1 ? 1 : 0;
	}

	/// Queues a notice on the channel named channelName; a null title shows nothing.
	public static void show(final String channelName, final String owner, final String title,
			final String text, final String opens) {
		Context ctx = appContext();
		if (ctx == null || title == null) return;
		QUEUE.enqueueShow(ctx, channelName, owner, title, text, opens);
	}

	public static void showAsync(Context ctx, final String channelName, final String owner, final String title,
			final String text, final String opens, final Runnable done) {
		// done still runs when nothing is queued, so a caller waiting on it is released.
		if (ctx == null) { if (done != null) done.run(); return; }
		Context app = ctx.getApplicationContext();
		appCtx = app;
		QUEUE.enqueueExternalShow(app, channelName, owner, title, text, opens, done);
	}

	private static void showDirect(final Context ctx, final String owner, final String title,
			final String text, final String opens) {
		final NotificationManager nm = manager(ctx);
		if (nm == null) return;
		Intent it = new Intent(ctx, MainActivity.class)
				.putExtra(OPENS, opens)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The request code comes from the owner's hash, giving one PendingIntent per owner.
		// FLAG_UPDATE_CURRENT swaps in the latest opens value. Owners whose hashes collide share
		// one intent.
		PendingIntent pi = PendingIntent.getActivity(ctx, owner.hashCode(), it,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// Tag owner with the fixed ID means a new notice from the same owner replaces the one
		// showing.
		nm.notify(owner, ID, new Notification.Builder(ctx, CHANNEL)
				.setSmallIcon(R.drawable.ic_notification)
				.setColor(ctx.getColor(R.color.invar_notice))
				.setContentTitle(title)
				.setContentText(text)
				.setStyle(new Notification.BigTextStyle().bigText(text))
				.setContentIntent(pi)
				.setAutoCancel(true)
				.setCategory(Notification.CATEGORY_MESSAGE)
				.build());
		Host.log("NOTICE " + owner + "\t" + title + "\t" + text);
	}

	/// Lowers the calling thread to background priority.
	private static void lowerPriority() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
	}

	/// Op 0 reads the permission state, 1 shows the permission prompt, 2 takes the latest answer,
	/// 3 opens the app's notification settings. Ops 1 and 3 answer 1 when something was posted.
	public static int state(int op) {
		switch (op) {
		case 0: return QUEUE.permissionState();
		case 1: {
			MainActivity act = Host.activity;
			if (act == null) break;
			// Already granted also answers 0, since there is nothing to ask.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
					act.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
					== PackageManager.PERMISSION_GRANTED)
				break; // below tiramisu the install-time grant is all there is
			// Answering 1 means the prompt was posted, not answered. The answer comes back through
			// answered and is read with op 2.
			Host.main.post(() -> requestPermission(act));
			return 1;
		}
		case 2: return QUEUE.takeAnswer();
		case 3: {
			MainActivity act = Host.activity;
			if (act != null) {
				Intent it = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
						.putExtra(Settings.EXTRA_APP_PACKAGE, act.getPackageName());
				Host.main.post(() -> startIntent(act, it));
				return 1;
			}
			break;
		}
		}
		return 0;
	}

	/// 0 = opens value of the last tapped notice, 1 = push token, 2 = "fcm" when a token is set.
	public static String text(int key) {
		if (key == 1) return pushToken;
		if (key == 2) return pushToken.isEmpty() ? "" : "fcm";
		if (key != 0) return "";
		// One-shot: reading clears it.
		String v = opened;
		opened = "";
		return v;
	}

	/// Stores the push token and asks for a frame.
	public static void token(String hex) {
		pushToken = hex == null ? "" : hex;
		Host.main.post(Host::requestFrame);
	}

	private static volatile String pushToken = "";

	static volatile String opened = "";

	/// Handles a launch intent: http(s) links are posted as system.link, a notice tap keeps its
	/// opens value. Both are consumed so a later read cannot replay them.
	public static void from(Intent intent) {
		if (intent == null) return;
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
				&& ("https".equals(intent.getData().getScheme())
				|| "http".equals(intent.getData().getScheme()))) {
			Uri url = intent.getData();
			String target = url.toString();
			// Clearing the data consumes the link, so the same intent does not post it again.
			intent.setData(null);
			Host.log("LINK OPENED " + target);
			try {
				Native.post("system", new JSONObject().put("link", target).toString());
			} catch (JSONException ignored) { /// cannot happen for a String value
			}
			// A link intent is never also handled as a notice tap.
			return;
		}
		String owner = intent.getStringExtra(OPENS);
		if (owner == null) return;
		/// Consume, so it is not read again.
		intent.removeExtra(OPENS);
		opened = owner;
		// Newlines are flattened so the tap stays on one log line.
		Host.log("NOTICE TAP " + owner.replace('\n', ' '));
		Host.requestFrame();
	}

	/// Binds the queue and refreshes it whenever the app's notifications are blocked or unblocked.
	public static void init(Context ctx) {
		if (ctx == null) return;
		final Context app = ctx.getApplicationContext();
		appCtx = app;
		final NoticesQueue queue = QUEUE;
		queue.bindContext(app);
		if (blockReceiverRegistered.compareAndSet(false, true)) {
			BroadcastReceiver channelRefresh = new BroadcastReceiver() {
				@Override public void onReceive(Context c, Intent i) {
					queue.requestRefresh(app, false);
				}
			};
			IntentFilter filter = new IntentFilter(NotificationManager.ACTION_APP_BLOCK_STATE_CHANGED);
			/// Registered once per process, on the application context.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) app.registerReceiver(channelRefresh, filter, Context.RECEIVER_NOT_EXPORTED);
			else app.registerReceiver(channelRefresh, filter);
		}
		// Refreshes on every init, even when the receiver was already registered.
		queue.requestRefresh(app, false);
	}

	/// Shows the permission prompt from a live activity; with none left, the queue refreshes instead.
	static void requestPermission(MainActivity ctx) {
		// The activity captured when the prompt was posted may be gone by now, so the current one
		// is tried.
		if (ctx.isFinishing() || ctx.isDestroyed()) ctx = Host.activity;
		if (ctx != null && !ctx.isFinishing() && !ctx.isDestroyed()) {
			ctx.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, ASK);
		} else {
			QUEUE.requestRefresh(appContext(), false);
		}
	}

	static void startIntent(MainActivity a, Intent it) {
		try {
			a.startActivity(it);
		} catch (ActivityNotFoundException e) {
			// Fall back to the app's details page.
			a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.fromParts("package", a.getPackageName(), null)));
		}
	}

	private static NotificationManager manager(Context ctx) {
		return ctx.getSystemService(NotificationManager.class);
	}

	/// Refreshes the queue when the app comes back.
	public static void resumed(Context ctx) {
		if (ctx == null) return;
		Context app = ctx.getApplicationContext();
		appCtx = app;
		QUEUE.onResumeRefresh(app);
	}

	/// Shows a notice, waiting at most 2s for the queue.
	public static void show(Context ctx, final String channelName, final String owner, final String title,
			final String text, final String opens) {
		if (ctx == null || title == null) return;
		Context app = ctx.getApplicationContext();
		appCtx = app;
		// A timeout or a failed show is only logged; the caller gets no answer either way.
		if (!QUEUE.showExternalAwait(app, channelName, owner, title, text, opens, 2_000)) Host.log("NOTICE show failed or timed out " + title);
	}
}
