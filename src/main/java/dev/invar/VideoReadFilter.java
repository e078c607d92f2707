package dev.invar;

import java.util.function.Predicate;

/** Tests a read with the video's own check. */
public final class VideoReadFilter implements Predicate {
	@Override
	public boolean test(Object obj) {
		// This is a raw Predicate. An object that is not a Read throws ClassCastException.
		return NativeViews.Video.isDone((NativeViews.Read) obj);
	}
}
