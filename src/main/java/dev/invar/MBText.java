/*
 * Rasterises text for a GPU glyph atlas. shape splits a string into clusters with widths and glyph
 * keys. glyph draws the entry for a key, or takes one already drawn by the background threads, and
 * holds it; glyphPut queues the held glyph at an atlas position, and upload copies that queue into
 * GL texture arrays. Glyph keys index the shared entries list, interned per font key in Clusters.
 * The counters generation, faces and faceGen invalidate cached bounds, paints, typefaces and drawn
 * glyphs when scale or fonts change, and the ref and frame methods write PNG captures.
 */
package dev.invar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.icu.text.Bidi;
import android.icu.text.BreakIterator;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

final class MBText {
    static final int ATLAS_SIDE = 4096;
    static final int COLOUR_ATLAS_SIDE = 1024;
    /**
     * An x at or above this value in glyphPut selects the colour atlas; the value is subtracted to
     * get the real x.
     */
    static final int COLOUR_U = 16384;

    /**
     * Once entries grows past this count, keysSweep drops every key and starts a new generation.
     */
    static final int KEYS_MOST = 65536;

    static final int SUB_COUNT = 4;
    /**
     * Mask with one bit per subpixel variant; with four variants it is 0b1111.
     */
    static final int SUB_ALL = (1 << SUB_COUNT) - 1;

    /**
     * Zero source used to clear the cover buffer in chunks of this length.
     */
    static final byte ZEROS[] = new byte[4096];
    /**
     * Initial length of adv and chars, and the size passed to the background queue.
     */
    static final int AHEAD_MOST = 1024;
    /**
     * Set once by startAhead and never cleared, so the threads start at most once.
     */
    static Thread aheadThreads[];
    /**
     * Bumped when a non-try face slot changes; it is part of every typeface key and is compared
     * against cached bounds and drawn glyphs.
     */
    static volatile int faces;
    private static final TextFaces.Given GIVEN = new TextHooks();
    static final int FACES = 32;
    static final int FACE_TRY = 7;
    static final int TYPEFACE_STYLE = 0x1f17;
    static final ConcurrentHashMap<Long, Typeface> typefaces =
        new ConcurrentHashMap<>();

    static float scale;

    /**
     * Bumped by reset and keysSweep and passed to the background queue, so work from an older
     * atlas or key set can be told apart.
     */
    static int generation;
    static String frameName;

    /**
     * The single glyph drawn by glyph and waiting for glyphPut; only one of held and heldBytes is
     * normally set.
     */
    static Bitmap held;
    static byte heldBytes[];
    static int heldKey = -1;
    static int heldW, heldH;
    static boolean heldColour;

    static final TextPieces textPieces = new TextPieces();
    static final PaintMeasurer paintMeasurer = new PaintMeasurer();

    /**
     * Adapter that lets TextPieces measure through whichever Paint is set in paint for the
     * duration of one call.
     */
    public static final class PaintMeasurer implements TextPieces.Measurer {
        Paint paint;

        @Override
        public void measure(char buf[], int start, int count,
                float out[], int pos) {
            // Measures the chars start..start+count as one left-to-right run and writes one
            // advance per char at out[pos].
            paint.getTextRunAdvances(buf, start, count, start, count,
                false, out, pos);
        }
    }
    /**
     * Maps a fontKey to the clusters interned for that size, weight and style.
     */
    static final HashMap<Long, Clusters> keys = new HashMap<>();
    static boolean keysStale;

    /**
     * Per-font interning tables: map turns cluster text into an entries index, units is a lazy
     * 256x256 table from a char to its key, and slotGen records the face generation these keys
     * were made under.
     */
    public static final class Clusters {
        final HashMap<String, Integer> map = new HashMap<>();
        final int units[][] = new int[256][];
        final TextPieces.FontCache pieces = new TextPieces.FontCache();
        final int slotGen;
        public Clusters(int slotGen) { this.slotGen = slotGen; }
    }

    static Clusters lastClusters;
    static long lastClustersKey;
    static final ArrayList<Entry> entries = new ArrayList<>();
    static final HashMap<Long, Paint> paints = new HashMap<>();
    static Paint lastPaint;
    static long lastPaintKey;
    static final ArrayList<Placed> placed = new ArrayList<>();

    static float adv[] = new float[AHEAD_MOST];
    static char chars[] = new char[AHEAD_MOST];

    static final BreakIterator graphemes =
        BreakIterator.getCharacterInstance();

    private static final String HAN = "国";

    static final int SCAN_UNITS = 1;
    static final int SCAN_MONO_ASCII = 2;
    static final int SCAN_TAB = 4;

    /**
     * One interned glyph: its text and font. The index in entries is the low 26 bits of its glyph
     * key.
     */
    public static final class Entry extends GlyphsAhead.Slot<Drawn> {
        final String text;
        final float size;
        final int weight;
        final int style;

        final boolean mayColour;

        /**
         * Cached ink bounds, written by draw on the foreground thread or on an ahead thread, hence
         * volatile.
         */
        volatile GlyphBounds bounds;

        public Entry(String text, float size, int weight, int style) {
            this.text = text;
            this.size = size;
            this.weight = weight;
            this.style = style;
            this.mayColour = mayBeColour(text);
        }
    }

    /**
     * Ink bounds of an entry's text for the paint it was measured with, tagged with the scale,
     * faces and slot generation so draw can tell when they are stale.
     */
    public static final class GlyphBounds {
        final Rect rect = new Rect();
        final float scale;
        final int faces;
        final int slotGen;

        public GlyphBounds(Entry entry, float scale, int faces, int slotGen,
                Paint p) {
            this.scale = scale;
            this.faces = faces;
            this.slotGen = slotGen;
            p.getTextBounds(entry.text, 0, entry.text.length(), rect);
        }
    }

    /**
     * Entries that need further subpixel variants drawn; flushAhead hands them to the background
     * queue.
     */
    static final ArrayList<Entry> fgPending = new ArrayList<>();

    /**
     * Result of draw: either tightly packed alpha bytes of w*h or a Bitmap, with the top-left
     * offset (x0, y0) in pixels relative to the pen and baseline, and color set to 1 for a colour
     * glyph.
     */
    public static final class Drawn {
        Bitmap bmp;
        byte bytes[];
        int x0, y0;
        int w, h;
        int color;
        float scale;
        int faces;

        public void release() {
            if (bmp != null)
                bmp.recycle();
            bmp = null;
            bytes = null;
        }
    }

    /**
     * An upload queue item: a glyph with its atlas position, or, when pages is above zero, a
     * request to grow the atlas to that many pages.
     */
    public static final class Placed {
        int pages;
        byte bytes[];
        final Bitmap bmp;
        final int w;
        final int h;
        final int x;
        final int y;
        final boolean colour;

        public Placed(byte bytes[], Bitmap bmp, int w, int h, int x, int y,
                boolean colour) {
            this.bytes = bytes;
            this.bmp = bmp;
            this.w = w;
            this.h = h;
            this.x = x;
            this.y = y;
            this.colour = colour;
        }

        /**
         * Recycles the bitmap and drops the byte reference. upload calls this for every item it
         * consumes.
         */
        public void release() {
            if (bmp != null)
                bmp.recycle();
            bytes = null;
        }
    }

    /**
     * Per-thread drawing buffers: the foreground uses mine and each ahead thread makes its own, so
     * no two threads share a Canvas or bitmap.
     */
    public static final class Scratch {
        final Canvas canvas = new Canvas();

        int px[] = new int[1024];

