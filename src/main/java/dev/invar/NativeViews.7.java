package dev.invar;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES20;
import android.view.Choreographer;
import android.view.Surface;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// The native views the host draws: a Site is a web page served through the app, a Read a block of bytes a video
/// streams from, a Picture a texture a producer paints into.
public final class NativeViews {
    /// the whole of a picture, as a part (start, end)
    static final float[] WHOLE = {0.0F, 1.0F};
    /// surface textures let go of, with the picture each belonged to
    private static final ConcurrentLinkedQueue<Object[]> doneWith = new ConcurrentLinkedQueue<>();

    public static final class Site extends NView {
        /// the site's reserved host - requests to it are answered by the app, everything else is WebKit's
        static volatile String HOST = "preview.mbui.invalid";

        /// marks the end of a body
        static final Object END = new Object();
        /// splits Set-Cookie values joined with ", " - only where the next part starts a new name=
        static final Pattern COOKIES_JOINED = Pattern.compile(",\\s*(?=[!#$%&'*+.^_`|~0-9A-Za-z-]+=)");
        /// whether the page can go back or forward
        volatile boolean back, forward;
        /// requests the page is waiting on, by id
        final ConcurrentHashMap<Integer, Req> reqs = new ConcurrentHashMap<>();
        /// how long a page waits for a head before it is reported late, and the cap on body bytes handed over
        /// but not yet read
        volatile long headWaitMs = 60000, backlog = 32L << 20;
        final AtomicInteger nextReq = new AtomicInteger();

        /// where the page is and what it is called
        volatile String path, title = "";

        volatile boolean loading = true;

        /// the page's scale on screen
        float scale = 1f;

        /// the path first loaded
        final String start;

        public Site(int id, String start) {
            super(id, 3);
            // An empty start path loads the site root.
            if (start.isEmpty()) {
                start = "/";
            }
            this.start = start;
            this.path = start;
        }

        /// a url's path with its query
        public static String pathOf(Uri uri) {
            String encodedPath = uri.getEncodedPath();
            String encodedQuery = uri.getEncodedQuery();
            return (encodedPath == null || encodedPath.isEmpty() ? "/" : encodedPath)
                    .concat(encodedQuery != null ? "?".concat(encodedQuery) : "");
        }

        public static String reason(int status) {
            // 201 gives "OK", 404 "Not Found", 503 "Error", and 400 or 302 "Status".
            if (status >= 200 && status < 300) {
                return "OK";
            }
            if (status == 404) {
                return "Not Found";
            }
            if (status >= 500) {
                return "Error";
            }
            return "Status";
        }

        /// a plain-text answer
        public static WebResourceResponse text(int status, String s) {
            // A null text gives an empty body.
            return new WebResourceResponse("text/plain", "utf-8", status, reason(status), new LinkedHashMap<>(),
                    new ByteArrayInputStream((s == null ? "" : s).getBytes(StandardCharsets.UTF_8)));
        }

