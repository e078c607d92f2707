/*
 * Connects the face, glyph-queue and touch interfaces to MBText and Native: it reports whether a
 * slot has given fonts, releases Drawn results, and forwards touch events.
 */
package dev.invar;

public final class TextHooks
        implements TextFaces.Given, GlyphsAhead.Releaser, TouchMoves.Sink {

    @Override
    public boolean given(int slot) {
        return MBText.given(slot);
    }

    @Override
    public void release(Object item) {
        ((MBText.Drawn) item).release();
    }

    @Override
    public void touch(int phase, int pointerId, float x, float y, double ms) {
        Native.touch(phase, pointerId, x, y, ms);
    }
}
