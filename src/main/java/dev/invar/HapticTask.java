package dev.invar;

/** Runs one of several tasks that carry an int, picked by kind. */
public final class HapticTask implements Runnable {
	public final int kind;
	public final int value;

	/**
	 * The arguments are value then kind, the reverse of the field order.
	 */
	public HapticTask(int value, int kind) { this.kind = kind; this.value = value; }

	@Override
	public void run() {
		switch (kind) {
			case 0 -> Mic.capture(value);
			case 1 -> Device.runDeferred(value);
			case 2 -> Images.requestDone(value);
			case 3 -> Images.requestDropped(value);
			case 4 -> ViewHandlers.handleOnApp(value);
			case 5 -> ViewHandlers.handleOnUi(value);
			case 6 -> StreamLayer.streamReady(value);
			case 7 -> Streams.H264.decoderReady(value);
			case 8 -> WebAuth.finish(value);
			case 9 -> Host.applyOnMain(value);
			case 10 -> Host.applyOnFrame(value);
			// Any kind outside 0 to 10, negatives included, goes to Host.applyOnApp.
			default -> Host.applyOnApp(value);
		}
	}
}