        /// hands a request to the app and waits for its head; the body streams in after
        public WebResourceResponse answer(WebResourceRequest request) {
            Req req = new Req(nextReq.incrementAndGet());
            // Always the https form, whatever scheme WebKit asked with, so cookie lookups and
            // stores agree on one url.
            req.url = "https://" + HOST + pathOf(request.getUrl());
            reqs.put(req.id, req);
            boolean page = request.isForMainFrame();
            JSONArray headers = new JSONArray();
            boolean hasCookie = false;
            for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
                // A request counts as a page if it is for the main frame or accepts text/html
                // first.
                if (entry.getKey().equalsIgnoreCase("accept") && entry.getValue().startsWith("text/html")) {
                    page = true;
                }
                if (entry.getKey().equalsIgnoreCase("cookie")) {
                    hasCookie = true;
                }
                headers.put(new JSONArray().put(entry.getKey()).put(entry.getValue()));
            }
            // WebKit leaves out cookies on intercepted requests, so they come from the cookie store
            if (!hasCookie) {
                String cookie = CookieManager.getInstance().getCookie(req.url);
                if (cookie != null && !cookie.isEmpty()) {
                    headers.put(new JSONArray().put("Cookie").put(cookie));
                }
            }
            try {
                String ask = new JSONObject().put("req", req.id).put("method", request.getMethod())
                        .put("path", pathOf(request.getUrl())).put("headers", headers).put("page", page)
                        .toString();
                askApp(() -> said.add(ask));
            } catch (JSONException e) {
                // Nothing was sent to the app, so the entry is dropped here and WebKit gets a 500
                // with the error text.
                reqs.remove(req.id);
                return text(500, e.toString());
            }
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(headWaitMs);
            synchronized (req) {
                boolean late = false;
                while (!req.headed && !req.failed && !closed) {
                    long left = deadline - System.nanoTime();
                    // Past the deadline, "late" is said once and the wait goes on in 250 ms
                    // slices. Only a head, a failure, a close or an interrupt ends it.
                    if (left <= 0L && !late) {
                        say("{\"late\":" + req.id + "}");
                        late = true;
                    }
                    long waitMs = 250L;
                    try {
                        if (!late) {
                            // Never lets the wait reach 0, since wait(0) would block with no
                            // timeout; with 1.5 ms left, 1 + 1 waits 2 ms. Slices of at most 250
                            // ms let a close be noticed.
                            waitMs = Math.min(250L, left / 1000000L + 1L);
                        }
                        req.wait(waitMs);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            // Reached on failure, close or interrupt. Only a close or an interrupt says "gone",
            // because end() has already told the app about a failure.
            if (!req.headed) {
                reqs.remove(req.id);
                if (!req.failed) {
                    say("{\"gone\":" + req.id + "}");
                }
                return text(502, req.failed ? req.error : "closed");
            }
            String contentType = null;
            for (Map.Entry<String, String> entry : req.headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase("content-type")) {
                    contentType = entry.getValue();
                }
            }
            if (contentType == null) {
                contentType = "application/octet-stream";
            }
            // "text/html; charset=\"utf-8\"" gives mime "text/html" and encoding utf-8. With no
            // charset the encoding is null. The last content-type header wins.
            String mime = contentType.split(";")[0].trim();
            Matcher matcher = Pattern.compile("charset=([^;]+)").matcher(contentType);
            String encoding = matcher.find() ? matcher.group(1).trim().replace("\"", "") : null;
            // WebKit takes no redirects or out-of-range statuses from an intercepted answer
            int status = req.status;
            // Redirects and out-of-range statuses become 200; for example 302 and 101 both become
            // 200, while 404 stays.
            if (status < 200 || status > 599 || status >= 300 && status <= 399) {
                status = 200;
            }
            boolean compressed = false;
            for (Map.Entry<String, String> entry : req.headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase("content-encoding")
                        && !entry.getValue().equalsIgnoreCase("identity")) {
                    compressed = true;
                }
            }
            Body body = new Body(this, req);
            // Only an uncompressed event stream is marked; any content-encoding but identity
            // counts as compressed.
            body.events = mime.equals("text/event-stream") && !compressed;
            return new WebResourceResponse(mime, encoding, status, reason(status), req.headers, body);
        }

        /// a piece of a request's body from the app
        public void chunk(int id, byte[] bytes) {
            Req req = reqs.get(id);
            if (req != null && !req.over && bytes.length != 0) {
                // The chunk that crosses the backlog is not queued, and the request stays over.
                // Later chunks for it are dropped, and the app hears "slow" once.
                if (req.waiting.addAndGet(bytes.length) > backlog) {
                    req.over = true;
                    say("{\"slow\":" + req.id + "}");
                    return;
                }
                req.body.add(bytes);
            }
        }

        /// the page's place, JSON
        public String state() {
            try {
                return new JSONObject().put("path", path).put("back", back).put("forward", forward)
                        .put("loading", loading).put("title", title)
                        .put("cookies", true).toString();
            } catch (JSONException e) {
                return null;
            }
        }

        /// notes where the page now is and asks for a frame; loading is left as it was when null
        public void moved(WebView view, Boolean loading) {
            String url = view.getUrl();
            if (url != null) {
                Uri uri = Uri.parse(url);
                // Pages on HOST keep only path and query; any other page keeps its full url.
                path = HOST.equals(uri.getHost()) ? pathOf(uri) : url;
            }
            back = view.canGoBack();
            forward = view.canGoForward();
            if (loading != null) {
                this.loading = loading;
            }
            String title = view.getTitle();
            this.title = title == null ? "" : title;
            Host.requestFrame();
        }

