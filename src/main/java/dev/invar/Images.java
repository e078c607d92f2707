package dev.invar;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Images the engine asked for, loaded off the GL thread and uploaded into textures on it. Each
 * request stays live while the engine holds its image, so a fresh context can load it again.
 */
final class Images {

    private Images() {}

    /**
     * One image request: what it shows, where it is read from, the longest side asked for and the
     * task that loads it and hands the result to upload.
     */
    public static final class Req {
        final String key;
        final Object from;
        final int maxSize;
        final Runnable load;

        /**
         * from may be null when load makes the image itself.
         */
        public Req(String key, Object from, int maxSize, Runnable load) {
            this.key = key;
            this.from = from;
            this.maxSize = maxSize;
            this.load = load;
        }
    }

    /**
     * The live requests by request id.
     */
    static final ConcurrentHashMap<Integer, Req> live = new ConcurrentHashMap<>();

    /**
     * Runs an upload on the GL thread, within the view's per-frame upload budget.
     */
    public static void toRender(Runnable task) {
        MBView.enqueueImageUpload(task);
    }

    /**
     * On the GL thread: puts the bitmap into a new texture and hands it to the engine, then tells
     * the engine the outcome with the image's own size. A null bitmap is told as failed. The
     * bitmap is recycled here.
     */
    public static void upload(int requestId, Bitmap bitmap, int width, int height) {
        Req req = live.get(requestId);
        if (bitmap == null) {
            Host.log("image " + requestId + (req != null ? " (" + req.key + ")" : "") + ": nothing to show");
            Native.imageTold(requestId, req == null, -1, width, height, 0);
            return;
        }
        int[] tex = {0};
        int bytes = bitmap.getByteCount();
        try {
            // A request the engine let go of meanwhile takes no texture.
            if (req == null) {
                Native.imageTold(requestId, true, 0, width, height, 0);
                return;
            }
            GLES20.glGenTextures(1, tex, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        } finally {
            bitmap.recycle();
        }
        // The engine owns the texture once it takes it; one it refuses is deleted here, and the
        // request is over.
        boolean taken = Native.imageDone(requestId, tex[0]);
        if (!taken) {
            GLES20.glDeleteTextures(1, tex, 0);
            live.remove(requestId);
        }
        Native.imageTold(requestId, !taken, taken ? 1 : 0, width, height, taken ? bytes : 0);
    }

    /**
     * After a fresh context, when the engine holds no image any more: loads every live request
     * again.
     */
    public static void reload() {
        Host.log("images: " + live.size() + " loaded again");
        for (Req req : live.values()) req.load.run();
    }
}
