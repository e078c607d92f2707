package dev.invar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.widget.FrameLayout;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.List;

/**
 * The launcher activity: it builds the screen (one {@link MBView} over a layer for native views),
 * attaches it to {@link Host}, and passes the activity's lifecycle, insets, intents, results and
 * back gestures on to the parts that wait for them.
 */
public class MainActivity extends Activity {

    /** Names of the launch intent's extras that choose a screenshot, scripted or bench run. */
    static final String SHOT_AT = "shotAt", SCRIPT = "script", BENCH = "bench";

    /** The elapsedRealtime at which the app was last hidden, 0 while it is shown. */
    private static volatile long hiddenAt;

    MBView view;
    /** The registered back callback, null while the system handles back. */
    private OnBackInvokedCallback backCallback;
    /** Whether the engine takes back gestures, for back that still comes as onBackPressed. */
    private boolean backOn;

    /** False here; an {@link OverActivity} is "over" and keeps no ground colour. */
    public boolean over() { return false; }

    /** The elapsedRealtime at which the app was last hidden, or 0 when it is shown. */
    public static long hiddenAt() { return hiddenAt; }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // The run's mode is read before the first MBView decides on single-thread mode.
        Intent launch = getIntent();
        if (launch != null) {
            Host.shotAt = launch.getIntExtra(SHOT_AT, Host.shotAt);
            Host.bench = launch.getIntExtra(BENCH, Host.bench);
            if (launch.getStringExtra(SCRIPT) != null) Host.script = launch.getStringExtra(SCRIPT);
        }
        Host.openLogFile(this);
        WarmUp.start();
        ReadAhead.start(this);
        A11y.attach(this);
        Notices.init(this);
        configure(getResources().getConfiguration());

        // The root is the content's first child, whose background Host paints with the ground
        // colour behind the system bars; the layer above the view holds the native views.
        getWindow().setDecorFitsSystemWindows(false);
        FrameLayout root = new FrameLayout(this);
        FrameLayout layer = new FrameLayout(this);
        view = new MBView(this);
        root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(layer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        NativeViews.moveTo(layer);
        setContentView(root);
        Host.attachView(this, view);

        // The root keeps clear of the bars; the keyboard's part below them reaches the view as
        // Host.imeBottom, in pixels.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            boolean visible = insets.isVisible(WindowInsets.Type.ime());
            Host.imeBottom = Math.max(0, insets.getInsets(WindowInsets.Type.ime()).bottom - bars.bottom);
            if (visible != Host.imeVisible) {
                Host.imeVisible = visible;
                view.typingChanged();
            }
            Host.requestFrame();
            return WindowInsets.CONSUMED;
        });
        root.setWindowInsetsAnimationCallback(
                new WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_STOP) {
            @Override public void onPrepare(WindowInsetsAnimation a) {
                if ((a.getTypeMask() & WindowInsets.Type.ime()) != 0) view.setImeMoving(true);
            }
            @Override public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> running) {
                return insets;
            }
            @Override public void onEnd(WindowInsetsAnimation a) {
                if ((a.getTypeMask() & WindowInsets.Type.ime()) != 0) view.setImeMoving(false);
            }
        });

        if (Host.script != null) view.onFirstFrame(() -> Script.start(view));
        NetworkWatch.hold(this);
        take(launch);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        take(intent);
    }

    /** A sign-in return is only that; anything else may be a share, a link or a notice tap. */
    private static void take(Intent intent) {
        if (intent == null || WebAuth.took(intent)) return;
        Shares.take(intent);
        Notices.from(intent);
    }

    /** Puts the theme, font scale and orientation of the configuration into Host. */
    private void configure(Configuration config) {
        boolean night = (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        Host.systemDark = Host.initialDark(this, night);
        Host.fontScale = config.fontScale;
        Host.holdUpright(this);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        configure(config);
        Host.requestFrame();
    }

    @Override
    protected void onStart() {
        super.onStart();
        hiddenAt = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Host.resumed = true;
        Host.attachView(this, view);
        view.onResume();
        Tilt.onResume();
        WebAuth.resumed();
        Notices.resumed(this);
        Native.overOther(over());
        Host.tellAppState();
    }

    @Override
    protected void onPause() {
        Host.resumed = false;
        view.onPause();
        Tilt.onPause();
        WebAuth.paused();
        Host.tellAppState();
        super.onPause();
    }

    @Override
    protected void onStop() {
        hiddenAt = SystemClock.elapsedRealtime();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        NetworkWatch.release();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Host.focused = hasFocus;
        Host.windowFocused(hasFocus);
        Host.tellAppState();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (!Keeps.answered(request, result, data)) Picks.answered(request, result, data);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        switch (request) {
            case Mic.ASK -> Mic.answered(granted);
            case Gallery.ASK -> Gallery.answered();
            // Denied without a rationale to show means the user blocked the prompt.
            case Notices.ASK -> Notices.answered(granted, !granted
                    && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS));
            default -> { }
        }
    }

    /**
     * While enabled, back gestures go to the engine through the view; otherwise the system
     * handles them.
     */
    public void setBackEnabled(boolean enabled) {
        backOn = enabled;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (enabled && backCallback == null) {
            backCallback = this::back;
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, backCallback);
        } else if (!enabled && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            backCallback = null;
        }
    }

    /** Hands one back gesture to the engine. */
    private void back() {
        if (view != null) view.back(0, 0, 0, 0);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Back comes here before API 33, and after it while the manifest does not enable back
        // callbacks (its attribute is newer than the aapt that builds it).
        if (backOn) back();
        else super.onBackPressed();
    }
}
