package dev.invar;
import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native views the app shows, and the request bodies the site reads.
 */
public final class NativeViews {
    static volatile int textureMost;
    static final AtomicInteger next = new AtomicInteger();
    /**
     * One array is shared by every caller, so it must never be written to.
     */
    static final float[] WHOLE = {0.0F, 1.0F};

    /**
     * A WebView showing the given HTML, served from PAGE_HOST; a page taller than partMost() is drawn
     * one part at a time.
     */
    public static final class Page extends NView {
        static volatile String PAGE_HOST = "page.mbui.invalid";
        // Scrolls the page to $ CSS pixels at once.
        static final String SCROLL_TOP = "try{scrollTo({top:$,behavior:'instant'})}catch(e){scrollTo(0,$)}";
        // Top of the drawn part in pixels, or -1 while the whole page is drawn.
        int partTop = -1;
        final byte[] page;

        public Page(int id, String html) {
            super(id, 2);
            page = html.getBytes(StandardCharsets.UTF_8);
        }

        /**
         * One pixel of rounding is tolerated between the scroll position and the part top.
         */
        private boolean atPart(int scrollY) {
            return Math.abs(scrollY - partTop) <= 1;
        }

        /** The tallest part drawn at once: three view heights, within the texture limit. */
        public static int partMost() {
            // With view height 1000 and textureMost 4096 this is 3000. 2048 is used while
            // textureMost is unset, and also while the view has no height.
            int most = textureMost > 0 ? textureMost : 2048;
            View view = Host.view;
            int height = view != null ? view.getHeight() : 0;
            return height > 0 ? Math.min(height * 3, most) : most;
        }

        @Override
        public void control(int op, double a) {
            if (op == 21) {
                grabPage();
                return;
            }
            if (op == 23) {
                cancelGrab();
            }
        }

        @Override
        public void destroy() {
            grab.close();
            if (web != null) {
                // The view is taken out of its frame before it is destroyed.
                clip.removeView(web);
                web.destroy();
            }
            web = null;
        }

        @Override
        public float[] drawnPart(int screen) {
            // These are fractions of the view height. Scroll 3000, screen 3000 and height 9000
            // give {0.333, 0.333}. If the scroll drifted from the part, a scroll back is posted
            // and this frame still uses the current position.
            float height = at[3];
            if (partTop >= 0 && web != null && !(height <= 0.0F)) {
                int scrollY = web.getScrollY();
                if (!atPart(scrollY)) {
                    web.post(this::scrollToPart);
                }
                if (NativeViews.drawLog()) {
                    Host.log("VIEWPIC " + id + " scrolled " + scrollY + " part " + partTop + " tall " + screen + " of "
                            + height + " page " + Math.round(web.getContentHeight() * Host.view.density));
                }
                return new float[]{scrollY / height, screen / height};
            }
            return WHOLE;
        }

