package dev.invar;

import android.graphics.Bitmap;

/** Hands a picture or a bitmap to a video, picked by kind. */
public final class VideoFrameTask implements Runnable {
	public final int kind;
	public final NativeViews.Video video;
	public final int index;
	public final Object payload;
	public final int left;
	public final int top;

	public VideoFrameTask(NativeViews.Video video, int index, Object payload, int left, int top, int kind) {
		this.kind = kind;
		this.video = video;
		this.index = index;
		this.payload = payload;
		this.left = left;
		this.top = top;
	}

	@Override
	public void run() {
		switch (kind) {
			// Kind 0 expects a Picture payload; any other kind expects a Bitmap. index is the grab,
			// and left and top are passed on unchanged as the width and height.
			case 0 -> {
				NativeViews.Picture picture = (NativeViews.Picture) payload;
				video.readShown(index, picture, left, top);
			}
			default -> {
				Bitmap bitmap = (Bitmap) payload;
				video.encodeShown(index, bitmap, left, top);
			}
		}
	}
}
