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
				NativeViews.Video.beginRead(video, read);
				break;
			case 1:
				NativeViews.Video.finishRead(video, read);
				break;
			// Any kind other than 0 or 1 fails the read.
			default:
				NativeViews.Video.failRead(video, read);
				break;
		}
	}
}