        /// one request the page is waiting on - the app's head settles it, its body follows in chunks, END ends it
        public static final class Req {

            final int id;
            String url;
            int status;
            /**
             * Headed, failed, status and error are set and read under the Req's own lock.
             */
            boolean headed, failed;
            volatile boolean over;
            final LinkedHashMap<String, String> headers = new LinkedHashMap<>(); // arrival order, repeated headers joined with ", "
            String error;                                 // why the request failed, sent as the 502's body
            final LinkedBlockingQueue<Object> body = new LinkedBlockingQueue<>();
            /// body bytes handed over but not yet read; past the backlog the request is marked over
            final AtomicLong waiting = new AtomicLong();

            public Req(int id) {
                this.id = id;
            }
        }

        /// an offscreen WebView whose requests to HOST are answered by the app; leaving the site is the app's to decide
        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public void make(Context it) {
            web = new WebView(it);
            web.setBackgroundColor(Color.WHITE);
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setOffscreenPreRaster(true);
            CookieManager.getInstance().setAcceptCookie(true);
            bridge(web);
            web.setWebViewClient(new WebViewClient() {
                @Override
                public void doUpdateVisitedHistory(WebView it, String url, boolean reloaded) {
                    moved(it, null);
                }

                @Override
                public void onPageFinished(WebView it, String url) {
                    pageLoaded();
                    // the first page loaded
                    if (state == 0) {
                        state = 1;
                        framed = 1;
                        Host.log("view " + id + ": site page loaded (" + path + ")");
                    }
                    stood();
                    pageReady(it);
                    moved(it, false);
                }

                @Override
                public void onPageStarted(WebView it, String url, Bitmap icon) {
                    pageStarted();
                    moved(it, true);
                }

                @Override
                public void onReceivedError(WebView it, WebResourceRequest request, WebResourceError error) {
                    // Only a main-frame error before the first page loads is told.
                    if (request.isForMainFrame() && state == 0) {
                        tell(-1);
                    }
                }

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView it, WebResourceRequest request) {
                    // Null leaves the request to WebKit. answer() blocks this call until a head,
                    // failure or close.
                    return HOST.equals(request.getUrl().getHost()) ? answer(request) : null;
                }

                /// the site's own pages, subframes and about: load here; any other top navigation is blocked and
                /// told to the app
                @Override
                public boolean shouldOverrideUrlLoading(WebView it, WebResourceRequest request) {
                    Uri url = request.getUrl();
                    // Returning false lets the WebView load it, and true blocks it.
                    if (HOST.equals(url.getHost()) && ("https".equals(url.getScheme()) || "http".equals(url.getScheme()))) {
                        return false;
                    }
                    if (!request.isForMainFrame()) {
                        return false;
                    }
                    if ("about".equals(url.getScheme())) {
                        return false;
                    }
                    // data:, blob: and javascript: are blocked without telling
                    String scheme = url.getScheme();
                    if ("data".equals(scheme) || "blob".equals(scheme) || "javascript".equals(scheme)) {
                        return true;
                    }
                    try {
                        say(new JSONObject().put("leave", url.toString()).toString());
                    } catch (JSONException ignored) {
                    }
                    return true;
                }
            });
            // sized in moved()
            clip.addView(web, new FrameLayout.LayoutParams(0, 0));
            web.loadUrl("https://" + HOST + start);
        }

        @Override
        public void moved() {
            if (web == null) {
                return;
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) web.getLayoutParams();
            // The WebView is laid out at the view's size divided by scale, then scaled about its
            // top-left corner. At 1080 wide and scale 2 it lays out at 540 and draws at 1080.
            int targetWidth = Math.round(at[2] / scale);
            int targetHeight = Math.round(at[3] / scale);
            // Layout params are only set on a change, so an unchanged size does not ask for a new
            // layout.
            if (lp.leftMargin != 0 || lp.topMargin != 0 || lp.width != targetWidth || lp.height != targetHeight) {
                lp.leftMargin = 0;
                lp.topMargin = 0;
                lp.width = targetWidth;
                lp.height = targetHeight;
                web.setLayoutParams(lp);
            }
            web.setPivotX(0);
            web.setPivotY(0);
            web.setScaleX(scale);
            web.setScaleY(scale);
        }