        static final int ALPHA_SIZE = 96;
        Bitmap alphaBmp;
        Canvas alphaCanvas;
        ByteBuffer alphaBuf;
        int alphaStride;

        static final int SMALL_W = 48;
        static final int SMALL_H = 64;
        Bitmap smallAlphaBmp;
        Canvas smallAlphaCanvas;
        ByteBuffer smallAlphaBuf;
        int smallAlphaStride;

        /**
         * Paint in CLEAR mode, used to wipe only the w by h corner that a glyph will use before
         * drawing into a reused bitmap.
         */
        Paint clearPaint;

        private void ensureClear() {
            if (clearPaint != null)
                return;
            clearPaint = new Paint();
            clearPaint.setXfermode(
                new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        public void initAlpha() {
            ensureClear();
            Bitmap bmp = Bitmap.createBitmap(ALPHA_SIZE, ALPHA_SIZE,
                Bitmap.Config.ALPHA_8);
            alphaStride = bmp.getRowBytes();
            // Heap buffer sized rowBytes*height so copyPixelsToBuffer fits, and so array() can be
            // read back directly in draw.
            alphaBuf = ByteBuffer.allocate(alphaStride * ALPHA_SIZE);
            alphaCanvas = new Canvas(bmp);
            alphaBmp = bmp;
        }

        public void initSmallAlpha() {
            ensureClear();
            Bitmap bmp = Bitmap.createBitmap(SMALL_W, SMALL_H,
                Bitmap.Config.ALPHA_8);
            smallAlphaStride = bmp.getRowBytes();
            smallAlphaBuf = ByteBuffer.allocate(smallAlphaStride * SMALL_H);
            smallAlphaCanvas = new Canvas(bmp);
            smallAlphaBmp = bmp;
        }
    }
    static final Scratch mine = new Scratch();
    static ByteBuffer cover;
    static ByteBuffer glyphBytes;
    /**
     * Pixel scratch for upload's ARGB-to-alpha path; it grows to twice the needed size when too
     * small.
     */
    static int px[] = new int[4096];

    /**
     * Per slot, the font sources added (File or direct ByteBuffer) with parallel weights, where
     * weight 0 means a variable font.
     */
    static final ArrayList<Object> faceFiles[] = new ArrayList[FACES];
    static final ArrayList<Integer> faceWeights[] = new ArrayList[FACES];

    static final boolean faceNoLig[] = new boolean[FACES];

    /**
     * Per-slot generation for try slots; slotGen reads it so their caches can be invalidated
     * without bumping faces.
     */
    static final int faceGen[] = new int[FACES];

    /**
     * Background glyph queue. Its lambda gives the slot generation for an entry so the queue can
     * match drawn glyphs to current faces.
     */
    static final GlyphsAhead<Entry, Drawn> ahead =
        new GlyphsAhead<Entry, Drawn>(new TextHooks(), AHEAD_MOST, e -> slotGen(e.style));

    /**
     * True once the foreground drew a glyph itself or queued more subpixel variants; flushAhead
     * then hands fgPending to the queue.
     */
    static boolean aheadPaintActive;

    public MBText() {}

    public static int slotGen(int style) {
        return faceGen[TextFaces.slotOf(style)];
    }

    /**
     * Passes the requested entry order to the background queue, and starts the threads if the
     * queue reports work.
     */
    public static void ahead(int order[], int count) {
        if (ahead.ahead(entries, order, count, density(), faces, generation))
            startAhead();
    }

    public static void flushAhead() {
        if (!aheadPaintActive)
            return;
        aheadPaintActive = false;
        boolean started =
            ahead.flushPending(fgPending, density(), faces, generation);
        fgPending.clear();
        if (started)
            startAhead();
    }

    public static int aheadThreadCount() {
        // One thread per three processors, clamped to 1..2: 2 processors give 1, 4 give 1, 8 give
        // 2.
        return Math.min(2, Math.max(
            1, Runtime.getRuntime().availableProcessors() / 3));
    }

    public static int atlasGeneration() {
        // Pending work is flushed before the sweep because keysSweep clears fgPending and forgets
        // queued entries.
        flushAhead();
        keysSweep();
        return generation;
    }

    public static void atlasPages(boolean colour, int pages,
            boolean glyphsOnly) {
        // A page request travels through the upload queue with no glyph.
        Placed p = new Placed(null, null, 0, 0, 0, 0, colour);
        p.pages = pages;
        placed.add(p);
        if (glyphsOnly)
            MBView.glyphsOnly();
    }

    public static void keysSweep() {
        // Runs only when a face change marked keys stale or entries exceeds KEYS_MOST.
        if (!keysStale && entries.size() <= KEYS_MOST)
            return;

        keysStale = false;
        fgPending.clear();
        aheadPaintActive = false;
        // The queue forgets entries before the list is cleared, so no thread finishes work for an
        // index that is about to be reused.
        ahead.forget(entries);
        keys.clear();
        textPieces.clearAll();
        lastClusters = null;
        entries.clear();
        entries.trimToSize();
        // A held glyph's key refers to the old entries, so it is dropped, and generation moves on
        // so callers re-request keys.
        dropHeld();
        generation++;
    }

    // Size bits in the high word, then weight, then style.
    public static long fontKey(float size, int weight, int style) {
        // For example size 12, weight 700, style 3 gives the bits of 12.0f in the top 32 bits, 700
        // in bits 16..31 and 3 in bits 0..15.
        return ((long) Float.floatToIntBits(size) << 32)
            | ((long) (weight & 0xffff) << 16) | (style & 0xffff);
    }

    /**
     * Returns the Clusters for a font, first from a one-entry cache and then from keys. A stored
     * Clusters made under an older slot generation is replaced, and its measured pieces are
     * dropped from textPieces.
     */
    public static Clusters clusters(float size, int weight, int style) {
        int slotGen = slotGen(style);
        long key = fontKey(size, weight, style);
        if (lastClusters != null && lastClustersKey == key
                && lastClusters.slotGen == slotGen)
            return lastClusters;

        Clusters fontClusters = keys.get(key);
        if (fontClusters == null || fontClusters.slotGen != slotGen) {
            if (fontClusters != null)
                textPieces.drop(fontClusters.pieces);
            fontClusters = new Clusters(slotGen);
            keys.put(key, fontClusters);
        }
        lastClustersKey = key;
        lastClusters = fontClusters;
        return fontClusters;
    }

    /**
     * Returns the entries index for text in this map, appending a new Entry on first sight. The
     * same text in a different font has a different map and so gets a different key.
     */
    public static int intern(HashMap<String, Integer> map, String text,
            float size, int weight, int style) {
        Integer index = map.get(text);
        if (index != null)
            return index;
        entries.add(new Entry(text, size, weight, style));
        map.put(text, entries.size() - 1);
        return entries.size() - 1;
    }

    /**
     * Looks up a single char's key through a two-level table: the high byte picks a row, made on
     * first use and filled with -1, and the low byte picks the cell. For example 'A' (0x41) uses
     * row 0, cell 0x41.
     */
    public static int unitKey(Clusters fontClusters, char c, float size,
            int weight, int style) {
        int row[] = fontClusters.units[c >>> 8];
        if (row == null) {
            row = new int[256];
            Arrays.fill(row, -1);
            fontClusters.units[c >>> 8] = row;
        }
        int key = row[c & 0xff];
        if (key < 0)
            row[c & 0xff] = key =
                intern(fontClusters.map, String.valueOf(c), size,
                    weight, style);
        return key;
    }

    public static float density() {
        // A positive scale from setScale overrides the view density; with no view the density is
        // 1.
        if (scale > 0)
            return scale;
        MBView v = Host.view;
        return v != null ? v.density : 1;
    }

    // Horizontal shift for each subpixel variant of a glyph.
    public static float subDx(int sub) {
        switch (sub) {
        // Combined with the pixel rounding in draw, variants 0..3 cover quarter-pixel pen
        // positions.
        case 1: return 0.25f;
        case 2: return -0.5f;
        case 3: return -0.25f;
        }
        return 0;
    }

    public static int textKey(String text, double size, int weight, int style) {
        // Interns text as a whole cluster in the font's table, without shaping it.
        float pt = (float) size;
        return intern(clusters(pt, weight, style).map, text, pt,
            weight, style);
    }

    /**
     * Copies queued glyphs and page requests into the alpha or colour texture arrays, then clears
     * the list. Placement y is a global row: the page is y divided by the atlas side and py is the
     * row within that page. For example side 4096 and y 5000 give page 1, py 904. Items outside
     * the atlas or past the current page count are released without upload.
     */
    public static void upload(ArrayList<Placed> list) {
        int n = list.size();
        if (n == 0)
            return;
        // Index 0 holds the alpha atlas and index 1 the colour atlas, matching b.colour ? 1 : 0
        // throughout.
        int pagesHave[] = {
            Native.atlasPagesHave(false),
            Native.atlasPagesHave(true)
        };
        int alphaSide = Native.atlasSide(false);
        int colourSide = Native.atlasSide(true);
        // A non-positive side reported by Native falls back to the defaults here.
        int sides[] = {
            alphaSide <= 0 ? ATLAS_SIDE : alphaSide,
            colourSide <= 0 ? COLOUR_ATLAS_SIDE : colourSide
        };
        int lastTexture = -1;
        int i = 0;
        while (i < n) {
            Placed b = list.get(i);
            if (b.pages > 0) {
                // The page count is re-read after growing, so later glyphs on the new pages pass
                // the bounds check.
                Native.atlasPages(b.colour, b.pages);
                pagesHave[b.colour ? 1 : 0] =
                    Native.atlasPagesHave(b.colour);
                // Bind again after the atlas pages change.
                lastTexture = -1;
                i++;
                continue;
            }
            int side = sides[b.colour ? 1 : 0];
            int page = side > 0 && b.y >= 0 ? b.y / side : -1;
            int py = page >= 0 ? b.y - page * side : -1;
            if (page < 0 || page >= pagesHave[b.colour ? 1 : 0]
                    || b.x < 0 || b.x + b.w > side
                    || py < 0 || py + b.h > side) {
                b.release();
                i++;
                continue;
            }
            // Glyphs on one row, each one pixel after the last, go up together.
            int end = i + 1;
            int right = b.x + b.w;
            int height = b.h;
            // A run stops at any page request, atlas change, different row, gap other than exactly
            // one pixel, or overflow of the atlas side.
            while (end < n) {
                Placed next = list.get(end);
                if (next.pages != 0 || next.colour != b.colour
                        || next.y != b.y || next.x != right + 1
                        || next.x + next.w > side || py + next.h > side)
                    break;
                right = next.x + next.w;
                height = Math.max(height, next.h);
                end++;
            }
            // The width includes the one-pixel gaps, which are left as zeros in the composite. For
            // example glyphs at x 10 (w 5) and 16 (w 4) give width 10.
            int width = right - b.x;
            int texture = b.colour
                ? Native.colourAtlasTexture() : Native.atlasTexture();
            if (texture != lastTexture) {
                GLES20.glBindTexture(GLES30.GL_TEXTURE_2D_ARRAY, texture);
                lastTexture = texture;
            }
            if (b.colour) {
                // A single colour glyph goes up directly. A run is composited into one ARGB bitmap
                // with each glyph at its offset from the first, all at row 0.
                if (end - i == 1) {
                    colourPut(b.x, py, page, b.bmp);
                } else {
                    Bitmap bmp = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bmp);
                    for (int j = i; j < end; j++) {
                        Placed p = list.get(j);
                        c.drawBitmap(p.bmp, p.x - b.x, 0, null);
                    }
                    colourPut(b.x, py, page, bmp);
                    bmp.recycle();
                }
                while (i < end)
                    list.get(i++).release();
                continue;
            }
            // Alpha rows are tightly packed, so the unpack alignment must be 1; it is restored to
            // 4 after the upload.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            if (end - i == 1 && b.bytes != null) {
                ByteBuffer buf = glyphBuffer(b.bytes.length);
                buf.put(b.bytes);
                buf.flip();
                GLES30.glTexSubImage3D(GLES30.GL_TEXTURE_2D_ARRAY, 0,
                    b.x, py, page, b.w, b.h, 1,
                    GLES30.GL_RED, GLES30.GL_UNSIGNED_BYTE, buf);
            } else if (end - i == 1
                    && b.bmp.getConfig() == Bitmap.Config.ALPHA_8
                    && b.bmp.getRowBytes() == b.w) {
                ByteBuffer buf = coverOf(b.bmp);
                GLES30.glTexSubImage3D(GLES30.GL_TEXTURE_2D_ARRAY, 0,
                    b.x, py, page, b.w, b.h, 1,
                    GLES30.GL_RED, GLES30.GL_UNSIGNED_BYTE, buf);
            } else {
                // The composite buffer only grows, from at least 64 KiB, and is direct so GL can
                // read it.
                if (cover == null || cover.capacity() < width * height)
                    cover = ByteBuffer.allocateDirect(
                        Math.max(width * height, 65536))
                        .order(ByteOrder.nativeOrder());
                cover.clear();
                // Clears width*height bytes in ZEROS-sized chunks. For example 10000 bytes take
                // puts of 4096, 4096 and 1808.
                for (int off = 0; off < width * height; off += ZEROS.length) {
                    cover.position(off);
                    cover.put(ZEROS, 0,
                        Math.min(ZEROS.length, width * height - off));
                }
                for (int j = i; j < end; j++) {
                    Placed p = list.get(j);
                    int pw = p.w, ph = p.h;
                    int xOff = p.x - b.x;
                    if (p.bytes != null) {
                        for (int row = 0; row < ph; row++) {
                            // Each source row lands at its row offset in the composite plus the
                            // glyph's x offset within the run.
                            cover.position(row * width + xOff);
                            cover.put(p.bytes, row * pw, pw);
                        }
                    } else if (p.bmp.getConfig() == Bitmap.Config.ALPHA_8) {
                        ByteBuffer buf = coverOf(p.bmp);
                        int stride = p.bmp.getRowBytes();
                        for (int row = 0; row < ph; row++) {
                            int src = row * stride;
                            // limit and position frame exactly one source row, skipping the
                            // bitmap's row padding.
                            buf.limit(src + pw);
                            buf.position(src);
                            cover.position(row * width + xOff);
                            cover.put(buf);
                        }
                    } else {
                        // Other bitmap configs are read as ARGB ints, and only the alpha byte is
                        // kept.
                        if (px.length < pw * ph)
                            px = new int[pw * ph * 2];
                        p.bmp.getPixels(px, 0, pw, 0, 0, pw, ph);
                        for (int row = 0; row < ph; row++)
                            for (int col = 0; col < pw; col++)
                                cover.put(row * width + xOff + col,
                                    (byte) (px[row * pw + col] >>> 24));
                    }
                }
                cover.position(0);
                GLES30.glTexSubImage3D(GLES30.GL_TEXTURE_2D_ARRAY, 0,
                    b.x, py, page, width, height, 1,
                    GLES30.GL_RED, GLES30.GL_UNSIGNED_BYTE, cover);
            }
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
            while (i < end)
                list.get(i++).release();
        }
        list.clear();
    }

