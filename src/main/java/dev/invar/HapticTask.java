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
			// Select all and copy from ViewHandlers' menu when no field is tied to it.
			case 4 -> ViewHandlers.selectAllNoField(value);
			case 5 -> ViewHandlers.copyNoField(value);
			case 9 -> Host.attachViewNow(value);
			case 10 -> Host.exitNow(value);
			// Any other kind, negatives included, reports the app state (Host.tellAppState).
			default -> Host.tellAppStateNow(value);
		}
	}
}
