package dev.invar;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.Surface;
import android.view.autofill.AutofillManager;

/**
 * A single Runnable that runs one of several bodies chosen by kind, carrying up to three arguments
 * in first, second and third. Keeps uses kind 0 with a resolver, a document Uri and a keep.
 */
public final class ClipSetTask implements Runnable {
	public final Object first, second, third;
	public final int kind;

	public ClipSetTask(Object first, Object second, Object third, int kind) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
	}

	/**
	 * Arguments are cast only here, so a wrong combination fails with a ClassCastException when
	 * run, not when built. A kind not listed does nothing.
	 */
	@Override public final void run() {
		switch (kind) {
			case 0: Keeps.copyToChosen((ContentResolver) first, (Uri) second, (Keeps.Keep) third); break;
			case 1: Autofills.askLater((MBView) first, (String) second, (AutofillManager) third); break;
			case 2: Device.setPlainClip((Context) first, (String) second, (String) third); break;
			case 4: NativeViews.lostRelease((NativeViews.NView) first, (Surface) second, (SurfaceTexture) third); break;
		}
	}
}