        @Override
        public void make(Context ctx) {
            web = new WebView(ctx);
            web.setBackgroundColor(Color.WHITE);
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setDomStorageEnabled(false);
            settings.setOffscreenPreRaster(true);
            bridge(web);
            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    Page.this.pageLoaded();
                    // Only the first finish moves loading to loaded. A failed state of -1 stays
                    // failed.
                    if (Page.this.state == 0) {
                        Page.this.state = 1;
                        Page.this.framed = 1.0;
                        Host.log("view " + Page.this.id + ": page loaded (" + Page.this.bytes + " bytes of HTML)");
                    }
                    Page.this.stood();
                    Page.this.pageReady(view);
                    Host.requestFrame();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Page.this.pageStarted();
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (request.isForMainFrame()) {
                        Page.this.state = -1;
                        Host.log("view " + Page.this.id + ": the page failed: " + error.getDescription());
                        Page.this.tell(-1);
                        Host.requestFrame();
                    }
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Other hosts load normally. On PAGE_HOST only the main frame gets the HTML,
                    // and every subresource gets 404.
                    if (!PAGE_HOST.equals(request.getUrl().getHost())) {
                        return null;
                    }
                    if (!request.isForMainFrame()) {
                        return Site.text(404, "");
                    }
                    return new WebResourceResponse("text/html", "utf-8", 200, "OK", new LinkedHashMap<>(),
                            new ByteArrayInputStream(Page.this.page));
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Every navigation the page starts is refused, so the view keeps showing the
                    // given HTML.
                    return true;
                }
            });
            bytes = page.length;
            clip.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            web.loadUrl("https://" + PAGE_HOST + "/");
        }

        @Override
        public void moved() {
            if (web != null) {
                // The page is parted when the drawn part is at least half a pixel shorter than the
                // view height.
                boolean parted = at[10] < at[3] - 0.5F;
                boolean wasParted = partTop >= 0;
                int top = parted ? Math.round(at[9]) : -1;
                boolean changed = top != partTop;
                partTop = top;
                // On leaving parted mode the page scrolls back to the top, and the scrollbar comes
                // back.
                if (parted != wasParted) {
                    web.setVerticalScrollBarEnabled(!parted);
                    if (!parted) {
                        script(SCROLL_TOP.replace("$", "0"));
                    }
                }
                scrollToPart();
                // A new part is reported only when its top moved while parted.
                if (changed && parted) {
                    drawnAgain();
                }
            }
        }

        @Override
        public boolean partDrawn() {
            if (partTop >= 0 && web != null && !atPart(web.getScrollY())) {
                return false;
            }
            return true;
        }

        // Keeps the drawn part while it still covers what is seen, else centers it on the seen rows.
        @Override
        public void partOf(float[] to, float[] box, boolean leap) {
            float height = to[3];
            float most = partMost();
            if (height <= most) {
                super.partOf(to, box, leap);
                return;
            }
            float top;
            // The old part is kept only if it was full height, and it is clamped so it does not
            // run past the page end.
            if (box != null && Math.abs(box[10] - most) < 0.5F) {
                top = Math.min(box[9], height - most);
            } else {
                top = -1.0F;
            }
            float seenTop = Math.max(0.0F, to[5] - to[1]);
            float seenBottom = Math.min(height, to[7] - to[1]);
            if (leap && seenBottom > seenTop) {
                // The margin is a quarter of the spare rows. With most 3000 and 1000 rows seen, it
                // is 500. The kept part must reach that far above the seen rows, unless it starts
                // at 0. It must also reach that far below them, unless it ends at the page end.
                // Otherwise the part is centered: seen rows 4000..5000 give top 3000.
                float margin = (most - (seenBottom - seenTop)) / 4.0F;
                if (top >= 0.0F && (top <= 0.0F || seenTop - top >= margin)) {
                    float end = top + most;
                    if (!(end >= height) && !(end - seenBottom >= margin)) {
                        top = Math.max(0.0F, Math.min(height - most, Math.round((seenTop + seenBottom - most) / 2.0F)));
                    }
                } else {
                    top = Math.max(0.0F, Math.min(height - most, Math.round((seenTop + seenBottom - most) / 2.0F)));
                }
            } else if (top < 0.0F) {
                top = 0.0F;
            }
            to[9] = Math.round(top);
            to[10] = most;
        }

        public void scrollToPart() {
            if (web != null && partTop >= 0 && !atPart(web.getScrollY())) {
                // scrollTo takes CSS pixels, so the device-pixel top is divided by density.
                script(SCROLL_TOP.replace("$", Float.toString(partTop / Host.view.density)));
            }
        }
    }

    /**
     * A native view the app shows, known by its id and kind.
     */
    public static class NView {
        final int id;
        final int kind;
        volatile double duration = -1;
        volatile double position, buffered, buffering, bytes, framed, ended, nw, nh;
        volatile double playing;
        volatile boolean closed;
        volatile boolean unsettled;
        final float[] at = new float[15];
        private final double[] stoodSaid = new double[10], stoodNow = new double[10];
        private int stoodState = Integer.MIN_VALUE;
        private final AtomicBoolean stoodAsked = new AtomicBoolean();
        private boolean told;
        volatile int state; // -1 failed, 0 loading, 1 loaded
        final ConcurrentLinkedQueue<String> said = new ConcurrentLinkedQueue<>();
        MutableContextWrapper context;
        TouchFrame clip;
        View content;
        WebView web;
        Picture picture;
        private boolean placedOnce, doneOnce, drawnSaid;
        boolean pendingShown;
        float[] pendingTo;
        final ArrayList<String> scripts = new ArrayList<>();
        // Whether the page is in, so queued scripts can run on it.
        boolean there;
        final GrabState grab = new GrabState();
        public NView(int id, int kind) {
            this.id = id;
            this.kind = kind;
        }
        boolean shown, movedNow, toldShown;
        float[] toldTo;
        volatile float[] lastTo;
        /** How many times the view's part was drawn anew. */
        int partsShown;

        public void askApp(Runnable ask) {
            Host.view.toApp(() -> {
                boolean dead;
                // closed is read under the same lock tell() uses. The view is reported only if it
                // was open before ask ran.
                synchronized (this) {
                    dead = closed;
                }
                ask.run();
                if (!dead) {
                    Native.outside(2, id, 0);
                }
            });
        }
        public void bridge(WebView v) {
            v.addJavascriptInterface(new Bridge(), "mbuiHost");
        }
        public void cancelGrab() {
            grab.cancel();
        }
        public void commitGrab(int seq, byte[] png, String said) {
            if (closed) return;
            int answered = grab.commit(seq, png);
            // Only 1 or -1 are reported. Any other answer sends nothing.
            if (answered == 1) {
                if (said != null) Host.log(said);
                Native.tell(6, id, 1);
            } else if (answered == -1) {
                Native.tell(6, id, -1);
            }
        }
        public void control(int op, double a) {
        }
        public void destroy() {
        }
        public void drawnAgain() {
            partsShown++;
            drawnSaid = false;
            drawnWhenBoth();
        }
        public float[] drawnPart(int screen) {
            return WHOLE;
        }
        public void drawnWhenBoth() {
            // drawnSaid keeps this to one signal per part, until drawnAgain clears it.
            if (placedOnce && doneOnce && !drawnSaid && clip != null && !closed && picture != null) {
                drawnSaid = true;
                picture.sayPart = partsShown;
                if (kind != 1) {
                    clip.sayNext = true;
                    clip.invalidate();
                } else {
                    picture.sayAfter = Long.MIN_VALUE;
                }
            }
        }
        public void finishGrab(int seq, byte[] png, String said) {
            Host.main.post(() -> commitGrab(seq, png, said));
        }
        public void grabPage() {
            // Each grab gets a sequence number. A size of zero still answers that number, with no
            // PNG.
            int seq = grab.begin();
            if (web == null || web.getWidth() == 0 || web.getHeight() == 0) {
                commitGrab(seq, null, null);
                return;
            }
            Bitmap map = null;
            try {
                map = Bitmap.createBitmap(web.getWidth(), web.getHeight(), Bitmap.Config.ARGB_8888);
                web.draw(new Canvas(map));
                Bitmap drawn = map;
                // Compressed off the main thread; the bitmap is recycled there.
                new Thread(() -> {
                    byte[] png = null;
                    try {
                        // Compression is skipped once a newer grab or a cancel has made this one
                        // stale.
                        if (grab.isCurrent(seq)) {
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            if (drawn.compress(Bitmap.CompressFormat.PNG, 100, out)) png = out.toByteArray();
                        }
                    } catch (Throwable t) {
                        Host.log("view " + id + ": page not grabbed: " + t);
                    } finally {
                        // The bitmap is recycled whether or not compression ran or failed.
                        drawn.recycle();
                    }
                    finishGrab(seq, png, png != null ? "view " + id + ": page grabbed (" + png.length + " bytes)" : null);
                }, "mbui-grab").start();
            } catch (Throwable t) {
                // If drawing fails before the thread starts, the bitmap is recycled here instead.
                if (map != null) map.recycle();
                Host.log("view " + id + ": page not grabbed: " + t);
                commitGrab(seq, null, null);
            }
        }
        public void make(Context ctx) {
        }
        public void moved() {
        }
        public void pageLoaded() {
            there = true;
            runScripts();
        }
        public void pageReady(WebView finished) {
            // Tells the page ready once its current state is drawn, or at once when it is not on screen.
            if (finished == null) return;
            // A view that is hidden or has no size would not draw, so it is told ready at once.
            if (finished.isShown() && finished.getWidth() != 0
                    && finished.getHeight() != 0) {
                finished.postVisualStateCallback(id, new WebView.VisualStateCallback() {
                    @Override
                    public void onComplete(long requestId) {
                        tell(1);
                    }
                });
            } else {
                tell(1);
            }
        }
        public void pageStarted() {
            // Scripts queued from here on wait for the new page to finish.
            there = false;
        }
        public boolean partDrawn() {
            return true;
        }
        public void partOf(float[] to, float[] box, boolean leap) {
            to[9] = 0;
            to[10] = to[3];
        }
        public void pictureAnew() {
            picture.w = 0;
            picture.h = 0;
            if (clip != null) clip.invalidate();
        }
        public void runScripts() {
            if (!there || web == null || closed) return;
            for (String sc : scripts) web.evaluateJavascript(sc, null);
            // Scripts are kept until the page is there, then run once in order.
            scripts.clear();
        }
        public void say(String json) {
            said.add(json);
            Host.requestFrame();
        }
        public void script(String js) {
            // The queue is touched only on the main thread.
            Host.main.post(() -> {
                if (closed) return;
                scripts.add(js);
                runScripts();
            });
        }
        public void stood() {
            MBView activity = Host.view;
            MBView current = activity;
            if (closed || current == null) return;
            // At most one check is queued at a time. The flag is cleared before reading, so a
            // change made while the check runs queues another.
            if (stoodAsked.compareAndSet(false, true)) {
                current.toApp(() -> {
                    stoodAsked.set(false);
                    if (closed) return;
                    int st = info(id, stoodNow);
                    // The app is told only when the state or the values differ from the last ones
                    // told.
                    if (st == stoodState && Arrays.equals(stoodNow, stoodSaid)) return;
                    stoodState = st;
                    System.arraycopy(stoodNow, 0, stoodSaid, 0, stoodNow.length);
                    Native.outside(13, id, 0);
                });
            }
        }
        public void tell(int state) {
            synchronized (this) {
                // Only the first tell goes through. Later ones, and any after close, are dropped.
                if (told || closed) return;
                told = true;
            }
            Host.view.toApp(() -> Native.outside(2, id, state));
            Host.main.post(() -> {
                // The drawn signal waits until both the placement and this tell have happened.
                doneOnce = true;
                drawnWhenBoth();
            });
            stood();
        }
        public boolean where() {
            float[] current = at;
            float[] recorded = lastTo;
            if (recorded == null) return true;
            // Only the first eight values are compared, to half a pixel. With nothing recorded,
            // the view counts as in place.
            for (int i = 0; i < 8; i++) {
                if (Math.abs(current[i] - recorded[i]) >= 0.5f) return false;
            }
            return true;
        }
        /**
         * The calls the page's scripts make through the mbuiHost object.
         */
        public final class Bridge {
            @JavascriptInterface
            public void post(String msg) {
                // JavascriptInterface calls arrive on a background thread. The message goes out as
                // {"said": msg}, and one that cannot be wrapped is dropped.
                if (!closed && msg != null) {
                    try {
                        JSONObject o = new JSONObject();
                        o.put("said", msg);
                        NView.this.say(o.toString());
                    } catch (JSONException e) {
                        return;
                    }
                    Host.main.post(() -> {
                        // A page that can post is loaded, so queued scripts may run.
                        there = true;
                        runScripts();
                    });
                }
            }
        }
    }

    public interface Answers {
        void answer(byte[] body, double readMs, boolean err);
    }

    /** A request body read from the queue the site fills. In event mode, while nothing new has come
     * after a finished line, it hands out a comment line so the reader does not block. */
    public static final class Body extends InputStream {
        final Site site;
        final Site.Req q;
        byte[] cur;
        int at;
        boolean told, ended, events, gave;
        byte lastByte;

        public Body(Site site, Site.Req q) {
            this.site = site;
            this.q = q;
        }

        private boolean next() throws IOException {
            // Empty chunks are skipped by looping. After END or a queued IOException, every later
            // call returns false without taking from the queue again.
            while (cur == null || at >= cur.length) {
                if (ended) return false;
                Object item;
                try {
                    item = q.body.take();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
                if (item == Site.END) {
                    ended = true;
                    return false;
                }
                if (item instanceof IOException) {
                    ended = true;
                    throw (IOException) item;
                }
                cur = (byte[]) item;
                at = 0;
                // The queued byte count drops by a chunk's length only when that chunk is taken,
                // not when it is read.
                q.waiting.addAndGet(-cur.length);
            }
            return true;
        }
        @Override
        public int read() throws IOException {
            // Masking gives 0..255, so a 0xFF byte is not mistaken for -1, the end of the stream.
            return next() ? cur[at++] & 0xff : -1;
        }
        @Override
        public int read(byte[] dst, int off, int len) throws IOException {
            // Outside event mode, and for any read not just after a real chunk ending in a
            // newline, this falls through and blocks in next() as usual.
            if (len == 0) return 0;
            // In event mode, when the last real chunk ended in a newline and nothing more is
            // queued, this hands out one comment line so the reader does not block. For len 5 it
            // returns ":   \n". For len 1 it returns just "\n". Clearing gave lets only one filler
            // follow each real chunk. The next read then blocks for data.
            if (events && gave && lastByte == '\n'
                    && (cur == null || at >= cur.length) && q.body.isEmpty() && !ended) {
                gave = false;
                if (len == 1) {
                    dst[off] = '\n';
                } else {
                    dst[off] = ':';
                    Arrays.fill(dst, off + 1, off + len - 1, (byte) ' ');
                    dst[off + len - 1] = '\n';
                }
                return len;
            }
            if (!next()) return -1;
            int got = Math.min(len, cur.length - at);
            System.arraycopy(cur, at, dst, off, got);
            at += got;
            gave = true;
            lastByte = dst[off + got - 1];
            return got;
        }
        @Override
        public int available() {
            return cur == null ? 0 : cur.length - at;
        }
        @Override
        public void close() {
            // The site hears of an early close only once, and never after END or a queued error
            // has ended the stream.
            if (!ended && !told) {
                told = true;
                site.reqs.remove(Integer.valueOf(q.id));
                site.say("{\"gone\":" + q.id + "}");
            }
            ended = true;
        }
    }

    public interface Direct {
        Runnable read(String in, long cycle, int col, Answers answers);
    }
}
