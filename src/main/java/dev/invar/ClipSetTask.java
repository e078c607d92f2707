package dev.invar;

import android.app.job.JobParameters;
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
	 * run, not when built. Any kind outside 0 to 10 takes the default case.
	 */
	@Override public final void run() {
		switch (kind) {
			case 0: Keeps.$r8$lambda$gzGsZ3SxukNeHMXy65imDhEiY9I((ContentResolver) first, (Uri) second, (Keeps.Keep) third); break;
			case 1: Autofills.$r8$lambda$ClYGFoRxytLvybiVxrikMTxGdVQ((MBView) first, (String) second, (AutofillManager) third); break;
			case 2: Device.$r8$lambda$nAYdvDQx0l_Ipr9xNG9EQ81YgqE((Context) first, (String) second, (String) third); break;
			case 3: Latency.$r8$lambda$qjUZ7VFpPt76pFThPIVr7kMi8Ek((Runnable) first, second, (boolean[]) third); break;
			case 4: NativeViews.$r8$lambda$ObMnlMIiFCv5gq14FBCXvfiHn_M((NativeViews.NView) first, (Surface) second, (SurfaceTexture) third); break;
			case 5: Streams.H264.$r8$lambda$vDW4gYlXdP7dxzzgyk43MyTPPfU((Streams.H264) first, (String[]) second, (byte[]) third); break;
			case 6: Streams.H264.$r8$lambda$_jTnPxM90KA4QG5AoTIzBVB0O7I((Streams.H264) first, (SurfaceTexture) second, (Surface) third); break;
			case 7: Updates.$r8$lambda$w_abxFh7lzFb4vcGC82m0_sh6Hc((Context) first, (String) second, (byte[]) third); break;
			case 8: UpdatesQueue.$r8$lambda$itJYDlw0Sh2rt3PWQ4cBASLLnAg((UpdatesQueue) first, second, (UpdatesQueue.Download) third); break;
			case 9: MBView.$r8$lambda$4EqktdLYskohrS1gso_fAaRCGgU(first, (boolean[]) second, (MBView) third); break;
			case 10: MBView.$r8$lambda$zbp7lx_1fEbRo0lOnDCxkPVbZOk((MBView) first, (TextTask) second, (String) third); break;
			default: Updates.Job.$r8$lambda$bTi2eWWevKLUPAj4w5sUD3tmKc0((Updates.Job) first, (JobParameters) second, (Context) third); break;
		}
	}
}
