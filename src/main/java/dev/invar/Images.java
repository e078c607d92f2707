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
     * One image request: what it shows and the task that loads it and hands the result to upload.
     */
    public static final class Req {
        final String key;
        final Runnable load;

        /**
         * Where the image is read from (null when load makes it itself) and the longest side asked
         * for are not kept: the load task already holds both.
         */
        public Req(String key, Object from, int maxSize, Runnable load) {
            this.key = key;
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
        int tex;
        int bytes = bitmap.getByteCount();
        try {
            // A request the engine let go of meanwhile takes no texture.
            if (req == null) {
                Native.imageTold(requestId, true, 0, width, height, 0);
                return;
            }
            tex = Streams.plain(0, bitmap.getWidth(), bitmap.getHeight());
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        } finally {
            bitmap.recycle();
        }
        // The engine owns the texture once it takes it; one it refuses is deleted here, and the
        // request is over.
        boolean taken = Native.imageDone(requestId, tex);
        if (!taken) {
            GLES20.glDeleteTextures(1, new int[]{tex}, 0);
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