        /// fails every waiting request and drops the WebView
        @Override
        public void destroy() {
            grab.close();
            // Wakes any answer() still waiting, which then returns a 502 "closed". END also lets
            // any body reader finish.
            for (Req req : reqs.values()) {
                synchronized (req) {
                    req.failed = true;
                    req.error = "closed";
                    req.notifyAll();
                }
                req.body.add(END);
            }
            reqs.clear();
            if (web != null) {
                clip.removeView(web);
                web.destroy();
            }
            web = null;
        }

        /// the app's end of a request: an empty error ends the body, any other fails it
        public void end(int id, String error) {
            // Removed first, so later chunks and heads for this id are ignored. The error must be
            // non-null, and an empty one means a normal end.
            Req r = reqs.remove(id);
            if (r == null) {
                return;
            }
            synchronized (r) {
                if (!r.headed) {
                    r.failed = true;
                    r.error = error.isEmpty() ? "no answer" : error;
                    r.notifyAll(); // the waiting answer() returns a 502 with this reason
                    return;
                }
            }
            // Headed, so answer() has returned, and the reader of the body sees END or this
            // IOException.
            r.body.add(error.isEmpty() ? END : new IOException(error)); // a failure after the head ends the body with an error
        }

        /// the app's head for a request: its status and headers, as a JSON array of [name, value] pairs
        public void head(int id, int status, String headJson) {
            Req r = reqs.get(id);
            if (r == null) {
                return;
            }
            try {
                org.json.JSONArray pairs = new org.json.JSONArray(headJson);
                CookieManager cookies = CookieManager.getInstance();
                for (int k = 0; k < pairs.length(); k++) {
                    org.json.JSONArray pair = pairs.getJSONArray(k);
                    String key = pair.getString(0), value = pair.getString(1);
                    // Keys are kept as sent, so names differing only in case stay separate
                    // entries. A second "X-A" is appended to the first with ", ".
                    r.headers.put(key, r.headers.containsKey(key) ? r.headers.get(key) + ", " + value : value);
                    if (key.equalsIgnoreCase("set-cookie")) {
                        // Each cookie goes into the store under r.url, the same https form of the
                        // url that answer() reads cookies from.
                        for (String one : COOKIES_JOINED.split(value)) {
                            cookies.setCookie(r.url, one);
                        }
                    }
                }
            } catch (org.json.JSONException strange) {
                // unreadable headers are dropped; the head still settles below
            }
            synchronized (r) {
                r.status = status;
                r.headed = true;
                r.notifyAll();
            }
        }

