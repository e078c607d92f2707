package dev.invar;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

final class ReadAhead {
  static void readAheadStart(File dir) {
    // Sets the OS scheduling priority of this worker thread, alongside the Java priority set at
    // creation.
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
    under(dir);
  }

  private static boolean started;

  /** Warms the page cache with the files of the APK's directory, once, on a
   * low-priority background thread. */
  public static void start(Context ctx) {
    // Later calls return at once; the warm-up runs at most once per process from this path.
    if (started) return;
    started = true;
    // The directory holding the installed APK, walked in full.
    File apkDir = new File(ctx.getApplicationInfo().sourceDir).getParentFile();
    if (apkDir == null) return;
    Thread t = new Thread(() -> readAheadStart(apkDir), "mbui-read-ahead");
    t.setPriority(Thread.MIN_PRIORITY);
    t.start();
  }

  /** Reads every file under dir ahead, recursively. */
  private static void under(File dir) {
    File[] kids = dir.listFiles();
    if (kids == null) return;
    for (File k : kids) {
      if (k.isDirectory()) under(k);
      else readFile(k);
    }
  }

  // Maps the file read-only and loads it into memory; failures are only logged.
  private static void readFile(File k) {
    try (FileInputStream in = new FileInputStream(k);
         FileChannel ch = in.getChannel()) {
      long len = ch.size();
      // Loading the mapping touches every page so it ends up in the page cache; empty files are
      // skipped.
      if (len > 0) ch.map(FileChannel.MapMode.READ_ONLY, 0, len).load();
    } catch (IOException | RuntimeException e) {
      // Best-effort: read-ahead is a warmer, not correctness.
      Texts.logJoin4("read ahead: ", k.getName(), ": ", String.valueOf(e));
    }
  }
}
