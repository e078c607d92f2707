/*
 * Carries an int and a view to one of three NativeViews open calls. Kinds 0, 1 and 2 pick openFor,
 * openLater and openMake, and any other kind does nothing. The two-argument constructor always
 * sets kind 0, so it leads to openFor(value, view), with the int passed first.
 */
package dev.invar;

/**
 * Runs a view task that carries an int, picked by kind.
 */
public final class ViewIndexTask implements Runnable {
    public final int kind;
    public final int value;
    public final NativeViews.NView view;

    public ViewIndexTask(NativeViews.NView view, int value, int kind) {
        this.kind = kind;
        this.view = view;
        this.value = value;
    }

    public ViewIndexTask(int value, NativeViews.NView view) {
        this.kind = 0;
        this.value = value;
        this.view = view;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                NativeViews.openFor(value, view);
                break;
            case 1:
                NativeViews.openLater(view, value);
                break;
            case 2:
                NativeViews.openMake(view, value);
                break;
        }
    }
}
