package dev.invar;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

final class Script {
  static boolean ran;

  public static float midX() {
    return Host.view.getWidth() / 2.0f;
  }

  public static void send(MotionEvent ev) {
    Host.view.dispatchTouchEvent(ev);
    // The event is recycled here, so callers must not use it after send.
    ev.recycle();
  }

  public static void frameDrawn() {
    MBText.frameDrawn();
  }


  // --- Script harness -------------------------------------------------------
  // Scripted input chosen by Host.script, run once per process; markers are
  // logged and read against the screen.
  //
  //   fling — a series of synthetic swipes, then a "done" marker.
  //   ime — drives the view's input connection the way a keyboard would:
  //         tap the composer, compose, commit, then send the editor action.
  public static void start(MBView view) {
    if ("fling".equals(Host.script) && !ran) {
      ran = true;
      flings();
      return;
    }
    if ("ime".equals(Host.script) && !ran) {
      ran = true;
      Host.log("script ime: start");
      // Delays count from start: tap at 2 s, compose at 3.5 s, commit at 6 s, action at 8.5 s.
      Host.main.postDelayed(
          Script::tapComposer,
          2_000);
      Host.main.postDelayed(
          Script::composeNi,
          3_500);
      Host.main.postDelayed(
          Script::commitHello,
          6_000);
      Host.main.postDelayed(
          Script::performAction,
          8_500);
    }
  }

  public static void flings() {
    long t = SystemClock.uptimeMillis();
    // Each swipe starts a gap after the previous up time; Y values are in dp and scaled by density
    // in swipe.
    t = swipe(t + 4_000, 700, 400, 100, 0);
    t = swipe(t + 3_500, 650, 500, 100, 0);
    t = swipe(t + 3_000, 750, 350, 80, 0);
    t = swipe(t + 4_500, 200, 750, 80, 0);
    t = swipe(t + 4_000, 300, 600, 600, 300); // slow drag, held before release
    t += 3_000; // idle, then log that the flings are done
    Host.main.postAtTime(
        Script::logFlingDone,
        t);
  }

  // A swipe scheduled from `t0`, returning its up time — strokes chain off
  // the returned time, so adding or deleting a phase keeps the rest valid.
  // Moves are posted every 16ms, each batching samples 4ms apart.
  public static long swipe(
      long t0, float fromY, float toY, long duration, long hold) {
    float density = Host.view.density;
    Host.main.postAtTime(
        () -> {
          MotionEvent ev = MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, midX(), fromY * density, 0);
          send(ev);
        },
        t0);
    // For duration 100 this posts moves at +16, +32, ... +96 and +100, with samples every 4 ms
    // from +4 to +100.
    for (long t = t0; t < t0 + duration; t += 16) {
      long tEnd = Math.min(t + 16, t0 + duration);
      long tStart = t;
      Host.main.postAtTime(
          () -> {
            float x = midX();
            MotionEvent batch = null;
            // y as a function of (tt-t0): the same stroke gives the same
            // sequence regardless of step alignment.
            for (long tt = tStart + 4; tt <= tEnd; tt += 4) {
              float y = (fromY + (toY - fromY) * (tt - t0) / duration) * density;
              // The first sample makes the event; later ones are added to it as batched history.
              if (batch == null) batch = MotionEvent.obtain(t0, tt, MotionEvent.ACTION_MOVE, x, y, 0);
              else batch.addBatch(tt, x, y, 1, 1, 0);
            }
            if (batch != null) send(batch);
          },
          tEnd);
    }
    // A nonzero hold keeps the pointer down at toY before the up.
    long tUp = t0 + duration + hold;
    Host.main.postAtTime(
        () -> {
          MotionEvent ev = MotionEvent.obtain(t0, tUp, MotionEvent.ACTION_UP, midX(), toY * density, 0);
          send(ev);
        },
        tUp);
    return tUp;
  }

  private static void tapComposer() {
    MBView view = Host.view;
    float x = 100;
    // Coordinates are in dp: 30 dp above the bottom edge.
    float y = (view.getHeight() / view.density) - 30;
    Host.log("script ime: tap composer at " + x + "," + y);
    double t = SystemClock.uptimeMillis();
    view.toApp(
        () -> {
          Native.pointer(MotionEvent.ACTION_DOWN, x, y, t);
        });
    view.toApp(
        () -> {
          Native.pointer(MotionEvent.ACTION_UP, x, y, t);
        });
  }

  private static void composeNi() {
    MBView v = Host.view;
    if (v != null) {
      InputConnection ic = ic(v);
      if (ic != null) ic.setComposingText("ni'hao", 1);
    }
  }

  private static void commitHello() {
    // Through the connection, like a real keyboard: Chinese text committed
    // around a composition, and an emoji as a surrogate pair.
    MBView v = Host.view;
    if (v != null) {
      InputConnection ic = ic(v);
      if (ic != null) {
        ic.commitText("你好", 1);
        ic.setComposingText("shi'jie", 1);
        // Committing replaces the "shi'jie" composition, so only the committed text remains.
        ic.commitText("世界，MoonBit 👋", 1);
      }
    }
  }

  private static void performAction() {
    MBView v = Host.view;
    if (v != null) {
      InputConnection ic = ic(v);
      if (ic != null) ic.performEditorAction(EditorInfo.IME_NULL);
    }
  }

  private static void logFlingDone() {
    Host.log("script fling: done");
  }

  // The input connection a test drives: the view's input, else its
  // catch-all input, else a fresh one from onCreateInputConnection.
  public static InputConnection ic(MBView view) {
    if (view.input != null) return view.input;
    if (view.catchInput != null) return view.catchInput;
    // Without a stored connection, each call makes a new one from a blank EditorInfo.
    return view.onCreateInputConnection(new EditorInfo());
  }

}
