package dev.invar;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/// Renders PDF pages into bitmaps for `Images` loads.
///
/// Each document keeps its `PdfRenderer` on a copy in the cache directory until `close`.
final class Pdfs {
  public static final class Doc {
    /// The cached copy the renderer reads from.
    final File file;
    /// Width and height of each page, in pairs.
    int[] sizes = new int[0];
    /// Null until the document opens, and again once it is closed.
    PdfRenderer renderer;
    public Doc(File file) {
      this.file = file;
    }
  }

  static final ConcurrentHashMap<Integer, Doc> docs = new ConcurrentHashMap<>();
  static final AtomicInteger next = new AtomicInteger();
  /// A single daemon thread at background priority renders the pages.
  static final ExecutorService draw = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(() -> {
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
      runnable.run();
    }, "mbui-pdf");
    thread.setDaemon(true);
    return thread;
  });

  /// Opens a document and returns its id; a document that cannot be read still gets one, with no pages.
  public static int open(byte[] data) {
    // Ids start at 1.
    int id = next.incrementAndGet();
    File file = new File(Host.activity.getCacheDir(), "pdf-" + id + ".pdf");
    Doc doc = new Doc(file);
    docs.put(id, doc);
    // The entry stays registered on failure, so `close` still deletes the file that did land on disk.
    try {
      try (FileOutputStream stream = new FileOutputStream(file)) {
        stream.write(data);
      }
      ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      PdfRenderer renderer;
      try {
        renderer = new PdfRenderer(descriptor);
      } catch (IOException | RuntimeException e) {
        // Only on failure; once built, the renderer owns the descriptor and closes it with itself.
        descriptor.close();
        throw e;
      }
      int pageCount = renderer.getPageCount();
      int[] sizes = new int[pageCount * 2];
      try {
        for (int p = 0; p < pageCount; p++) {
          // The renderer allows one open page at a time; each page closes before the next opens.
          try (PdfRenderer.Page page = renderer.openPage(p)) {
            sizes[p * 2] = page.getWidth();
            sizes[p * 2 + 1] = page.getHeight();
          }
        }
      } catch (RuntimeException e) {
        // The document never gets this renderer, so it is closed here, with its descriptor.
        renderer.close();
        throw e;
      }
      doc.sizes = sizes;
      doc.renderer = renderer;
      Host.log("pdf " + id + ": " + pageCount + " pages, " +
        data.length + " bytes");
    } catch (IOException | RuntimeException error) {
      Host.log("pdf " + id + ": cannot open: " + error);
    }
    return id;
  }

  /// Queues a page's render on the draw thread and registers the task as the image load for `requestId`.
  public static void pageLoad(int docId, int page, int maxSize, int requestId) {
    Doc doc = docs.get(docId);
    // The task is registered as the request's load before it queues the render.
    Runnable task = () -> draw.execute(() -> render(doc, docId, page, maxSize, requestId));
    Images.live.put(requestId, new Images.Req("pdf:" + docId + "/" + page, null, maxSize, task));
    task.run();
  }

  public static void pageSize(int docId, int page, double[] size) {
    Doc doc = docs.get(docId);
    // A negative or out-of-range page reads as 0 by 0.
    boolean known = doc != null && page >= 0 && page * 2 + 1 < doc.sizes.length;
    size[0] = known ? doc.sizes[page * 2] : 0.0;
    size[1] = known ? doc.sizes[page * 2 + 1] : 0.0;
  }

  public static int pages(int docId) {
    Doc doc = docs.get(docId);
    // Returns -1 for an unknown, unreadable or closed document, and 0 for an open one with no
    // pages.
    return doc != null && doc.renderer != null ? doc.sizes.length / 2 : -1;
  }

  /// Forgets the document, then closes its renderer and deletes its file on the draw thread.
  public static void close(int docId) {
    // Removal comes first, so any `pageLoad` after this finds no document and uploads a null image
    // sized 0 by 0.
    Doc doc = docs.remove(docId);
    if (doc == null) return;  // a document closes once
    draw.execute(() -> {
      // Renders and this close share the one draw thread, so every render queued before the close
      // finishes before the renderer shuts.
      synchronized (doc) {
        if (doc.renderer != null) doc.renderer.close();
        doc.renderer = null;
      }
      if (!doc.file.delete()) {
        Host.log("pdf " + docId + ": its file stays in the cache");
      }
    });
  }

  /// Runs on the draw thread.
  public static void render(Doc doc, int docId, int page, int max, int requestId) {
    Bitmap bitmap = null;
    int width = 0, height = 0;
    if (doc != null) {
      synchronized (doc) {
        // A document can close while a render waits its turn; its renderer is null by then.
        if (doc.renderer != null && page >= 0 && page < doc.sizes.length / 2) {
          width = doc.sizes[page * 2];
          height = doc.sizes[page * 2 + 1];
          // Scales the longer side to `max`: a 612 by 792 page at 1024 gives 791 by 1024. The
          // floor of 1 keeps a zero-sized page from dividing by zero.
          double scale = (double) max / Math.max(1, Math.max(width, height));
          int w = Math.max(1, (int) Math.round(width * scale));
          int h = Math.max(1, (int) Math.round(height * scale));
          try {
            Bitmap drawn;
            try (PdfRenderer.Page p = doc.renderer.openPage(page)) {
              drawn = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
              // Pages render on a white ground.
              drawn.eraseColor(Color.WHITE);
              p.render(drawn, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            }
            bitmap = drawn;
          } catch (RuntimeException error) {
            // A page that fails to render stays blank.
            Host.log("pdf " + docId + ": page " + page + ": " + error);
          }
        }
      }
    }
    Bitmap image = bitmap;
    // These are the page's own size, not the bitmap's; they stay set when the render fails and are
    // 0 for an unknown page or document.
    int imageWidth = width;
    int imageHeight = height;
    Images.toRender(() -> Images.upload(requestId, image, imageWidth, imageHeight));
  }
}
