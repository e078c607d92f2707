package dev.gallanor;

import dev.invar.NativeViews;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The app's calls into the running core: named calls with JSON parameters, answered on a thread
 * of their own, and direct reads of a file's bytes for the video views. The natives live in the
 * core's library, which CoreHost loads.
 */
final class AdbCore {
  /** The answer to one call; exactly one of the two is called. */
  interface Answer {
    void ok(Object result);

    void error(String msg);
  }

  private static final ExecutorService calls = Executors.newCachedThreadPool(r -> {
    Thread t = new Thread(r, "mbui-core-out");
    t.setDaemon(true);
    return t;
  });

  private AdbCore() {}

  /**
   * Hands the call to the running core; the answer comes on another thread: a JSONObject, or
   * null for an empty answer, or an error when no core runs or the core refuses.
   */
  public static void call(String name, JSONObject params, Answer answer) {
    calls.execute(() -> {
      String json;
      try {
        // CoreHost's class loads the core's library before this class's natives are used.
        if (!CoreHost.running()) {
          answer.error("no core runs");
          return;
        }
        json = ask(name, params == null ? "{}" : params.toString());
      } catch (Throwable e) {
        answer.error(String.valueOf(e.getMessage() != null ? e.getMessage() : e));
        return;
      }
      Object result;
      try {
        result = json == null || json.isEmpty() ? null : new JSONObject(json);
      } catch (Exception e) {
        answer.error("not an answer: " + json);
        return;
      }
      answer.ok(result);
    });
  }

  /**
   * Has the core read length bytes of the file from offset; the bytes come to answers on another
   * thread. Gives the read's handle, run to let go of it, or null when the core does not serve
   * this read and the app reads it itself.
   */
  public static Runnable read(String file, long offset, int length, NativeViews.Answers answers) {
    long read;
    try {
      read = CoreHost.running() ? open(file, offset, length) : 0;
    } catch (Throwable e) {
      return null;
    }
    if (read == 0) return null;
    calls.execute(() -> {
      byte[] body = take(read);
      // As the engine's answers: the bytes, the file's length (-2 when the read failed), no more.
      answers.answer(body != null ? body : new byte[0], body != null ? total(read) : -2, false);
    });
    return () -> drop(read);
  }

  /** The core's answer to a named call as JSON text; throws with the core's refusal. */
  private static native String ask(String name, String params);

  /** Starts a direct read in the core: its handle, or 0 when the core does not serve it. */
  private static native long open(String file, long offset, int length);

  /** Waits for a read's bytes; null when it failed. */
  private static native byte[] take(long read);

  /** The length of the read's file, as the core knows it. */
  private static native long total(long read);

  /** Lets go of a read, finished or not. */
  private static native void drop(long read);
}