    public static void flush() {
        upload(placed);
    }

    /**
     * Rasterises one entry at the given scale and horizontal subpixel shift. Bounds come from the
     * entry's cache unless scale, faces or slot generation changed. A one-pixel margin is added on
     * every side, and the text is drawn with the bounds' top at row 1. Empty ink or glyphs over
     * 512 pixels return a Drawn with no pixels, which glyph then treats as nothing to place.
     */
    public static Drawn draw(Entry e, float scale, float shift, Paint p,
            int faces, int slotGen, Scratch scratch) {
        Drawn drawn = new Drawn();
        drawn.scale = scale;
        drawn.faces = faces;
        GlyphBounds bounds = e.bounds;
        if (bounds == null || bounds.scale != scale
                || bounds.faces != faces || bounds.slotGen != slotGen) {
            bounds = new GlyphBounds(e, scale, faces, slotGen, p);
            e.bounds = bounds;
        }
        Rect r = bounds.rect;
        if (r.width() <= 0 || r.height() <= 0)
            return drawn;
        // For example left 2, right 10 and shift -0.5 give x0 = floor(1.5) - 1 = 0 and w =
        // ceil(9.5) + 1 - 0 = 11.
        int x0 = (int) Math.floor(r.left + shift) - 1;
        int w = (int) Math.ceil(r.right + shift) + 1 - x0;
        int h = r.height() + 2;
        if (w > 512 || h > 512)
            return drawn;
        // Glyphs that cannot be colour and fit 48x64 or 96x96 use the reused scratch bitmaps and
        // are copied out as packed bytes. Everything else gets its own bitmap.
        if (!e.mayColour && w <= Scratch.SMALL_W && h <= Scratch.SMALL_H) {
            if (scratch.smallAlphaBmp == null)
                scratch.initSmallAlpha();
            // Only the w by h corner is cleared, because only that corner is copied out below.
            scratch.smallAlphaCanvas.drawRect(0, 0, w, h, scratch.clearPaint);
            scratch.smallAlphaCanvas.drawText(e.text,
                -x0 + shift, 1 - r.top, p);
            ByteBuffer buf = scratch.smallAlphaBuf;
            buf.clear();
            scratch.smallAlphaBmp.copyPixelsToBuffer(buf);
            byte src[] = buf.array();
            drawn.bytes = new byte[w * h];
            for (int row = 0; row < h; row++)
                System.arraycopy(src, row * scratch.smallAlphaStride,
                    drawn.bytes, row * w, w);
        } else if (!e.mayColour && w <= Scratch.ALPHA_SIZE
                && h <= Scratch.ALPHA_SIZE) {
            if (scratch.alphaBmp == null)
                scratch.initAlpha();
            scratch.alphaCanvas.drawRect(0, 0, w, h, scratch.clearPaint);
            scratch.alphaCanvas.drawText(e.text, -x0 + shift, 1 - r.top, p);
            ByteBuffer buf = scratch.alphaBuf;
            buf.clear();
            scratch.alphaBmp.copyPixelsToBuffer(buf);
            byte src[] = buf.array();
            drawn.bytes = new byte[w * h];
            for (int row = 0; row < h; row++)
                System.arraycopy(src, row * scratch.alphaStride,
                    drawn.bytes, row * w, w);
        } else {
            Bitmap bmp = Bitmap.createBitmap(w, h,
                e.mayColour ? Bitmap.Config.ARGB_8888
                    : Bitmap.Config.ALPHA_8);
            Canvas c = scratch.canvas;
            c.setBitmap(bmp);
            try {
                c.drawText(e.text, -x0 + shift, 1 - r.top, p);
            } finally {
                // The bitmap is detached so the shared canvas does not keep a reference to a
                // bitmap that is later recycled.
                c.setBitmap(null);
            }
            // A text that may be colour but draws only white-ish pixels is flagged as plain, so
            // upload sends its alpha to the alpha atlas.
            drawn.color = e.mayColour && isColor(bmp, scratch) ? 1 : 0;
            drawn.bmp = bmp;
        }
        drawn.w = w;
        drawn.h = h;
        drawn.x0 = x0;
        drawn.y0 = r.top - 1;
        return drawn;
    }

