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
        int kind = this.kind;
        NativeViews.NView view = this.view;
        switch (kind) {
            case 0:
                NativeViews.removeView(view);
                break;
            case 1:
                NativeViews.NView.settle(view);
                break;
            // Any kind other than 0 or 1 refreshes the view.
            default:
                NativeViews.NView.refresh(view);
                break;
        }
    }
}
