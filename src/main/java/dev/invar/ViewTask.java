package dev.invar;

/**
 * Runs a task on a view, picked by kind.
 */
public final class ViewTask implements Runnable {
    public final int kind;
    public final NativeViews.NView view;

    public ViewTask(int kind, NativeViews.NView view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public void run() {
        // Nothing constructs this task, and it runs nothing.
    }
}
