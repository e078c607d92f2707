package dev.invar;

import android.graphics.Bitmap;

/** Hands a picture or a bitmap to a video, picked by kind. */
public final class VideoFrameTask implements Runnable {
	public final int kind;
	public final NativeViews.Video video;
	public final int grabId;
	public final Object payload;
	public final int width;
	public final int height;

	public VideoFrameTask(NativeViews.Video video, int grabId, Object payload, int width, int height, int kind) {
		this.kind = kind;
		this.video = video;
		this.grabId = grabId;
		this.payload = payload;
		this.width = width;
		this.height = height;
	}

	@Override
	public void run() {
		switch (kind) {
			// Kind 0 expects a Picture payload; any other kind expects a Bitmap.
			case 0 -> video.readShown(grabId, (NativeViews.Picture) payload, width, height);
			default -> video.encodeShown(grabId, (Bitmap) payload, width, height);
		}
	}
}