    /**
     * Returns the shared direct upload buffer, cleared, grown to at least n bytes and never below
     * 64 KiB. Each caller overwrites it, so the result is valid only until the next call.
     */
    public static ByteBuffer glyphBuffer(int n) {
        if (glyphBytes == null || glyphBytes.capacity() < n)
            glyphBytes = ByteBuffer.allocateDirect(Math.max(n, 65536))
                .order(ByteOrder.nativeOrder());
        glyphBytes.clear();
        return glyphBytes;
    }

    public static void colourPut(int x, int y, int page, Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        // Bitmaps in another config, or with padded rows, are copied to tight ARGB first, and the
        // copy is recycled after upload.
        Bitmap argb = bmp.getConfig() == Bitmap.Config.ARGB_8888
            && bmp.getRowBytes() == w * 4
            ? bmp : bmp.copy(Bitmap.Config.ARGB_8888, false);
        ByteBuffer buf = glyphBuffer(w * h * 4);
        argb.copyPixelsToBuffer(buf);
        buf.flip();
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
        GLES30.glTexSubImage3D(GLES30.GL_TEXTURE_2D_ARRAY, 0,
            x, y, page, w, h, 1,
            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, buf);
        if (argb != bmp)
            argb.recycle();
    }

    /**
     * Copies a bitmap's raw pixels, including row padding, into the shared glyph buffer, flipped
     * for reading.
     */
    public static ByteBuffer coverOf(Bitmap bmp) {
        int stride = bmp.getRowBytes();
        ByteBuffer buf = glyphBuffer(stride * bmp.getHeight());
        bmp.copyPixelsToBuffer(buf);
        buf.flip();
        return buf;
    }

