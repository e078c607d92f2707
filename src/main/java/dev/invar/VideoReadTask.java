package dev.invar;

/** Runs a video task that carries a read, picked by kind. */
public final class VideoReadTask implements Runnable {
	public final int kind;
	public final NativeViews.Video video;
	public final NativeViews.Read read;

	public VideoReadTask(NativeViews.Video video, NativeViews.Read read, int kind) {
		this.kind = kind;
		this.video = video;
		this.read = read;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0:
				video.queueAsked(read);
				break;
			case 1:
				video.markLetGo(read);
				break;
			// Any kind other than 0 or 1 keeps the read's blocks as they come.
			default:
				video.keepAsked(read);
				break;
		}
	}
}