        /// 21 grabs the page, 23 cancels a grab; 5 back, 6 forward, 7 reload, 8 sets the scale
        @Override
        public void control(int command, double value) {
            // Grabs work even with no WebView; the other commands need one.
            if (command == 21) {
                grabPage();
                return;
            }
            if (command == 23) {
                cancelGrab();
                return;
            }
            if (web == null) {
                return;
            }
            int cmd = command;
            if (cmd == 5) { // back
                if (web.canGoBack()) {
                    web.goBack();
                }
            } else if (cmd == 6) { // forward
                if (web.canGoForward()) {
                    web.goForward();
                }
            } else if (cmd == 7) { // reload
                web.reload();
            } else if (cmd == 8 && value > 0) { // scale
                scale = (float) value;
                moved();
            }
        }
    }

    /// one block of a video's bytes, filled as it arrives
    public static final class Read {
        volatile boolean done;
        boolean failed;
        boolean gone;
        volatile int got;
        int users;
        final int id;
        final long offset;
        final int length;
        final int block;
        final int blocks;
        final byte[] data;
        long heard;

        public Read(int id, long offset, int length, int block, int blocks) {
            this.id = id;
            this.offset = offset;
            this.length = length;
            this.block = block;
            this.blocks = blocks;
            data = new byte[length];
            heard = System.nanoTime();
        }

        /// copies what has arrived at position into buffer, waiting until something has; 0 when the block ended
        /// short of it
        public synchronized int take(Video video, Video.Pace pace, long position, byte[] buffer, int start, int count)
                throws InterruptedIOException {
            try {
                // From is the index into data; with offset 1000 and position 1100 it is 100. If
                // got is 300, up to 200 bytes are copied.
                int from = (int) (position - offset);
                boolean counted = false;
                try {
                    // Wakes every 250 ms to check video.closed, even if nothing notifies.
                    while (got <= from && !done) {
                        if (video.closed) {
                            throw new InterruptedIOException("view " + video.id + " closed");
                        }
                        // the player stalls on bytes: counted while it waits
                        if (pace.player && !counted) {
                            counted = true;
                            video.bytesWaited.incrementAndGet();
                            video.stood();
                        }
                        wait(250L);
                    }
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                } finally {
                    if (counted) {
                        video.bytesWaited.decrementAndGet();
                        video.stood();
                    }
                }
                if (got > from) {
                    int taken = Math.min(count, got - from);
                    System.arraycopy(data, from, buffer, start, taken);
                    return taken;
                }
                if (failed) {
                    throw new IOException("view " + video.id + ": the read at " + offset + " failed");
                }
                // Done short of position with no failure: 0 marks the end of this block's bytes.
                return 0;
            } catch (Throwable thrown) {
                // Passes IOException out unchanged though only InterruptedIOException is declared.
                throw rethrow(thrown);
            }
        }

        /// throws any throwable unchecked
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /// a texture a producer paints into through a SurfaceTexture, copied to a plain texture on the GL thread
    public static final class Picture {
        final AtomicInteger arrived = new AtomicInteger();

        volatile int w, h;
        volatile SurfaceTexture st;

        /// the part reported with the next drawn line
        volatile int sayPart;

        volatile Surface surface;
        private volatile boolean dropped;

        /// the frame stamp from which a drawn line is reported
        volatile long sayAfter = Long.MAX_VALUE;

        private final ArrayDeque<Sent> sent = new ArrayDeque<>();

        private float[] latchedPart = WHOLE;

        private SurfaceTexture attached;
        private int tex, texW, texH, ext, latched;

        private long stamp;

        final int id;

        /// a part of the picture and the frame stamp from which it holds
        public static final class Sent {
            final long at;
            final float[] part;

            public Sent(long at, float[] part) {
                this.at = at;
                this.part = part;
            }
        }

        public Picture(int id) {
            this.id = id;
        }

        /// the part that holds at a frame stamp
        private float[] partAt(long at) {
            synchronized (sent) {
                // Takes every part whose stamp is at or before this one and keeps the latest. With
                // parts at 10, 20 and 30 and a stamp of 25, the part from 20 holds and 30 waits.
                while (!sent.isEmpty() && sent.peekFirst().at <= at) {
                    latchedPart = sent.removeFirst().part;
                }
            }
            return latchedPart;
        }

        /// the GL context went away with its textures
        public void contextLost() {
            // The textures went with the context, so the ids are only forgotten, not deleted.
            // attached = null makes the next latch attach again.
            if (tex != 0) {
                NativeViews.texture(id, 0);
            }
            tex = 0;
            texH = 0;
            texW = 0;
            attached = null;
            ext = 0;
        }

        public void detached() {
            int ext = this.ext;
            if (ext != 0) {
                GLES20.glDeleteTextures(1, new int[]{ext}, 0);
            }
            this.ext = 0;
            attached = null;
        }

        /// notes the part drawn for a frame stamp; only the last 16 are kept
        public void drawn(long at, float[] part) {
            synchronized (sent) {
                sent.addLast(new Sent(at, part));
                while (sent.size() > 16) {
                    sent.removeFirst();
                }
            }
        }

        public void drop() {
            // Set at once so latch stops attaching before the retire task runs.
            dropped = true;
            MBView.toRetire(() -> {
                NativeViews.texture(id, 0);
                NativeViews.part(id, 0.0F, 1.0F);
                int tex = this.tex;
                if (tex != 0) {
                    GLES20.glDeleteTextures(1, new int[]{tex}, 0);
                }
                this.tex = 0;
            });
        }

        /// on the GL thread: attaches the SurfaceTexture, takes the frames that arrived and copies the latest
        public void latch() {
            // Volatile fields are read once, so one pass works with a single picture, size and
            // frame count.
            SurfaceTexture st = this.st;
            int arrivedCount = arrived.get();
            int w = this.w;
            int h = this.h;
            // After drop(), nothing new is attached. A failed attach leaves attached as it was, so
            // the next latch tries again.
            if (st != null && st != attached && !dropped) {
                if (ext == 0) {
                    ext = Streams.external();
                }
                try {
                    st.attachToGLContext(ext);
                    attached = st;
                } catch (RuntimeException e) {
                    return;
                }
            }
            frame: {
                if (st != null && st == attached && arrivedCount > latched && w > 0 && h > 0) {
                    // updateTexImage is called once for each frame counted since the last latch.
                    while (latched < arrivedCount) {
                        try {
                            st.updateTexImage();
                        } catch (RuntimeException e) {
                            // On failure the count is treated as caught up, so those frames are
                            // not retried. Nothing is copied this pass.
                            latched = arrivedCount;
                            break frame;
                        }
                        latched++;
                    }
                    stamp = st.getTimestamp();
                    int tex = this.tex;
                    // The plain texture is only remade when there is none or the size changed.
                    if (tex == 0 || texW != w || texH != h) {
                        this.tex = Streams.plain(tex, w, h);
                        texW = w;
                        texH = h;
                    }
                    Streams.blitFrame(st, ext, this.tex, w, h);
                    NativeViews.texture(id, this.tex);
                    float[] part = partAt(stamp);
                    NativeViews.part(id, part[0], part[1]);
                }
            }
            long sayAfter = this.sayAfter;
            // Fires once for the first latched stamp at or after sayAfter, then resets so it is
            // not repeated.
            if (sayAfter != Long.MAX_VALUE && tex != 0 && stamp >= sayAfter) {
                this.sayAfter = Long.MAX_VALUE;
                int sayPart = this.sayPart;
                String line = "VIEWDRAWN " + (sayPart > 0 ? sayPart + " part " : "") + id;
                // logged two frames on, once the frame is on screen
                Host.main.post(() -> Choreographer.getInstance().postFrameCallback(
                        frameTimeNanos -> Choreographer.getInstance().postFrameCallback(
                                nextFrameTimeNanos -> Host.log(line))));
            }
        }

        /// releases the surface; the SurfaceTexture is left for the GL thread to free
        public void letGo() {
            Surface surface = this.surface;
            SurfaceTexture st = this.st;
            // Cleared before release, so the frame listener's st == texture check stops counting
            // frames from the old texture.
            this.st = null;
            this.surface = null;
            if (surface != null) {
                surface.release();
            }
            if (st != null) {
                // The texture is kept with its picture for the GL thread to free, since it may
                // still be attached to the GL context there.
                doneWith.add(new Object[]{st, this});
            }
            Host.requestFrame();
        }

        /// a new SurfaceTexture and Surface for the producer to paint into
        public void make() {
            SurfaceTexture texture = new SurfaceTexture(false);
            // Both counts restart at zero with the new texture, so latch compares frames of this
            // texture only.
            arrived.set(0);
            latched = 0;
            // Frames from a texture that is no longer st are ignored. The listener runs on
            // Host.main.
            texture.setOnFrameAvailableListener(available -> {
                if (st == texture) {
                    arrived.incrementAndGet();
                    MBView view = Host.view;
                    if (view != null) {
                        view.pictureFrame();
                    }
                }
            }, Host.main);
            st = texture;
            surface = new Surface(texture);
        }

        /// the latched frame as a bitmap, or null when there is none
        public Bitmap read() {
            if (tex != 0 && texW > 0 && texH > 0) {
                int[] framebuffer = {0};
                GLES20.glGenFramebuffers(1, framebuffer, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                        GLES20.GL_TEXTURE_2D, tex, 0);
                // Four bytes per RGBA pixel; 100 x 50 needs 20000 bytes.
                ByteBuffer buffer = ByteBuffer.allocateDirect(texW * texH * 4).order(ByteOrder.nativeOrder());
                GLES20.glReadPixels(0, 0, texW, texH, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glDeleteFramebuffers(1, framebuffer, 0);
                Bitmap bitmap = Bitmap.createBitmap(texW, texH, Bitmap.Config.ARGB_8888);
                // copyPixelsFromBuffer reads from the buffer's position, so it is set back to the
                // start.
                buffer.rewind();
                bitmap.copyPixelsFromBuffer(buffer);
                return bitmap;
            }
            return null;
        }
    }

}
