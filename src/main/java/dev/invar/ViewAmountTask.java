/*
 * Carries an index and an amount to one of two calls. The constructor fixes the kind, and its
 * argument order tells them apart: index before amount controls a view, while amount before index
 * grabs a video at that amount. The cast to Video for kind 1 holds because only the constructor
 * that takes a Video sets kind 1.
 */
package dev.invar;

/** Runs a view task that carries an index and an amount, picked by kind. */
public final class ViewAmountTask implements Runnable {
	public final int kind;
	public final NativeViews.NView target;
	public final int index;
	public final double amount;

	public ViewAmountTask(NativeViews.NView target, int index, double amount) {
		this.kind = 0;
		this.target = target;
		this.index = index;
		this.amount = amount;
	}

	public ViewAmountTask(NativeViews.Video target, double amount, int index) {
		this.kind = 1;
		this.target = target;
		this.amount = amount;
		this.index = index;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0 -> NativeViews.controlView(target, index, amount);
			default -> ((NativeViews.Video) target).grabAt(amount, index);
		}
	}
}
