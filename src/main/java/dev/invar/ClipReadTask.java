package dev.invar;

import android.app.Activity;

/** Runs one of several tasks that carry an int and an object, picked by kind. */
public final class ClipReadTask implements Runnable {
	public final int kind;
	public final int value;
	public final Object payload;

	public ClipReadTask(int value, Object payload, int kind) {
		this.kind = kind;
		this.value = value;
		this.payload = payload;
	}

	/**
	 * This differs from the other constructor only in argument order, and both set the same
	 * fields.
	 */
	public ClipReadTask(Object payload, int value, int kind) {
		this.kind = kind;
		this.payload = payload;
		this.value = value;
	}

	@Override
	public void run() {
		// The payload must match the kind's cast, or run() throws ClassCastException.
		switch (kind) {
			case 0 -> Mic.askPermission(value, (Activity) payload);
			case 1 -> Device.loadClipRead((Device.Read) payload, value);
			// Keeps.finish for a keep the user places: the document picker.
			case 3 -> Keeps.askWhere(value, (Keeps.Keep) payload);
		}
	}
}
