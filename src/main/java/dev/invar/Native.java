/*
 * Declares the Java side of the invar_android native library and loads that library when the class
 * is first used. Most members are native methods that hand frames, touches, keys, atlas pages,
 * images, microphone and tilt data and app state straight to native code; Mic, for one, reports
 * each take's state and PCM chunks through micState and micPcm. Two Java helpers sit on top: post
 * encodes a string to UTF-8 for postBytes, and tell queues an outside() call to the view's app
 * side through a task whose body is deliverOutside, then asks for a frame.
 */
package dev.invar;

import java.nio.charset.StandardCharsets;

/**
 * JNI entry points of the invar_android library.
 */
public final class Native {
    /**
     * Kind numbers whose names match outside(); each of the seventeen values is distinct, so none
     * can be taken for another.
     */
    static final int OUTSIDE_AUTOFILL = 16;
    static final int OUTSIDE_CLIP = 9;
    static final int OUTSIDE_GALLERY = 4;
    static final int OUTSIDE_GRAB = 6;
    static final int OUTSIDE_IMAGE = 1;
    static final int OUTSIDE_KEY_UP = 19;
    static final int OUTSIDE_MARKS = 5;
    static final int OUTSIDE_MIC = 20;
    static final int OUTSIDE_NATIVE = 10;
    static final int OUTSIDE_PICK = 3;
    static final int OUTSIDE_POSTED = 11;
    static final int OUTSIDE_SPACE = 18;
    static final int OUTSIDE_STOOD = 13;
    static final int OUTSIDE_STREAMED = 12;
    static final int OUTSIDE_TILT = 21;
    static final int OUTSIDE_UPDATE = 7;
    static final int OUTSIDE_VIEW = 2;

    /**
     * Only static members exist, so no instance is ever made.
     */
    private Native() {
    }

    static {
        // If the library cannot be loaded, class initialisation fails with an
        // UnsatisfiedLinkError, and any later use of Native throws NoClassDefFoundError, so no
        // native method can be reached without the library.
        System.loadLibrary("invar_android");
    }

    public static native boolean frame(float w, float h, float density,
                                       double now, double late);

    public static native void touch(int phase, int pointer, float x, float y, double tick);

    public static native void posted();

    public static native void redraw();

    public static native boolean surfaceCreated();

    public static native void surfaceGone();

    public static native void appState(int state);

    public static native int atlasSide(boolean colour);

    public static native int atlasPagesHave(boolean colour);

    public static native boolean atlasPages(boolean colour, int pages);

    public static native void atlasReset();

    public static native int atlasTexture();

    public static native int colourAtlasTexture();

    public static native void back(int kind, float x, float y, int id);

    public static native void text(int edit_id, String text, int sel_a, int sel_b);

    public static native void imageGone(int req);

    public static native void imageTold(int req, boolean dropped, int outcome, int px_w, int px_h, int bytes);

    public static native void imagesUntold();

    public static native void pointer(int action, float x, float y, double now_s);

    public static native void key(int code, int mods);

    public static native void trim();

    /**
     * Captured 16-bit PCM: count samples at rate Hz, for the take for_generation.
     */
    public static native void micPcm(short[] samples, int count, int rate, int for_generation);

    /**
     * Microphone take state: 2 active, 3 denied, 4 unavailable, 5 error.
     */
    public static native void micState(int state, int for_generation);

    public static native void overOther(boolean open);

    public static native void outside(int kind, int id, int detail);

    public static native void ownClock();

    public static native void webAuthBack(String returnUrl, String error);

    public static native void a11yEnabled(boolean on);

    public static native boolean adaptiveSettling();

    public static native long latencyFrame();

    public static native int latencyTimes(long frame, long[] out);

    public static native int awaiting();

    public static native void dropPending();

    public static native void draw();

    public static native void glSync();

    public static native boolean publish();

    public static native boolean imageDone(int id, int texture);

    public static native boolean snapshot(String file);

    public static native void tiltSample(double x, double y, double z, int gen);

    public static native void tiltState(int state, int gen);

    public static native void setShaderCacheDir(String dir);

    public static native void resize(int physical_w, int physical_h);

    public static native void start();

    public static native void thermal(boolean level);

    public static native void twoThreads();

    public static native boolean take(boolean withGlyphs);

    public static native void postBytes(String tail, byte[] args);

    /**
     * Sends args as UTF-8; does nothing when either argument is null.
     */
    public static void post(String tail, String args) {
        // A null args gives null bytes, which the next line treats as nothing to send; a character
        // outside ASCII takes more than one byte, so "é" becomes a 2-byte array.
        byte[] bytes = args == null ? null : args.getBytes(StandardCharsets.UTF_8);
        // postBytes runs only when both the tail and the encoded bytes are present; a null in
        // either is dropped without error.
        if (tail != null && bytes != null) postBytes(tail, bytes);
    }

    /**
     * Hands outside(kind, id, detail) to the app side of the view, if there is one, then asks
     * for a frame.
     */
    public static void tell(int kind, int id, int detail) {
        // Host.view is read once into a local, so a change to it between the null check and the
        // call cannot make toApp run on null.
        MBView view = Host.view;
        if (view != null) {
            view.toApp(new RenderTask(kind, id, detail, 3));
        }
        // The frame is asked for even when there is no view and nothing was queued.
        Host.requestFrame();
    }

    /**
     * Body of the task that tell() hands to the view.
     */
    public static void deliverOutside(int kind, int id, int detail) {
        outside(kind, id, detail);
    }
}
