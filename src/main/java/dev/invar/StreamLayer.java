/*
 * Keeps one record per stream for a video layer and a pointer-sprite layer, each a SurfaceControl
 * placed under a host view's surface, and recomputes their position, scale, crop, z-order and
 * visibility whenever placement, pointer or buffer changes. Every change is gathered into a
 * Transaction under one static lock and applied after the lock is released; surfaces and controls
 * are released only after the transaction that detaches them has been applied. Video arrives
 * either through a layer with its own buffer, whose Surface is returned by surface(), or as
 * decoded Images set straight onto a bufferless layer made by imagesFrom and fed by show. Images
 * given while a frame is built wait in framed until frameEnded or place takes them, and images
 * given while a commit is awaited wait in deferred until taken runs. A single worker thread waits
 * on release fences, runs commit listeners and fires commit timeouts.
 */
package dev.invar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.HardwareBuffer;
import android.media.Image;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.SurfaceControl.Transaction;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

// Streams' video and pointer, each shown as a SurfaceControl layer under the
// app's view and kept in place with the view showing it.
final class StreamLayer {

    public StreamLayer() {}

    /**
     * Base z value: a stream's video sits at BASE + 2 * zOrder and its pointer one above, so each
     * stream owns two adjacent slots; zOrder 3 gives video -999994 and pointer -999993.
     */
    private static final int BASE = -1_000_000;
    /**
     * Waits on compositor release fences, runs committed listeners and fires the pending-commit
     * timeouts; its thread is a daemon, so it does not keep the process alive.
     */
    private static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "mbui-stream-layers");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Guards the two maps, zNext, pendings, parent, parentView and the fields of every Layer;
     * methods fill a Transaction while holding it and apply it afterwards.
     */
    private static final Object lock = new Object();
    /**
     * A layer can exist with no view, for example when pointer, imagesFrom or surface arrive
     * before open, and a view's entry may name a stream that has since moved to another view, so
     * lookups through viewStreams also check layer.viewId.
     */
    private static final HashMap<Integer, Layer> layers = new HashMap<>();
    private static final HashMap<Integer, Integer> viewStreams = new HashMap<>();
    /**
     * Grows on each open and raise and is never reset, so the most recently opened or raised
     * stream gets the highest z slot.
     */
    private static int zNext = 0;

    /**
     * The host view's surface control; while null, put keeps every layer hidden and new controls
     * are built without a parent.
     */
    private static SurfaceControl parent;
    private static MBView parentView;

    /**
     * Null until first asked; guarded by the class monitor of the synchronized methods, not by
     * lock.
     */
    private static Boolean hereKnown;
    private static Boolean hevcKnown;

    /**
     * Wraps a decoded Image so cleanup paths can close it without guarding: a RuntimeException
     * from close is swallowed.
     */
    public static final class Held {
        final Image image;
        public Held(Image image) { this.image = image; }
        public void close() { try { image.close(); } catch (RuntimeException e) {} }
    }

    /**
     * One per stream; fields change only under lock, except rendered, which is volatile and also
     * set from set() and rendered().
     */
    public static final class Layer {
        final int streamId;
        int viewId;          // the view showing it; 0 while none
        int zOrder;
        /**
         * Top-left of the image's crop rectangle inside its buffer; zero for a layer with its own
         * buffer.
         */
        int cropX, cropY;
        /**
         * Size of the visible content: the crop size for images, the buffer size for an own-buffer
         * layer; zero until an image is set, which keeps put hiding the video.
         */
        int bufferWidth, bufferHeight;
        // x, y, width, height, then the clip's left, top, right, bottom; in pixels
        float[] corners;
        boolean shown;
        volatile boolean rendered; // a frame has reached the layer
        /**
         * Either the Surface made here for an own-buffer layer, released here, or the one given to
         * imagesFrom, which is only stored.
         */
        Surface surface;
        boolean ownSurface = true;
        SurfaceControl video;
        Held framed;         // waits for the frame being built to end
        Held deferred;       // waits for the pending commit
        long pending;        // nonzero while a commit is awaited
        SurfaceControl pointer;
        Surface pointerSurface;
        int pointerBufferWidth, pointerBufferHeight;
        float pointerWidth, pointerHeight; // in logical pixels
        float hotspotX, hotspotY;          // in logical pixels
        double pointerX, pointerY;         // as fractions of the video's size
        boolean pointerShown;

        public Layer(int streamId) {
            this.streamId = streamId;
        }
    }

    /**
     * Source of commit mandates; it starts at 0 and is incremented before use, so a mandate is
     * never 0 and never equals a cleared pending.
     */
    private static long pendings;
    private static final long PENDING_MOST_MS = 200; // longest wait for a commit

    public static native void under(int view, boolean on);

    /**
     * The handle is the stream id in decimal, surrounding spaces allowed; anything else returns
     * false with nothing changed. The layer moves to this view and takes the newest z slot; an
     * earlier view's entry for the same stream stays in viewStreams but its placements are
     * ignored.
     */
    public static boolean open(int view, String handle) {
        int stream;
        try {
            stream = Integer.parseInt(handle.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        synchronized (lock) {
            Layer layer = layers.get(stream);
            if (layer == null) {
                layer = new Layer(stream);
                layers.put(stream, layer);
            }
            layer.viewId = view;
            layer.zOrder = ++zNext;
            viewStreams.put(view, stream);
        }
        // These calls run outside the lock.
        under(view, true);
        Streams.layered(stream, true);
        Host.log("view " + view + ": open stream " + stream + "'s layer");

        MBView v = Host.view;
        // Posted to the app thread only when a host view exists.
        if (v != null) v.toApp(() -> Native.outside(Native.OUTSIDE_VIEW, view, 1));

        return true;
    }

    /**
     * Does nothing if the view has no stream; the layer is hidden only if it is still bound to
     * this view, yet the view's entry is removed and the notices below go out in either case.
     */
    public static void close(int view) {
        Transaction tx = new Transaction();
        int stream;
        synchronized (lock) {
            Integer s = viewStreams.remove(view);
            if (s == null) return;
            stream = s;
            Layer layer = layers.get(s);
            if (layer != null && layer.viewId == view) {
                layer.viewId = 0;
                layer.shown = false;
                // With shown false, put sets the video and pointer invisible and leaves their
                // other properties as they were.
                put(layer, tx);
            }
        }
        tx.apply();
        under(view, false);
        Streams.layered(stream, false);
        Host.log("view " + view + ": closed");
    }

    public static boolean has(int view) {
        synchronized (lock) { return viewStreams.containsKey(view); }
    }

    // Puts the frames held while the last frame was built.
    public static void frameEnded() {
        Transaction tx = null;
        synchronized (lock) {
            for (Layer layer : layers.values()) {
                Held put = layer.framed;
                if (put == null) continue;
                layer.framed = null;
                // Only a bufferless image-fed layer can take the image; otherwise it is closed,
                // since nothing can show it.
                if (layer.video != null && !layer.ownSurface) {
                    if (tx == null) tx = new Transaction();
                    // set closes the image itself when it fails, so only a successful set is
                    // followed by put.
                    if (set(layer, put, tx)) put(layer, tx);
                } else {
                    put.close();
                }
            }
        }
        // Applied at once rather than with the view's frame.
        if (tx != null) tx.apply();
    }

    /**
     * True while the host view reports buildingFor of 0 or more; false with no host view.
     */
    public static boolean framing() {
        MBView v = Host.view;
        return v != null && v.buildingFor >= 0;
    }

    /**
     * Coordinates come in logical pixels and are scaled by the host view's density, or by 1
     * without one.
     */
    public static void place(int view, float left, float top, float width, float height,
                             float clipLeft, float clipTop, float clipRight, float clipBottom,
                             boolean shown) {
        MBView v = Host.view;
        float density = v != null ? v.density : 1f;
        Transaction tx = new Transaction();
        Layer refreshed = null;
        synchronized (lock) {
            Integer s = viewStreams.get(view);
            if (s == null) return;
            Layer layer = layers.get(s);
            // A stream reopened in another view takes placements from that view alone.
            if (layer == null || layer.viewId != view) return;
            float[] corners = {
                left * density, top * density, width * density, height * density,
                clipLeft * density, clipTop * density, clipRight * density, clipBottom * density,
            };
            // Skips the transaction when the shown flag matches and each of the eight pixel values
            // is within 0.01 of the last; the first placement always passes since corners starts
            // null. With density 2, a left of 10 is stored as 20.
            boolean equal = layer.shown == shown && layer.corners != null;
            for (int i = 0; i < corners.length && equal; i++) {
                equal = Math.abs(layer.corners[i] - corners[i]) < 0.01f;
            }
            if (equal) return;
            // A layer being hidden leaves a copy of its last picture behind.
            if (layer.shown && !shown && layer.rendered) refreshed = layer;
            layer.corners = corners;
            layer.shown = shown;
            // A frame held for this build goes into the same transaction as the new placement, so
            // picture and position change together.
            Held put = layer.framed;
            boolean pending = put != null && set(layer, put, tx);
            // Cleared even when set fails, since set has already closed it.
            layer.framed = null;
            put(layer, tx);
            // Marks a commit as awaited, so images given before it lands wait in deferred instead
            // of overtaking this transaction.
            if (pending) pend(layer, tx);
        }
        // Applied with the view's next frame so the layer moves in step with the view's own
        // drawing.
        commit(tx, true);
        // Outside the lock: grab takes the lock itself and starts an asynchronous copy.
        if (refreshed != null) grab(refreshed);
    }

    // The pointer sprite, encoded, its size and its hotspot in logical pixels.
    public static void pointer(int stream, byte[] sprite, float width, float height,
                               float left, float top) {
        MBView v = Host.view;
        float density = v != null ? v.density : 1f;
        // An empty sprite, or one BitmapFactory cannot decode, leaves image null, which removes
        // the pointer layer below.
        Bitmap image = sprite.length > 0
                ? BitmapFactory.decodeByteArray(sprite, 0, sprite.length) : null;
        Transaction tx = new Transaction();
        // Buffer size in physical pixels, at least 1 each way; width 12 at density 2.75 gives 33.
        int bufferWidth = Math.max(1, Math.round(width * density));
        int bufferHeight = Math.max(1, Math.round(height * density));
        synchronized (lock) {
            Layer layer = layers.get(stream);
            if (layer == null) {
                layer = new Layer(stream);
                layers.put(stream, layer);
            }
            layer.pointerWidth = width;
            layer.pointerHeight = height;
            layer.hotspotX = left;
            layer.hotspotY = top;
            Surface surface;
            if (image == null) {
                if (layer.pointer != null) {
                    tx.reparent(layer.pointer, null);
                    layer.pointerSurface.release();
                    layer.pointer.release();
                    layer.pointer = null;
                    layer.pointerSurface = null;
                }
                surface = null;
            } else {
                // A new control is built only when none exists or the size changed; otherwise the
                // same buffer is redrawn.
                if (layer.pointer == null || layer.pointerBufferWidth != bufferWidth
                        || layer.pointerBufferHeight != bufferHeight) {
                    if (layer.pointer != null) {
                        tx.reparent(layer.pointer, null);
                        layer.pointerSurface.release();
                        layer.pointer.release();
                    }
                    // Built hidden; put alone decides when the pointer shows.
                    SurfaceControl.Builder builder = new SurfaceControl.Builder()
                            .setName("mbui stream " + stream + " pointer")
                            .setBufferSize(bufferWidth, bufferHeight)
                            .setFormat(PixelFormat.RGBA_8888)
                            .setOpaque(false)
                            .setHidden(true);
                    if (parent != null) builder.setParent(parent);
                    layer.pointer = builder.build();
                    layer.pointerSurface = new Surface(layer.pointer);
                    layer.pointerBufferWidth = bufferWidth;
                    layer.pointerBufferHeight = bufferHeight;
                }
                surface = layer.pointerSurface;
            }
            if (surface != null) {
                try {
                    // Clears to transparent, then scales the sprite over the whole buffer with
                    // filtering; a drawing failure is logged and the layer is kept.
                    Canvas canvas = surface.lockHardwareCanvas();
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    canvas.drawBitmap(image, null,
                            new RectF(0, 0, bufferWidth, bufferHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
                    surface.unlockCanvasAndPost(canvas);
                } catch (RuntimeException e) {
                    Host.log("stream " + stream + ": its pointer not drawn: " + e);
                }
            }
            // Re-placed because size and hotspot feed the pointer's position and crop.
            put(layer, tx);
        }
        tx.apply();
    }

    /**
     * x and y are fractions of the video's placed size; an exact repeat of position and flag skips
     * the transaction, and the result is applied at once.
     */
    public static void pointerAt(int stream, double x, double y, boolean shown) {
        Transaction tx = new Transaction();
        synchronized (lock) {
            Layer layer = layers.get(stream);
            if (layer == null) return;
            if (layer.pointerX == x && layer.pointerY == y && layer.pointerShown == shown) return;
            layer.pointerX = x;
            layer.pointerY = y;
            layer.pointerShown = shown;
            put(layer, tx);
        }
        tx.apply();
    }

    // Brings the view's stream layer above the others.
    public static void raise(int view) {
        Transaction tx = new Transaction();
        synchronized (lock) {
            Integer s = viewStreams.get(view);
            Layer layer = s != null ? layers.get(s) : null;
            if (layer == null || layer.viewId != view) return;
            // Takes the newest z slot, so this video and its pointer go above every other stream.
            layer.zOrder = ++zNext;
            put(layer, tx);
        }
        commit(tx, true);
    }

    /**
     * True only from API 33 on and when Streams.h264Here agrees; the answer is kept for the
     * process.
     */
    public static synchronized boolean here() {
        if (hereKnown == null) {
            hereKnown = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Streams.h264Here();
        }
        return hereKnown;
    }

    // Whether a hardware decoder takes HEVC; the answer is kept for the process.
    public static synchronized boolean hevcHere() {
        if (hevcKnown == null) hevcKnown = hardwareDecodes(MediaFormat.MIMETYPE_VIDEO_HEVC);
        return hevcKnown;
    }

    // Whether a hardware decoder takes the given type. Only hardware decoders count. Any error
    // reading the codec list counts as none.
    static boolean hardwareDecodes(String mime) {
        boolean found = false;
        try {
            for (MediaCodecInfo codec : new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                    .getCodecInfos()) {
                if (codec.isEncoder() || !codec.isHardwareAccelerated()) continue;
                for (String type : codec.getSupportedTypes()) {
                    // Types are matched ignoring case.
                    if (type.equalsIgnoreCase(mime)) found = true;
                }
            }
        } catch (Exception e) {
            // No codec list: taken as none.
        }
        return found;
    }

    // The stream's frames come as images from the given surface and are put
    // onto a layer without a buffer of its own.
    public static void imagesFrom(int stream, Surface surface) {
        Transaction tx = new Transaction();
        Layer layer;
        SurfaceControl dropped;
        Surface released = null;
        synchronized (lock) {
            layer = layers.get(stream);
            if (layer == null) {
                layer = new Layer(stream);
                layers.put(stream, layer);
            }
            // An image-fed layer already exists: its control is kept and only the surface is
            // swapped.
            if (layer.video != null && !layer.ownSurface) {
                dropped = null; // already a layer taking images
            } else {
                // An own-buffer control and its Surface are replaced; the old control is detached
                // in this transaction and, like the old Surface, released only after it is
                // applied.
                dropped = layer.video;
                released = layer.ownSurface ? layer.surface : null;
                // No buffer size: buffers come from the images set onto it.
                SurfaceControl.Builder builder = new SurfaceControl.Builder()
                        .setName("mbui stream " + stream)
                        .setOpaque(true)
                        .setHidden(true);
                if (parent != null) builder.setParent(parent);
                layer.video = builder.build();
                layer.ownSurface = false;
                // Zero size keeps put hiding the video until set records the first image's crop.
                layer.bufferWidth = 0;
                layer.bufferHeight = 0;
                layer.rendered = false;
                put(layer, tx);
                if (dropped != null) tx.reparent(dropped, null);
            }
            // The given surface stays owned by the caller; drop does not release it because
            // ownSurface is false.
            layer.surface = surface;
        }
        tx.apply();
        if (released != null) released.release();
        if (dropped != null) dropped.release();
    }

    // One notice at a time: the flag stays set while one is queued.
    public static void streamed(int stream, AtomicBoolean queued) {
        // The first caller flips the flag and posts; later calls return until the app thread
        // clears it, and it is cleared before the notice, so a call during the notice queues a new
        // one. Without a host view nothing is posted and the flag is left as it was.
        if (Host.view == null || !queued.compareAndSet(false, true)) return;
        MBView.onApp(() -> {
            queued.set(false);
            Native.outside(Native.OUTSIDE_STREAMED, stream, 0);
        });
    }

    // A layer with a buffer of its own, at least 16 pixels each way; its surface.
    public static Surface surface(int stream, int width, int height) {
        // Sizes below 16 are raised to 16, so a request of 8 by 600 gives a 16 by 600 buffer.
        width = Math.max(width, 16);
        height = Math.max(height, 16);
        Transaction tx = new Transaction();
        SurfaceControl retired;
        Surface released = null;
        Surface made;
        synchronized (lock) {
            Layer layer = layers.get(stream);
            if (layer == null) {
                layer = new Layer(stream);
                layers.put(stream, layer);
            }
            // Same own-buffer size as before: the existing Surface is returned and nothing is
            // rebuilt.
            if (layer.video != null && layer.ownSurface
                    && layer.bufferWidth == width && layer.bufferHeight == height) {
                return layer.surface;
            }
            retired = layer.video;
            released = layer.ownSurface ? layer.surface : null;
            // Held images cannot go onto an own-buffer layer, so they are closed and any awaited
            // commit is forgotten.
            dropHeld(layer);
            SurfaceControl.Builder builder = new SurfaceControl.Builder()
                    .setName("mbui stream " + stream)
                    .setBufferSize(width, height)
                    .setOpaque(true)
                    .setHidden(true);
            if (parent != null) builder.setParent(parent);
            layer.video = builder.build();
            made = layer.surface = new Surface(layer.video);
            layer.ownSurface = true;
            layer.cropX = layer.cropY = 0;
            layer.bufferWidth = width;
            layer.bufferHeight = height;
            layer.rendered = false;
            put(layer, tx);
            if (retired != null) tx.reparent(retired, null);
        }
        // Applied before the old Surface and control are released, so the compositor has detached
        // them first.
        tx.apply();
        if (released != null) released.release();
        if (retired != null) retired.release();
        return made;
    }

    /**
     * Clearing pending makes any outstanding commit listener or timeout find a mismatch in taken
     * and do nothing.
     */
    private static void dropHeld(Layer layer) {
        if (layer.framed != null) layer.framed.close();
        if (layer.deferred != null) layer.deferred.close();
        layer.framed = null;
        layer.deferred = null;
        layer.pending = 0;
    }

    // Puts the held image onto the layer; false, and the image closed, if it has none.
    private static boolean set(Layer layer, Held put, Transaction tx) {
        HardwareBuffer buffer;
        Rect crop;
        int dataSpace;
        try {
            // Any failure reading the image closes it and reports false.
            buffer = put.image.getHardwareBuffer();
            crop = put.image.getCropRect();
            dataSpace = put.image.getDataSpace();
        } catch (RuntimeException e) {
            put.close();
            return false;
        }
        // No buffer or an empty crop is treated like a failed read.
        if (buffer == null || crop.width() <= 0 || crop.height() <= 0) {
            if (buffer != null) buffer.close();
            put.close();
            return false;
        }
        // The image is closed once the compositor's release fence has passed.
        tx.setBuffer(layer.video, buffer, null, fence -> {
            // Waiting on the fence blocks, so it runs on the worker; the fence and then the image
            // are closed even if the wait throws.
            worker.execute(() -> {
                try {
                    if (fence != null && fence.isValid()) fence.awaitForever();
                } finally {
                    if (fence != null) fence.close();
                    put.close();
                }
            });
        });
        tx.setDataSpace(layer.video, dataSpace);
        // The local buffer handle is closed once handed to the transaction; the image itself stays
        // open until the release callback.
        buffer.close();
        // The crop, not the buffer, sets the content size: a 1920 by 1088 buffer with crop (0, 0,
        // 1920, 1080) gives 1920 by 1080 at offset 0, 0.
        layer.bufferWidth = crop.width();
        layer.bufferHeight = crop.height();
        layer.cropX = crop.left;
        layer.cropY = crop.top;
        layer.rendered = true;
        return true;
    }

    // Puts a decoded image; one given while a frame is built waits for its end,
    // one given while a commit is awaited waits for that. The latest wins.
    public static void show(int stream, Image frame, boolean held) {
        Held put = new Held(frame);
        Transaction tx = new Transaction();
        synchronized (lock) {
            Layer layer = layers.get(stream);
            // Images are only for a bufferless image-fed layer; otherwise the image is closed at
            // once.
            if (layer == null || layer.video == null || layer.ownSurface) {
                put.close();
                return;
            }
            if (held) {
                // A newer held image replaces and closes the older one, so only the latest is
                // shown when the build ends.
                if (layer.framed != null) layer.framed.close();
                layer.framed = put;
                return;
            }
            if (layer.pending != 0) {
                if (layer.deferred != null) layer.deferred.close();
                layer.deferred = put;
                return;
            }
            // Neither held nor waiting: set at once and applied at once.
            if (!set(layer, put, tx)) return;
            put(layer, tx);
        }
        tx.apply();
    }

    // Takes the deferred frame once the commit lands, or after PENDING_MOST_MS at most.
    private static void pend(Layer layer, Transaction tx) {
        // Whichever of the committed listener and the timeout runs first with a matching mandate
        // takes the deferred frame; the other finds pending cleared and returns. A later pend
        // replaces the mandate, so callbacks from earlier ones are ignored.
        long mandate = ++pendings;
        layer.pending = mandate;
        int stream = layer.streamId;
        tx.addTransactionCommittedListener(worker, () -> taken(stream, mandate));
        worker.schedule(() -> taken(stream, mandate), PENDING_MOST_MS,
                TimeUnit.MILLISECONDS);
    }

    private static void taken(int stream, long mandate) {
        Transaction tx = new Transaction();
        synchronized (lock) {
            Layer layer = layers.get(stream);
            // The layer may have been dropped, or its wait cleared by dropHeld or a newer pend.
            if (layer == null || layer.pending != mandate) return;
            layer.pending = 0;
            Held put = layer.deferred;
            layer.deferred = null;
            if (put == null) return;
            // surface() may have turned the layer into an own-buffer one meanwhile, so the image
            // is checked against the layer again.
            if (layer.video == null || layer.ownSurface || !set(layer, put, tx)) {
                put.close();
                return;
            }
            put(layer, tx);
        }
        // Applied at once with no new pend, so later images go straight onto the layer.
        tx.apply();
    }

    /**
     * Marks that a frame has reached the layer, so hiding it in place makes a copy of the last
     * picture.
     */
    public static void rendered(int stream) {
        synchronized (lock) {
            Layer layer = layers.get(stream);
            if (layer != null) layer.rendered = true;
        }
    }

    // Copies the layer's picture and hands it to the stream.
    private static void grab(Layer layer) {
        Surface surface;
        int width;
        int height;
        // Read under the lock; the copy itself runs without it.
        synchronized (lock) {
            surface = layer.surface;
            width = layer.bufferWidth;
            height = layer.bufferHeight;
        }
        if (surface == null || !surface.isValid()) return;
        Bitmap bitmap;
        try {
            // A zero size makes createBitmap throw, which ends the grab quietly, as does running
            // out of memory.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (RuntimeException | OutOfMemoryError e) {
            return;
        }
        int stream = layer.streamId;
        try {
            // The result arrives on Host.main; on success the bitmap passes to Streams.grabbed on
            // the render side, and in every other case it is recycled here.
            PixelCopy.request(surface, bitmap, result -> {
                if (result != PixelCopy.SUCCESS) {
                    Host.log("stream " + stream + ": its layer's picture not copied (" + result + ")");
                    bitmap.recycle();
                    return;
                }
                if (Host.view != null) {
                    MBView.toRender(() -> Streams.grabbed(stream, bitmap));
                    return;
                }
                bitmap.recycle();
            }, Host.main);
        } catch (RuntimeException e) {
            Host.log("stream " + stream + ": its layer's picture not copied: " + e);
            bitmap.recycle();
        }
    }

    // Lays the video and its pointer over the view's place, clipped to the clip.
    private static void put(Layer layer, Transaction tx) {
        float[] slot = layer.corners;
        // Hidden unless there is a parent, a bound and shown view, a placement of positive size, a
        // video control and known content size.
        boolean shown = parent != null && layer.viewId != 0 && layer.shown
                && slot != null && layer.video != null
                && slot[2] > 0 && slot[3] > 0
                && layer.bufferWidth > 0 && layer.bufferHeight > 0;
        float right = 0, top = 0, left = 0, lower = 0;
        if (shown) {
            // The visible part is the placement intersected with the clip; an empty intersection
            // hides the layer.
            left = Math.max(slot[0], slot[4]);
            top = Math.max(slot[1], slot[5]);
            right = Math.min(slot[0] + slot[2], slot[6]);
            lower = Math.min(slot[1] + slot[3], slot[7]);
            shown = right > left && lower > top;
        }
        if (layer.video != null) {
            if (shown) {
                // Example: placement at 100, 50 sized 400 by 300, clip 0, 0, 300, 1000, content
                // 800 by 600 at crop 0, 0. Scale is 0.5 each way, the visible part runs from 100
                // to 300 across and 50 to 350 down, and the crop becomes 0, 0, 400, 600 in buffer
                // pixels, the left half of the picture.
                float scaleX = slot[2] / layer.bufferWidth;
                float scaleY = slot[3] / layer.bufferHeight;
                // The layer's origin is the buffer's corner, so the crop offset, scaled, is taken
                // off to put the cropped content at the placement's corner.
                tx.setPosition(layer.video,
                        slot[0] - layer.cropX * scaleX, slot[1] - layer.cropY * scaleY);
                tx.setScale(layer.video, scaleX, scaleY);
                tx.setCrop(layer.video, new Rect(
                        layer.cropX + (int) Math.floor((left - slot[0]) / scaleX),
                        layer.cropY + (int) Math.floor((top - slot[1]) / scaleY),
                        layer.cropX + (int) Math.ceil((right - slot[0]) / scaleX),
                        layer.cropY + (int) Math.ceil((lower - slot[1]) / scaleY)));
                // Negative: below the parent view's own surface.
                tx.setLayer(layer.video, BASE + layer.zOrder * 2);
            }
            tx.setVisibility(layer.video, shown);
        }
        if (layer.pointer != null) {
            boolean on = shown && layer.pointerShown;
            if (on) {
                MBView v = parentView;
                float density = v != null ? v.density : 1f;
                // The pointer's fraction is placed within the video's placement, then moved back
                // by the hotspot in physical pixels: placement x 100, width 400, fraction 0.5,
                // hotspot 4 and density 2 give 292.
                float x = (float) (slot[0] + layer.pointerX * slot[2]) - layer.hotspotX * density;
                float y = (float) (slot[1] + layer.pointerY * slot[3]) - layer.hotspotY * density;
                // The crop, in pointer-buffer pixels, keeps only what lies inside the video's
                // visible part; an empty crop hides the pointer.
                int cropLeft = (int) Math.floor(Math.max(0, left - x));
                int cropTop = (int) Math.floor(Math.max(0, top - y));
                int cropRight = (int) Math.ceil(Math.min(layer.pointerBufferWidth, right - x));
                int cropBottom = (int) Math.ceil(Math.min(layer.pointerBufferHeight, lower - y));
                on = cropRight > cropLeft && cropBottom > cropTop;
                if (on) {
                    tx.setPosition(layer.pointer, x, y);
                    tx.setCrop(layer.pointer, new Rect(cropLeft, cropTop, cropRight, cropBottom));
                    // Just above its video.
                    tx.setLayer(layer.pointer, BASE + layer.zOrder * 2 + 1);
                }
            }
            tx.setVisibility(layer.pointer, on);
        }
    }

    // Applies with the parent view's next frame where it can, else at once.
    private static void commit(Transaction tx, boolean withFrame) {
        MBView view = parentView;
        // Only from API 34 on and only when the parent view is still the host view; a failure
        // falls back to applying at once.
        if (withFrame && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && view != null && view == Host.view) {
            try {
                view.applyTransactionToFrame(tx);
                return;
            } catch (RuntimeException e) {
                // Applied at once below.
            }
        }
        tx.apply();
    }

    /**
     * Any entry in viewStreams stays; later placements for it find no layer and return.
     */
    public static void drop(int stream) {
        Layer dropped;
        synchronized (lock) {
            dropped = layers.remove(stream);
            if (dropped != null) dropHeld(dropped);
        }
        if (dropped != null) {
            Transaction tx = new Transaction();
            // Detached first and applied, then surfaces and controls are released; a surface given
            // to imagesFrom is left alone.
            if (dropped.video != null) tx.reparent(dropped.video, null);
            if (dropped.pointer != null) tx.reparent(dropped.pointer, null);
            tx.apply();
            if (dropped.surface != null && dropped.ownSurface) dropped.surface.release();
            if (dropped.video != null) dropped.video.release();
            if (dropped.pointerSurface != null) dropped.pointerSurface.release();
            if (dropped.pointer != null) dropped.pointer.release();
        }
    }

    /**
     * Needs a valid surface control; the same parent and owner again changes nothing.
     */
    public static void parentFrom(MBView owner) {
        SurfaceControl surface = owner.getSurfaceControl();
        if (surface == null || !surface.isValid()) return;
        Transaction tx = new Transaction();
        synchronized (lock) {
            if (parent == surface && parentView == owner) return;
            parent = surface;
            parentView = owner;
            for (Layer layer : layers.values()) {
                if (layer.video != null) tx.reparent(layer.video, surface);
                if (layer.pointer != null) tx.reparent(layer.pointer, surface);
                // Re-placed because visibility depends on having a parent.
                put(layer, tx);
            }
        }
        tx.apply();
    }

    public static void parentGone(MBView owner) {
        Transaction tx = new Transaction();
        synchronized (lock) {
            // Only the view that is the current parent can clear it; layers are detached but kept,
            // ready to be reparented by the next parentFrom.
            if (parentView != owner) return;
            parent = null;
            parentView = null;
            for (Layer layer : layers.values()) {
                if (layer.video != null) tx.reparent(layer.video, null);
                if (layer.pointer != null) tx.reparent(layer.pointer, null);
            }
        }
        tx.apply();
    }

}
