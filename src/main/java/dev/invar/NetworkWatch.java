package dev.invar;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/// Watches the default network: posts system.network when the default network changes after the
/// first one, system.cellular when the transport flips, and tells Updates about metered flips.
final class NetworkWatch extends ConnectivityManager.NetworkCallback {
	private final ConnectivityManager cm;
	private Network current;
	private boolean seen; /// first onAvailable snapshots without firing
	private Boolean cellular; /// whether the current default network is cellular

	private static NetworkWatch shared;
	private static int holders;

	/// Refcounted: the first hold starts it; only the last release stops it.
	public static void hold(Context ctx) {
		// The hold is counted even when start returns null, so every hold needs its own release.
		if (holders++ == 0) shared = start(ctx.getApplicationContext());
	}

	public static void release() {
		// A release without a hold is ignored, which keeps the count from going below zero.
		if (holders == 0) return;
		if (--holders > 0) return;
		if (shared != null) shared.stop();
		shared = null;
	}

	private NetworkWatch(ConnectivityManager cm) { this.cm = cm; }

	/// Null without the permission or when registering fails.
	private static NetworkWatch start(Context ctx) {
		if (ctx.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
				!= PackageManager.PERMISSION_GRANTED) return null;
		ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
		if (cm == null) return null;
		NetworkWatch w = new NetworkWatch(cm);
		try {
			cm.registerDefaultNetworkCallback(w);
		} catch (RuntimeException e) {
			return null;
		}
		return w;
	}

	private void stop() {
		try {
			cm.unregisterNetworkCallback(this);
		} catch (RuntimeException ignored) { /// already unregistered
		}
	}

	@Override public void onAvailable(Network network) {
		boolean changed;
		synchronized (this) {
			// The first default network only records itself. Later ones post only when they differ
			// from current.
			changed = seen && !network.equals(current);
			current = network;
			seen = true;
		}
		if (changed) Native.post("system", "{\"network\":true}");
	}

	@Override public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
		boolean transportChanged;
		boolean nowCellular = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
		synchronized (this) {
			// Updates for any network but the current default are ignored. With no current (none
			// seen yet, or after onLost), any network is taken.
			if (current != null && !network.equals(current)) return;
			// cellular starts null, so the first report always posts the transport.
			transportChanged = cellular == null || cellular != nowCellular;
			cellular = nowCellular;
		}
		if (transportChanged) Native.post("system", nowCellular ? "{\"cellular\":true}" : "{\"cellular\":false}");
		// Metered state is passed on with every capabilities update, changed or not.
		Updates.onMeteredChanged(!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
	}

	@Override public void onLost(Network network) {
		// With current cleared, the next onAvailable always posts system.network, even for the
		// same network.
		synchronized (this) { if (network.equals(current)) current = null; }
	}
}
