package dev.invar;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.concurrent.atomic.AtomicBoolean;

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
			case 0 -> {
				Activity activity = (Activity) payload;
				Mic.askPermission(value, activity);
			}
			case 1 -> {
				Device.Read read = (Device.Read) payload;
				Device.deliverRead(read, value);
			}
			case 2 -> {
				Images.Req req = (Images.Req) payload;
				Images.handleRequest(value, req);
			}
			case 3 -> {
				Keeps.Keep keep = (Keeps.Keep) payload;
				Keeps.handleKeep(value, keep);
			}
			case 4 -> {
				Pdfs.Doc doc = (Pdfs.Doc) payload;
				Pdfs.handleDoc(doc, value);
			}
			case 5 -> {
				AtomicBoolean flag = (AtomicBoolean) payload;
				StreamLayer.handleFlag(flag, value);
			}
			case 6 -> {
				Bitmap bitmap = (Bitmap) payload;
				StreamLayer.handleBitmap(value, bitmap);
			}
			// Any kind outside 0 to 6 treats the payload as an MBView.
			default -> {
				MBView view = (MBView) payload;
				MBView.handleValue(view, value);
			}
		}
	}
}
