/*
 * Serves as two callbacks at once: the completion listener for the push token fetch, which hands
 * the task to Push.logToken, and the direct-read hook for native views, which forwards each read
 * to AdbCore.read; static helpers throw exceptions carrying a given message.
 */
package dev.gallanor;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import dev.invar.NativeViews;

import java.io.IOException;

/**
 * One class serves several callback roles: classId 3 is the video views' direct reads, 0 the
 * push token's completion.
 */
public final class PushRouter implements OnCompleteListener, NativeViews.Direct {

  /**
   * Set to 0 by Push.start and to 3 by StillfailApp.onCreate; both callbacks answer the same way
   * whatever its value.
   */
  public final int classId;

  public PushRouter(int classId) {
    this.classId = classId;
  }

  @Override // dev.invar.NativeViews.Direct
  public final Runnable read(String file, long offset, int length, NativeViews.Answers answers) {
    return AdbCore.read(file, offset, length, answers);
  }

  public static void failArgument(String message) {
    throw new IllegalArgumentException(message);
  }

  public static void failState(String message) {
    throw new IllegalStateException(message);
  }

  public static void fail(String message) throws IOException {
    throw new IOException(message);
  }

  /**
   * Index and object are joined with no separator, so 2 and "x" give "a chunk of 2x".
   */
  public static void throwChunk(long i, Object obj) throws IOException {
    throw new IOException("a chunk of " + i + obj);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
    // The unchecked cast is erased, so the throwable leaves unchanged; at the call site T is
    // inferred as RuntimeException, which lets a checked exception pass without a throws clause.
    throw (T) th;
  }

  /** Throws an IOException without declaring it. */
  public static void throwIoSneaky(String message) {
    try {
      throw new IOException(message);
    } catch (IOException e) {
      throw rethrow(e);
    }
  }

  @Override // com.google.android.gms.tasks.OnCompleteListener
  public final void onComplete(Task task) {
    Push.logToken(task);
  }
}