    // True when some visible pixel is clearly not white.
    public static boolean isColor(Bitmap bmp, Scratch scratch) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        if (scratch.px.length < w * h)
            scratch.px = new int[Math.max(w * h, scratch.px.length * 2)];
        bmp.getPixels(scratch.px, 0, w, 0, 0, w, h);
        for (int i = 0; i < w * h; i++) {
            int p = scratch.px[i];
            // Pixels with alpha 64 or below are ignored. Because paints draw white, a pixel with
            // any channel under 224 can only come from colour in the font.
            if (p >>> 24 <= 64)
                continue;
            int r = p >> 16 & 0xff, g = p >> 8 & 0xff, b = p & 0xff;
            if (Math.min(r, Math.min(g, b)) < 224)
                return true;
        }
        return false;
    }

    /**
     * Recycles the held bitmap. glyphPut clears the held fields first when it hands the bitmap to
     * a Placed, so an owned bitmap is not recycled here.
     */
    public static void dropHeld() {
        if (held != null)
            held.recycle();
        held = null;
        heldBytes = null;
        heldKey = -1;
    }

    public static void dropPlaced() {
        for (int i = 0, n = placed.size(); i < n; i++)
            placed.get(i).release();
        placed.clear();
    }

    // Bits 26..28 of a glyph key pick the subpixel variant.
    public static int glyphSub(int key) {
        // Negative keys have no variant. Values 4..7 in those bits are treated as variant 0.
        int sub = key >= 0 ? key >>> 26 & 7 : 0;
        return sub < SUB_COUNT ? sub : 0;
    }

    /**
     * Body of each ahead thread. It claims work under the queue lock, waiting when none is
     * available, and returns when interrupted. It draws with its own Scratch and paint cache, then
     * reports the result or null to the queue.
     */
    public static void drawAhead() {
        android.os.Process.setThreadPriority(
            android.os.Process.THREAD_PRIORITY_DEFAULT);
        HashMap<Long, Paint> aheadPaints = new HashMap<>();
        int aheadFaces = -1;
        final int aheadSlotGens[] = new int[FACES];
        Scratch scratch = new Scratch();
        while (true) {
            GlyphsAhead.Claim claim;
            synchronized (ahead.lock) {
                for (;;) {
                    claim = ahead.claimNext();
                    if (claim != null)
                        break;
                    try {
                        ahead.lock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            Entry e = (Entry) claim.slot;
            // The claim's bit selects the variant: bit 4 has two trailing zeros, so the shift is
            // subDx(2) = -0.5.
            float sub = subDx(Integer.numberOfTrailingZeros(claim.bit));
            Drawn drawn;
            try {
                int slot = TextFaces.slotOf(e.style);
                // The thread's paints are dropped whenever the face set or this slot's generation
                // differs from what they were built under.
                if (claim.faces != aheadFaces) {
                    aheadPaints.clear();
                    Arrays.fill(aheadSlotGens, -1);
                    aheadFaces = claim.faces;
                    aheadSlotGens[slot] = claim.slotGen;
                } else if (claim.slotGen != aheadSlotGens[slot]) {
                    aheadPaints.clear();
                    aheadSlotGens[slot] = claim.slotGen;
                }
                drawn = draw(e, claim.scale, sub,
                    paintIn(aheadPaints, e.size * claim.scale,
                        e.weight, e.style),
                    claim.faces, claim.slotGen, scratch);
            } catch (Throwable t) {
                drawn = null;
                Host.log("glyph ahead: " + t);
            }
            ahead.finish(claim, drawn);
        }
    }

    public static void startAhead() {
        if (aheadThreads != null)
            return;
        aheadThreads = new Thread[aheadThreadCount()];
        for (int i = 0; i < aheadThreads.length; i++) {
            Thread t = new Thread(MBText::drawAhead, "invar glyphs " + i);
            t.setDaemon(true);
            t.start();
            aheadThreads[i] = t;
        }
    }

    /**
     * Draws the glyph for a key and holds it for glyphPut. meta gets width, height, x0 and y0
     * divided by density in slots 2..5, and the colour flag in slot 6. Slots 0 and 1 stay zero,
     * and all seven slots stay zero when nothing is drawn.
     */
    public static void glyph(int key, double meta[]) {
        for (int i = 0; i < 7; i++)
            meta[i] = 0;
        dropHeld();
        // The low 26 bits are the entries index; bits 26..28 carry the subpixel variant read by
        // glyphSub.
        int index = key >= 0 ? key & 0x03ffffff : key;
        int sub = glyphSub(key);
        if (index < 0 || index >= entries.size())
            return;
        Entry e = entries.get(index);
        float density = density();
        int slotGen = slotGen(e.style);
        // A glyph already drawn by a background thread for this variant and state is used when
        // available; otherwise it is drawn now on the foreground scratch.
        Drawn drawn = ahead.takeDrawn(e, sub, density, faces, slotGen);
        if (drawn == null) {
            aheadPaintActive = true;
            drawn = draw(e, density, subDx(sub),
                paint(e.size * density, e.weight, e.style),
                faces, slotGen, mine);
        }
        // The queued-variant bits are reset whenever density, faces, generation or slot generation
        // changed since they were set.
        if (e.queuedScale != density || e.queuedFaces != faces
            || e.queuedGen != generation
            || e.queuedSlotGen != slotGen) {
            e.subsQueued = 0;
            e.queuedScale = density;
            e.queuedFaces = faces;
            e.queuedGen = generation;
            e.queuedSlotGen = slotGen;
        }
        int bit = 1 << sub;
        // More variants are queued only once a second, different variant is asked for. For example
        // sub 0 then sub 2 give subsQueued 1 then 5, leaving bits 0b1010 still to draw, so the
        // entry goes to fgPending.
        boolean more = e.subsQueued != 0
            && (e.subsQueued & bit) == 0;
        e.subsQueued |= bit;
        if (more && (SUB_ALL & ~e.subsQueued) != 0) {
            fgPending.add(e);
            aheadPaintActive = true;
        }
        byte bytes[] = drawn.bytes;
        Bitmap bmp = drawn.bmp;
        if (bytes == null && bmp == null)
            return;
        heldKey = key;
        held = bmp;
        heldBytes = bytes;
        heldW = drawn.w;
        heldH = drawn.h;
        heldColour = drawn.color != 0;
        meta[2] = drawn.w / density;
        meta[3] = drawn.h / density;
        meta[4] = drawn.x0 / density;
        meta[5] = drawn.y0 / density;
        meta[6] = drawn.color;
    }

    public static void glyphPut(int key, int x, int y) {
        // x is in the colour coordinate space from COLOUR_U upward, and the held glyph must match
        // that atlas, otherwise the call does nothing.
        boolean colour = x >= COLOUR_U;
        if (key != heldKey || (heldBytes == null && held == null)
                || colour != heldColour)
            return;

        placed.add(new Placed(heldBytes, held, heldW, heldH,
            colour ? x - COLOUR_U : x, y, colour));
        // Ownership of the pixels moves to the Placed, so the held fields are cleared without
        // recycling.
        held = null;
        heldBytes = null;
        heldKey = -1;
    }

    public static void setScale(float pixels) {
        // Changing the pixel scale invalidates every drawn glyph: the queue forgets all entries
        // and the atlas is reset.
        scale = pixels;
        fgPending.clear();
        aheadPaintActive = false;
        ahead.forget(entries);
        reset();
    }

    /**
     * Starts a new generation and empties the atlas: pending ahead work is cancelled, the held
     * glyph and queued uploads are released, and Native resets its atlas.
     */
    public static void reset() {
        generation++;
        fgPending.clear();
        if (aheadPaintActive) {
            aheadPaintActive = false;
            ahead.flushPending(null, 0, 0, 0);
        }
        dropHeld();
        dropPlaced();
        Native.atlasReset();
    }

    public static boolean faceAdd(int slot, String path, int weight) {
        return take(slot, new File(path), weight);
    }

    /**
     * The bytes are copied into a direct buffer that stays stored as the face source for later
     * Font builds.
     */
    public static boolean faceAddBytes(int slot, byte file[], int weight) {
        ByteBuffer buf = ByteBuffer.allocateDirect(file.length);
        buf.put(file);
        buf.flip();
        return take(slot, buf, weight);
    }

    /**
     * Builds the font once as a check, and only stores the source and weight if that succeeds.
     * Weight 0 is checked at axis 400.
     */
    public static synchronized boolean take(int slot, Object file, int weight) {
        if (!TextFaces.isSlot(slot))
            return false;
        int axis = weight != 0 ? weight : 400;
        try {
            font(file, axis, weight, false);
        } catch (Exception e) {
            return false;
        }
        if (faceFiles[slot] == null) {
            faceFiles[slot] = new ArrayList<>();
            faceWeights[slot] = new ArrayList<>();
        }
        faceFiles[slot].add(file);
        faceWeights[slot].add(weight);
        faceChanged(slot);
        return true;
    }

    /**
     * Clears paints, typefaces and the clusters cache. A try slot then only bumps its own
     * generation. Other slots bump faces, cancel ahead work, reset the atlas and mark keys stale
     * so the next keysSweep drops all keys.
     */
    public static void faceChanged(int slot) {
        paints.clear();
        lastPaint = null;
        typefaces.clear();
        lastClusters = null;
        if (TextFaces.isTry(slot)) {
            faceGen[slot]++;
            return;
        }
        faces++;
        fgPending.clear();
        aheadPaintActive = false;
        ahead.forget(entries);
        reset();

        keysStale = true;
    }

    public static void facesChanged() {
        faceChanged(0);
    }

    public static synchronized void faceSetLigatures(int slot, boolean on) {
        if (!TextFaces.isSlot(slot))
            return;
        boolean noLig = !on;
        if (faceNoLig[slot] == noLig)
            return;
        faceNoLig[slot] = noLig;
        faceChanged(slot);
    }

    public static synchronized void faceClear(int slot) {
        if (!TextFaces.isSlot(slot))
            return;
        // The ligature setting is reset even when the slot has no files, in which case no change
        // is signalled.
        faceNoLig[slot] = false;
        if (!given(slot))
            return;
        faceFiles[slot].clear();
        faceWeights[slot].clear();
        faceChanged(slot);
    }

    public static int faceId(int style) {
        return TextFaces.faceId(style, GIVEN);
    }

    public static boolean unitClusters(char buf[], int n) {
        return TextPieces.unitClusters(buf, n);
    }

    /**
     * Splits text into clusters and fills meta with four doubles per cluster: start index, char
     * count, advance in density-independent units, and glyph key. A key of -1 means nothing to
     * draw and -2 joins the previous glyph. Returns the cluster count, capped at meta.length / 4,
     * while adv is filled for every char.
     */
    public static int shape(String text, double sizePt, int weight,
            int style, double meta[]) {
        int n = text.length();
        if (n == 0)
            return 0;
        float density = density();
        float pt = (float) sizePt;
        if (adv.length < n)
            adv = new float[n * 2];
        if (chars.length < n)
            chars = new char[n * 2];
        text.getChars(0, n, chars, 0);
        Clusters fontClusters = clusters(pt, weight, style);
        int flags = TextPieces.scanChars(chars, n);
        boolean fast = (flags & SCAN_UNITS) != 0;
        int cap = meta.length / 4;
        // Monospaced ASCII can use one advance for every char once probed.
        if ((flags & SCAN_MONO_ASCII) != 0
                && (style & 2) != 0
                && (style & 0x80) == 0) {
            textPieces.ensureFresh(fontClusters.pieces, density, faces);
            if (fontClusters.pieces.monoAsciiState == 0
                    && fontClusters.pieces.shapeCalls < 6) {
                fontClusters.pieces.shapeCalls++;
            } else if (fontClusters.pieces.monoAsciiState == 0) {
                paintMeasurer.paint = paint(pt * density, weight, style);
                try {
                    textPieces.probeMonoAscii(paintMeasurer,
                        fontClusters.pieces);
                } finally {
                    paintMeasurer.paint = null;
                }
            }
            // State 1 means the probe found one advance for all ASCII chars, so clusters are
            // emitted without measuring. Newlines get the probed newline advance and width 0, and
            // spaces get no glyph key.
            if (fontClusters.pieces.monoAsciiState == 1) {
                float monoAdv = fontClusters.pieces.monoAdv / density;
                float nlAdv = fontClusters.pieces.monoNlAdv / density;
                int count = Math.min(n, cap);
                for (int i = 0; i < count; i++) {
                    char ch = chars[i];
                    int off = i * 4;
                    meta[off] = i;
                    meta[off + 1] = 1;
                    if (ch == '\n') {
                        adv[i] = nlAdv;
                        meta[off + 2] = 0;
                        meta[off + 3] = -1;
                    } else if (ch == ' ') {
                        adv[i] = monoAdv;
                        meta[off + 2] = monoAdv;
                        meta[off + 3] = -1;
                    } else {
                        adv[i] = monoAdv;
                        meta[off + 2] = monoAdv;
                        meta[off + 3] =
                            unitKey(fontClusters, ch, pt, weight, style);
                    }
                }
                // Chars beyond cap still get advances so adv covers the whole text.
                for (int i = count; i < n; i++)
                    adv[i] = chars[i] == '\n' ? nlAdv : monoAdv;
                return count;
            }
        }

        Paint p = paint(pt * density, weight, style);
        // Text needing bidi is measured run by run with each run's direction. Unit-only text skips
        // this test.
        if (!fast && Bidi.requiresBidi(chars, 0, n)) {
            Bidi bidi = new Bidi(chars, 0, null, 0, n,
                Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
            for (int j = 0; j < bidi.getRunCount(); j++) {
                int runStart = bidi.getRunStart(j);
                measureRunNoSticky(p, chars, runStart,
                    bidi.getRunLimit(j),
                    (bidi.getRunLevel(j) & 1) != 0);
            }
        } else
            measurePieces(p, fontClusters, chars, n, density, fast);
        // Tabs advance to the next multiple of 20 device pixels, since adv is not yet divided by
        // density. For example x 33 gives floor(53 / 20) * 20 = 40, so the tab's advance is 7.
        if ((flags & SCAN_TAB) != 0) {
            float x = 0;
            for (int i = 0; i < n; i++) {
                if (chars[i] == '\t') {
                    float next = (float) Math.floor((x + 20) / 20) * 20;
                    adv[i] = next - x;
                }
                x += adv[i];
            }
        }
        for (int i = 0; i < n; i++)
            adv[i] /= density;
        // Unit-only text gives one cluster per char. prev tracks the key of the last drawable
        // char, and newlines, spaces and tabs reset it.
        if (fast) {
            int out = 0;
            int prev = -1;
            for (int i = 0; i < n && out < cap; i++) {
                double width = adv[i];
                int gkey;
                if (chars[i] == '\n') {
                    width = 0;
                    prev = -1;
                    gkey = -1;
                } else if (chars[i] == ' ' || chars[i] == '\t') {
                    width = adv[i];
                    prev = gkey = -1;
                } else {
                    width = adv[i];
                    // A zero-width mark after a glyph joins that glyph.
                    if (width == 0 && i > 0 && prev != -1)
                        prev = gkey = -2;
                    else
                        gkey = prev = unitKey(fontClusters, chars[i], pt,
                            weight, style);
                }
                int off = out * 4;
                meta[off] = i;
                meta[off + 1] = 1;
                meta[off + 2] = width;
                meta[off + 3] = gkey;
                out++;
            }
            return out;
        }
        int i = 0, out = 0;
        while (i < n && out < cap) {
            // A unit char followed by another unit char, or by the end of text, is emitted alone.
            // Otherwise a span runs until two adjacent unit chars meet and is split into
            // graphemes.
            if (TextPieces.isUnitChar(chars[i])
                    && (i + 1 >= n || TextPieces.isUnitChar(chars[i + 1]))) {
                double width = adv[i];
                int gkey;
                if (chars[i] == '\n') {
                    width = 0;
                    gkey = -1;
                } else if (chars[i] == ' ' || chars[i] == '\t')
                    gkey = -1;
                else if (width == 0 && out > 0 && meta[(out - 1) * 4 + 3] != -1)
                    gkey = -2;
                else
                    gkey = unitKey(fontClusters, chars[i], pt, weight, style);
                int off = out * 4;
                meta[off] = i;
                meta[off + 1] = 1;
                meta[off + 2] = width;
                meta[off + 3] = gkey;
                out++;
                i++;
                continue;
            }
            int clusterEnd = i + 1;
            while (clusterEnd < n
                    && !(TextPieces.isUnitChar(chars[clusterEnd - 1])
                    && TextPieces.isUnitChar(chars[clusterEnd])))
                clusterEnd++;
            // The whole text is reused when the span covers it, avoiding a substring.
            String cluster = i == 0 && clusterEnd == n
                ? text : text.substring(i, clusterEnd);
            graphemes.setText(cluster);
            int index = graphemes.first();
            for (int next = graphemes.next(); next != BreakIterator.DONE
                    && out < cap; next = graphemes.next()) {
                // Grapheme offsets are relative to the span, so i converts them back to text
                // indices. The cluster width is the sum of its chars' advances.
                int from = index + i, to = next + i;
                double width = 0;
                for (int j = from; j < to; j++)
                    width += adv[j];
                int gkey;
                if (chars[from] == '\n') {
                    width = 0;
                    gkey = -1;
                } else if (chars[from] == ' ' || chars[from] == '\t')
                    gkey = -1;
                else if (width == 0 && out > 0
                        && meta[(out - 1) * 4 + 3] != -1)
                    gkey = -2;
                else if (to - from == 1)
                    gkey = unitKey(fontClusters, chars[from], pt,
                        weight, style);
                else
                    gkey = intern(fontClusters.map,
                        text.substring(from, to), pt, weight, style);
                int off = out * 4;
                meta[off] = from;
                meta[off + 1] = to - from;
                meta[off + 2] = width;
                meta[off + 3] = gkey;
                out++;
                index = next;
            }
            i = clusterEnd;
        }
        return out;
    }

    // Measures a run in chunks split at sticky breaks.
    public static void measureRunNoSticky(Paint paint, char line[], int start,
            int rawEnd, boolean rtl) {
        int chunkStart = start;
        // Each chunk is measured separately, so no shaping crosses a position that isStickyBreakAt
        // reports. Advances land in adv at the same indices as in line.
        for (int i = start + 1; i < rawEnd; i++) {
            if (!TextPieces.isStickyBreakAt(line, chunkStart, i))
                continue;
            int len = i - chunkStart;
            if (len > 0) {
                    paint.getTextRunAdvances(line, chunkStart, len,
                        chunkStart, len, rtl, adv, chunkStart);
            }
            chunkStart = i;
        }
        int len = rawEnd - chunkStart;
        if (len > 0) {
            paint.getTextRunAdvances(line, chunkStart, len,
                chunkStart, len, rtl, adv, chunkStart);
        }
    }

    public static void measurePieces(Paint paint, Clusters fontClusters,
            char line[], int n, float density, boolean unitTextOnly) {
        // The shared measurer holds the paint only during the call, and the finally block clears
        // it even if measuring throws.
        paintMeasurer.paint = paint;
        try {
            textPieces.measurePieces(paintMeasurer, fontClusters.pieces,
                line, n, adv, density, faces, unitTextOnly);
        } finally {
            paintMeasurer.paint = null;
        }
    }

    // False when every char falls in ranges known to draw without colour.
    public static boolean mayBeColour(String text) {
        // Printable ASCII, Latin, combining marks, Greek and Cyrillic, common punctuation,
        // symbols, box drawing, CJK and Hangul ranges are treated as plain. Any other char, or the
        // listed exceptions, makes the text a colour candidate.
        for (int i = 0, n = text.length(); i < n; i++) {
            char c = text.charAt(i);
            if (c >= ' ' && c <= '~')
                continue;
            if (c >= 0x00a0 && c <= 0x024f
                    && c != '©' && c != '®')
                continue;
            if (c >= 0x0300 && c <= 0x04ff)
                continue;
            if (c >= 0x2010 && c <= 0x2027)
                continue;
            if (c >= 0x2030 && c <= 0x2033)
                continue;
            if (c == 0x20ac || c == 0x2103)
                continue;
            if (c >= 0x2190 && c <= 0x2193)
                continue;
            if (c == 0x2212 || c == 0x221e
                    || c == 0x2248 || c == 0x2260
                    || c == 0x2264 || c == 0x2265)
                continue;
            if (c >= 0x2500 && c <= 0x257f)
                continue;
            if (c == 0x2713 || c == 0x2717)
                continue;
            if (c >= 0x3000 && c <= 0x30ff
                    && c != '〰' && c != '〽')
                continue;
            if (c >= 0x3400 && c <= 0x4dbf)
                continue;
            if (c >= 0x4e00 && c <= 0x9fff)
                continue;
            if (c >= 0xac00 && c <= 0xd7a3)
                continue;
            if (c >= 0xff01 && c <= 0xff5e)
                continue;
            return true;
        }
        return false;
    }

    /**
     * Foreground paint lookup with a one-entry cache in front of the paints map; px is the pixel
     * size, so the same point size at another density is a different key.
     */
    public static Paint paint(float px, int weight, int style) {
        long key = fontKey(px, weight, style);
        if (lastPaint != null && lastPaintKey == key)
            return lastPaint;
        Paint p = paintIn(paints, px, weight, style);
        lastPaintKey = key;
        lastPaint = p;
        return p;
    }

    /**
     * Builds and caches a white anti-aliased paint with subpixel positioning and font features
     * from the style bits. For example style 0x28 gives "'liga' 0, 'clig' 0, 'tnum' 1". A face
     * slot with ligatures turned off takes precedence over bit 0x08 and also turns off 'calt'.
     */
    public static Paint paintIn(HashMap<Long, Paint> map, float px,
            int weight, int style) {
        long key = fontKey(px, weight, style);
        Paint p = map.get(key);
        if (p == null) {
            p = new Paint(Paint.ANTI_ALIAS_FLAG
                | Paint.SUBPIXEL_TEXT_FLAG);
            p.setTypeface(typeface(style, weight));
            p.setTextSize(px);
            String feat = "";
            StringBuilder s = new StringBuilder();
            int slot = faceId(style);
            if (slot > 0 && faceNoLig[slot])
                s.append(", 'calt' 0, 'liga' 0, 'clig' 0");
            else if ((style & 0x08) != 0)
                s.append(", 'liga' 0, 'clig' 0");
            if ((style & 0x20) != 0)
                s.append(", 'tnum' 1");
            if ((style & 0x40) != 0)
                s.append(", 'pwid' 1");
            if ((style & 0x80) != 0)
                s.append(", 'frac' 1");
            if (s.length() > 0)
                feat = s.substring(2);
            if (!feat.isEmpty())
                p.setFontFeatureSettings(feat);
            // White drawing is what lets isColor treat any non-white pixel as colour.
            p.setColor(0xffffffff);
            map.put(key, p);
        }
        return p;
    }

    /**
     * Lock-free read of the typeface cache; on a miss, typefaceMade builds the typeface under the
     * class lock and checks again.
     */
    public static Typeface typeface(int style, int weight) {
        long key = typefaceKey(faces, style, weight);
        Typeface tf = typefaces.get(key);
        if (tf != null)
            return tf;
        return typefaceMade(style, weight);
    }

    public static synchronized Typeface typefaceMade(int style, int weight) {
        long key = typefaceKey(faces, style, weight);
        Typeface tf = typefaces.get(key);
        if (tf != null)
            return tf;
        int slot = faceId(style);
        // A face slot's files are tried first; if the slot has none usable, the system family from
        // face is used with the weight and italic bit 1.
        tf = slot > 0
            ? faceTypeface(slot, weight, (style & 1) != 0)
            : null;
        if (tf == null)
            tf = Typeface.create(face(style), weight,
                (style & 1) != 0);
        typefaces.put(key, tf);
        return tf;
    }

    /**
     * faces fills the top word, so a face change misses old typefaces. Style bits outside
     * TYPEFACE_STYLE do not split the cache.
     */
    public static long typefaceKey(int faces, int style, int weight) {
        return ((long) faces << 32)
            | ((long) (style & TYPEFACE_STYLE) << 16)
            | (weight & 0xffff);
    }

    // Picks the given file whose weight is nearest; weight 0 is variable.
    public static Typeface faceTypeface(int slot, int weight, boolean italic) {
        // Strict < keeps the first closest file. For example weights [400, 700] and a request of
        // 600 give distances 200 and 100, picking 700, while a variable file scores 0 and wins.
        int index = 0;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < faceWeights[slot].size(); i++) {
            int v = faceWeights[slot].get(i);
            int dist = v == 0
                ? 0 : Math.abs(v - weight);
            if (dist < best) {
                best = dist;
                index = i;
            }
        }
        try {
            Font f = font(faceFiles[slot].get(index), weight,
                faceWeights[slot].get(index), italic);
            FontFamily fam = new FontFamily.Builder(f).build();
            return new Typeface.CustomFallbackBuilder(fam)
                .setStyle(new FontStyle(weight,
                    italic ? FontStyle.FONT_SLANT_ITALIC
                        : FontStyle.FONT_SLANT_UPRIGHT))
                .setSystemFallback(slot == 3 ? "monospace" : "sans-serif")
                .build();
        } catch (Exception e) {
            // Any failure makes typefaceMade fall back to the system family.
            return null;
        }
    }

    /**
     * Builds a Font from a File or a ByteBuffer source. The buffer is duplicated so the stored
     * buffer's position is not moved by each build. match 0 marks a variable font, which gets the
     * wght axis set to axis and reports axis as its weight.
     */
    public static Font font(Object file, int axis, int match,
            boolean italic) throws IOException {
        Font.Builder b = file instanceof File
            ? new Font.Builder((File) file)
            : new Font.Builder(((ByteBuffer) file).duplicate());
        if (match == 0)
            b.setFontVariationSettings("'wght' " + axis);
        return b.setWeight(match != 0 ? match : axis)
            .setSlant(italic ? FontStyle.FONT_SLANT_ITALIC
                : FontStyle.FONT_SLANT_UPRIGHT)
            .build();
    }

    public static Typeface face(int style) {
        if ((style & 2) != 0)
            return Typeface.MONOSPACE;
        if ((style & 4) != 0)
            return Typeface.SERIF;
        return Typeface.DEFAULT;
    }

    public static boolean given(int slot) {
        return faceFiles[slot] != null && !faceFiles[slot].isEmpty();
    }

    /**
     * Fills out with ascent and descent in density-independent units, a line height rounded from
     * the point size, then ascent and descent tall enough for Han text, and 1 in slot 5.
     */
    public static void fontMetrics(double sizePt, int weight, int style,
            double out[]) {
        float density = density();
        float pt = (float) sizePt;
        Paint p = paint(pt * density, weight, style);
        Paint.FontMetricsInt m = p.getFontMetricsInt();
        out[0] = -m.ascent / density;
        out[1] = m.descent / density;
        out[2] = Math.round(sizePt * 1.42);
        // Line metrics tall enough for Han text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Paint.FontMetricsInt asian =
                new Paint.FontMetricsInt();
            // Locale-aware metrics are used where the platform offers them, from API level 34;
            // older versions lay out one Han char with fallback line spacing instead.
            p.getFontMetricsIntForLocale(asian);
            out[3] = -asian.ascent / density;
            out[4] = asian.descent / density;
        } else {
            StaticLayout l = StaticLayout.Builder.obtain(
                HAN, 0, HAN.length(), new TextPaint(p),
                1048576)
                .setIncludePad(false)
                .setUseLineSpacingFromFallbacks(true).build();
            out[3] = -l.getLineAscent(0) / density;
            out[4] = l.getLineDescent(0) / density;
        }
        out[5] = 1;
    }

    public static File refFile(String name) {
        File dir = new File(
            Host.activity.getFilesDir(), "textdiff");
        dir.mkdirs();
        return new File(dir, name + ".png");
    }

    static Bitmap refBitmap;
    static Canvas refCanvas;
    static float refScale;

    /**
     * Starts a reference image at w*h scaled to pixels, filled with an opaque version of color.
     */
    public static void refBegin(double w, double h, double scale, int color) {
        refScale = (float) scale;
        refBitmap = Bitmap.createBitmap(
            (int) Math.round(w * scale), (int) Math.round(h * scale),
            Bitmap.Config.ARGB_8888);
        refCanvas = new Canvas(refBitmap);
        refCanvas.drawColor(0xff000000 | color);
    }

    /**
     * Draws text on the reference canvas with its line's left edge and baseline at (x, y) scaled.
     * meta gets the line width and then the ink bounds left, top, right and bottom, all in
     * unscaled units, and stays zero when no reference is open.
     */
    public static void refText(String text, double pt, int weight, int style,
            double x, double y, int color, double meta[]) {
        for (int i = 0; i < 5; i++)
            meta[i] = 0;
        if (refCanvas == null)
            return;
        float scale = refScale;
        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setTypeface(typeface(style, weight));
        tp.setTextSize((float) pt * scale);
        tp.setColor(0xff000000 | color);
        StaticLayout l = StaticLayout.Builder.obtain(
            text, 0, text.length(), tp,
            1048576)
            .setIncludePad(false)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
        float left = l.getLineLeft(0);
        refCanvas.save();
        refCanvas.translate((float) x * scale - left,
            (float) y * scale - l.getLineBaseline(0));
        l.draw(refCanvas);
        refCanvas.restore();
        meta[0] = l.getLineWidth(0) / scale;
        Rect b = new Rect();
        tp.getTextBounds(text, 0, text.length(), b);
        meta[1] = b.left / scale;
        meta[2] = b.top / scale;
        meta[3] = b.right / scale;
        meta[4] = b.bottom / scale;
    }

    /**
     * Writes a PNG into the textdiff folder under the app's files directory; any failure is logged
     * and returns false.
     */
    public static boolean save(Bitmap bmp, String name) {
        try (FileOutputStream out = new FileOutputStream(refFile(name))) {
            return bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Host.log("textdiff: " + name + ": " + e);
            return false;
        }
    }

    /**
     * Saves and recycles the reference bitmap, closing it so refText does nothing until the next
     * refBegin.
     */
    public static boolean refEnd(String name) {
        if (refBitmap == null)
            return false;
        boolean ok = save(refBitmap, name);
        refBitmap.recycle();
        refBitmap = null;
        refCanvas = null;
        return ok;
    }

    /**
     * Records a name so the next frameDrawn() captures exactly one frame under it.
     */
    public static boolean refFrame(String name) {
        frameName = name;
        return true;
    }

    public static String takeFrameName() {
        String name = frameName;
        frameName = null;
        return name;
    }

    /**
     * Reads the whole GL framebuffer as RGBA, so it must run on the GL thread after drawing, and
     * saves it flipped upright.
     */
    public static void frameDrawn(String name) {
        int w = Host.view.getWidth(), h = Host.view.getHeight();
        ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4)
            .order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA,
            GLES20.GL_UNSIGNED_BYTE, buf);
        Bitmap src = Bitmap.createBitmap(w, h,
            Bitmap.Config.ARGB_8888);
        src.copyPixelsFromBuffer(buf);
        // GL rows come bottom-up.
        Matrix m = new Matrix();
        m.preScale(1, -1);
        Bitmap flipped = Bitmap.createBitmap(src, 0, 0, w, h, m, false);
        save(flipped, name);
        src.recycle();
        flipped.recycle();
    }

    public static void frameDrawn() {
        String name = takeFrameName();
        if (name != null)
            frameDrawn(name);
    }
}
