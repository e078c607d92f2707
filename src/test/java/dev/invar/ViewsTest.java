/*
 * Robolectric tests for NativeViews, which opens web views in the app's layer at the engine's
 * request and answers through the shared log and through queued JSON messages. Each test launches
 * the app with open, then drives a view through NativeViews' static calls. It plays WebKit's side
 * by calling the view's WebViewClient directly. idle runs the main looper between steps so that
 * placing, closing and other posted work has happened before the asserts.
 */
package dev.invar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pages and sites, and what every view shares: opening, placing, touches, rehosting, saving. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** A request as WebKit hands it to the client. */
    static WebResourceRequest request(String url, boolean main) {
        // Every request is a plain GET with a single Accept header, never a redirect and never
        // from a gesture; only the URL and the main-frame flag vary.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of("Accept", "*/*"); }
        };
    }

    static void idle() {
        // Long enough for a layout pass.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    /** Launches the app, tells it the engine has focus and opens a view of the kind. */
    static NativeViews.NView open(int kind, String source) throws InterruptedException {
        Start.launch();
        NativeViews.focused();
        int id = NativeViews.open(kind, source);
        idle();
        return NativeViews.views.get(id);
    }

    /** The WebView's page loads, as WebKit tells its client. */
    static void loaded(NativeViews.NView view) {
        // The load is reported at the URL the view last loaded, with no favicon, in the order
        // WebKit uses: started, then finished.
        String url = shadowOf(view.web).getLastLoadedUrl();
        client(view).onPageStarted(view.web, url, null);
        client(view).onPageFinished(view.web, url);
    }

    static WebViewClient client(NativeViews.NView view) {
        return shadowOf(view.web).getWebViewClient();
    }

    @Test
    public void opensAndClosesByKind() throws InterruptedException {
        // "<p>hi</p>" has 9 characters (3 for <p>, 2 for hi, 4 for </p>), and that is the count
        // the open line reports.
        NativeViews.NView page = open(2, "<p>hi</p>");
        assertSame(NativeViews.layer, page.clip.getParent());
        assertEquals("https://page.mbui.invalid/", shadowOf(page.web).getLastLoadedUrl());
        assertTrue(StartTest.log().contains("view " + page.id + ": open page of 9 characters"));
        // An unknown kind opens nothing; an unknown id has no state.
        assertEquals(0, NativeViews.open(9, "x"));
        assertEquals(-1, NativeViews.info(9999, new double[10]));
        assertEquals(0, NativeViews.still(9999).length);
        NativeViews.close(page.id);
        // The idle lets the close run before the clip's parent and the map are checked.
        idle();
        assertNull(page.clip.getParent());
        assertFalse(NativeViews.views.containsKey(page.id));
    }

    @Test
    public void placesShowsRaisesAndTellsItsState() throws InterruptedException {
        NativeViews.NView page = open(2, "<p>hi</p>");
        NativeViews.NView other = NativeViews.views.get(NativeViews.open(2, "<p>other</p>"));
        idle();
        float d = Host.view.density;
        // The first four numbers are in density-independent units: at a density of 2, an x of 10
        // becomes a 20-pixel translation and a width of 100 becomes 200 pixels; the final flag
        // shows the clip, and false hides it as GONE.
        NativeViews.place(page.id, 10, 20, 100, 50, 10, 20, 110, 70, 0, 0, 0, 0, true);
        idle();
        assertEquals(View.VISIBLE, page.clip.getVisibility());
        assertEquals(Math.round(10 * d), page.clip.getTranslationX(), 0);
        assertEquals(Math.round(100 * d), page.clip.getLayoutParams().width);
        assertEquals(Math.round(50 * d), page.clip.getLayoutParams().height);
        // After this call the page's clip is the layer's last child, so it draws over the other
        // page, which stays in the layer.
        NativeViews.tell(page.id, 5, "");
        idle();
        FrameLayout layer = NativeViews.layer;
        assertSame(page.clip, layer.getChildAt(layer.getChildCount() - 1));
        assertTrue(layer.indexOfChild(other.clip) >= 0);
        // The page loads: the engine hears it is ready and that its state changed.
        double[] info = new double[10];
        // info fills the array and returns 0 before the page has loaded and 1 after.
        assertEquals(0, NativeViews.info(page.id, info));
        NativeViews.place(page.id, 10, 20, 100, 50, 10, 20, 110, 70, 0, 0, 0, 0, false);
        idle();
        assertEquals(View.GONE, page.clip.getVisibility());
        loaded(page);
        StartTest.logged("engine: outside 2 " + page.id + " 1");
        assertTrue(StartTest.log().contains("engine: outside 13 " + page.id + " 0"));
        assertEquals(1, NativeViews.info(page.id, info));
    }

    @Test
    public void pageServesItsHtmlAndPassesOnWhatItSays() throws Exception {
        NativeViews.NView page = open(2, "<p>hi</p>");
        WebViewClient client = client(page);
        // Only the main-frame request for the page's root gets the HTML; another path on the same
        // host gets 404, and a foreign host gets null, which leaves the request to the WebView.
        WebResourceResponse html = client.shouldInterceptRequest(page.web, request("https://page.mbui.invalid/", true));
        assertEquals("text/html", html.getMimeType());
        assertEquals("<p>hi</p>", new String(html.getData().readAllBytes(), "UTF-8"));
        assertEquals(404, client.shouldInterceptRequest(page.web, request("https://page.mbui.invalid/a.js", false))
                .getStatusCode());
        assertNull(client.shouldInterceptRequest(page.web, request("https://example.com/a.js", false)));
        // Returning true keeps the WebView from navigating to the foreign URL.
        assertTrue(client.shouldOverrideUrlLoading(page.web, request("https://example.com/", true)));
        ((NativeViews.NView.Bridge) shadowOf(page.web).getJavascriptInterface("mbuiHost")).post("hello");
        // Whatever the page posts through the mbuiHost bridge is queued as {"said": ...}, and
        // siteNext takes one entry per call, giving null once the queue is empty.
        assertEquals("{\"said\":\"hello\"}", NativeViews.siteNext(page.id));
        assertNull(NativeViews.siteNext(page.id));
    }

    /** Waits for the app to ask the engine something about the site. */
    static JSONObject next(int id) throws Exception {
        // A one-element array holds the result because the lambda cannot assign a local; until
        // keeps polling siteNext until something is queued.
        String[] said = new String[1];
        StartTest.until(() -> (said[0] = NativeViews.siteNext(id)) != null);
        return new JSONObject(said[0]);
    }

    @Test
    public void siteAsksTheEngineForItsRequests() throws Exception {
        NativeViews.NView site = open(3, "/start");
        assertEquals("https://preview.mbui.invalid/start", shadowOf(site.web).getLastLoadedUrl());
        WebViewClient client = client(site);
        // The client call waits for the engine's answer, so it runs on a pool thread while this
        // thread reads the request and answers it.
        CompletableFuture<WebResourceResponse> page = CompletableFuture.supplyAsync(() ->
                client.shouldInterceptRequest(site.web, request("https://preview.mbui.invalid/a?b=1", true)));
        JSONObject asked = next(site.id);
        assertEquals("/a?b=1", asked.getString("path"));
        assertTrue(asked.getBoolean("page"));
        // The req number ties the head, the chunks and the end to this one request.
        int req = asked.getInt("req");
        NativeViews.siteHead(site.id, req, 302, "[[\"Content-Type\",\"text/html; charset=utf-8\"],[\"Set-Cookie\",\"k=v\"]]");
        NativeViews.siteChunk(site.id, req, "hel".getBytes());
        NativeViews.siteChunk(site.id, req, "lo".getBytes());
        NativeViews.siteEnd(site.id, req, "");
        WebResourceResponse answer = page.get();
        assertEquals(200, answer.getStatusCode());
        // The encoding comes from the charset in the Content-Type head, the body is the chunks
        // joined in order ("hel" + "lo"), and the Set-Cookie head is stored in CookieManager for
        // the site's URL.
        assertEquals("utf-8", answer.getEncoding());
        assertEquals("hello", new String(answer.getData().readAllBytes(), "UTF-8"));
        assertEquals("k=v", CookieManager.getInstance().getCookie("https://preview.mbui.invalid/a"));
        // A request the engine fails before its head gets a 502 with the reason.
        page = CompletableFuture.supplyAsync(() ->
                client.shouldInterceptRequest(site.web, request("https://preview.mbui.invalid/b", false)));
        NativeViews.siteEnd(site.id, next(site.id).getInt("req"), "no such page");
        assertEquals(502, page.get().getStatusCode());
        assertEquals("no such page", new String(page.get().getData().readAllBytes(), "UTF-8"));
        // Leaving the site is the engine's to decide.
        assertTrue(client.shouldOverrideUrlLoading(site.web, request("https://example.com/", true)));
        // The engine hears of the attempt through the same queue, as a message carrying the target
        // URL under leave.
        assertEquals("https://example.com/", next(site.id).getString("leave"));
        shadowOf(site.web).setCanGoBack(true);
        NativeViews.control(site.id, 5, 0);
        NativeViews.control(site.id, 7, 0);
        // After the idle, the shadow has counted one goBack and one reload from the two control
        // calls.
        idle();
        assertEquals(1, shadowOf(site.web).getGoBackInvocations());
        assertEquals(1, shadowOf(site.web).getReloadInvocations());
        loaded(site);
        // The state is JSON text in which slashes are escaped, so the path /start appears as
        // \/start.
        assertTrue(NativeViews.siteState(site.id).contains("\"path\":\"\\/start\""));
        NativeViews.siteName("other");
        // Under another site name, the preview host is no longer served: the client returns null
        // and the request is left to the WebView.
        assertNull(client.shouldInterceptRequest(site.web, request("https://preview.mbui.invalid/c", false)));
        // The site name is static state, so it is set back for the tests that follow.
        NativeViews.siteName("mbui");
        NativeViews.clearCookies();
        idle();
        assertNull(CookieManager.getInstance().getCookie("https://preview.mbui.invalid/a"));
        assertTrue(StartTest.log().contains("views: cookies cleared for the run"));
    }

    static boolean touch(View to, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // One event at the current uptime with no meta state; it is recycled in the finally block
        // even if dispatch throws, and the result tells whether the view consumed it.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        try {
            return to.dispatchTouchEvent(event);
        } finally {
            event.recycle();
        }
    }

    @Test
    public void routesTouchesByModeAndArea() throws InterruptedException {
        NativeViews.NView page = open(2, "<p>hi</p>");
        NativeViews.place(page.id, 0, 0, 100, 100, 0, 0, 100, 100, 0, 0, 0, 0, true);
        idle();
        float d = Host.view.density;
        // A vertical drag is taken from the page and goes on to the engine.
        NativeViews.tell(page.id, 2, "vertical 4");
        idle();
        // The shadow WebView neither sizes itself nor takes touches: a plain view over it does.
        View content = new View(page.clip.getContext());
        content.setOnTouchListener((v, e) -> true);
        page.clip.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        idle();
        // The down is consumed, and the move goes 20 density-independent units downward.
        assertTrue(touch(page.clip, MotionEvent.ACTION_DOWN, 10, 10));
        touch(page.clip, MotionEvent.ACTION_MOVE, 10, 10 + 20 * d);
        touch(page.clip, MotionEvent.ACTION_UP, 10, 10 + 20 * d);
        idle();
        // The whole log is the failure message, so a failure shows every line.
        assertTrue(StartTest.log().toString(), StartTest.log().stream().anyMatch(l -> l.startsWith("engine: touch")));
        // Areas the engine covers let their touches through to it.
        NativeViews.tell(page.id, 2, "all 0");
        NativeViews.tell(page.id, 4, "0 0 50 50");
        idle();
        // Touches are given in pixels, so 10 * d is the point (10, 10) in units, inside the area 0
        // 0 50 50; the clip declines it, returning false, so the touch can reach the engine.
        assertFalse(touch(page.clip, MotionEvent.ACTION_DOWN, 10 * d, 10 * d));
        NativeViews.tell(page.id, 2, "through 0");
        idle();
        // In through mode, the point (80, 80), outside that area, is declined as well.
        assertFalse(touch(page.clip, MotionEvent.ACTION_DOWN, 80 * d, 80 * d));
    }

    @Test
    public void latchesThePictureIntoATexture() throws InterruptedException {
        NativeViews.NView page = open(2, "<p>hi</p>");
        NativeViews.Picture picture = page.picture;
        picture.w = 32;
        picture.h = 16;
        // A frame arrives, as the SurfaceTexture's listener counts it.
        picture.arrived.incrementAndGet();
        NativeViews.latch();
        assertTrue(StartTest.log().toString(), StartTest.log().stream()
                .anyMatch(l -> l.matches("engine: texture " + page.id + " [1-9][0-9]*")));
        assertTrue(StartTest.log().contains("engine: part " + page.id + " 0.0 1.0"));
    }

    @Test
    public void savesToDownloads() throws InterruptedException {
        Start.launch();
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The stream is registered at the Downloads row with id 1, where the save is expected to
        // write, and the bytes must match exactly.
        shadowOf(Host.activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), written);
        assertTrue(NativeViews.save("a.txt", "bytes".getBytes()));
        assertArrayEquals("bytes".getBytes(), written.toByteArray());
    }

    @Test
    public void rehostKeepsEveryView() throws InterruptedException {
        NativeViews.NView page = open(2, "<p>hi</p>");
        FrameLayout before = NativeViews.layer;
        // Recreating the activity builds a new layer; the open page's clip must move into it, and
        // the page's context must wrap the new layer's context.
        Host.activity.recreate();
        idle();
        // Identity, not equality, is compared: the layer must be a new object.
        assertFalse(before == NativeViews.layer);
        assertSame(NativeViews.layer, page.clip.getParent());
        assertSame(NativeViews.layer.getContext(), page.context.getBaseContext());
    }
}
