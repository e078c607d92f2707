package dev.invar;

/** Runs a task on a video, picked by kind. */
public final class VideoTask implements Runnable {
	public final int kind;
	public final NativeViews.Video video;

	public VideoTask(NativeViews.Video video, int kind) {
		this.kind = kind;
		this.video = video;
	}

	@Override
	public void run() {
		int kind = this.kind;
		NativeViews.Video video = this.video;
		switch (kind) {
			case 0:
				NativeViews.Video.onPrepared(video);
				break;
			// Any nonzero kind means the video completed.
			default:
				NativeViews.Video.onCompleted(video);
				break;
		}
	}
}
