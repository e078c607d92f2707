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
		switch (kind) {
			case 0:
				video.readFramesTask();
				break;
			// Any nonzero kind samples the player's position.
			default:
				video.refreshPosition();
				break;
		}
	}
}
