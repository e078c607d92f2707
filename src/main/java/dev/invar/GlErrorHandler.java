package dev.invar;

import java.util.function.Consumer;

/**
 * Hands a {@link RuntimeException} to the view's handler.
 */
public final class GlErrorHandler implements Consumer {
    @Override
    public final void accept(Object o) {
        // Any other argument type throws ClassCastException here, before the handler runs.
        MBView.logGlTaskError((RuntimeException) o);
    }
}
