package dev.invar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.concurrent.ConcurrentHashMap;

public final class Keeps {
  private Keeps() {}

  /**
   * A keep's request code is REQUEST plus its handle, so handle 5 asks with 0x6005 and answered()
   * subtracts REQUEST to find it again. Handles past 0xFFF fall outside the range answered()
   * accepts.
   */
  static final int REQUEST = 0x6000;      // request codes [0x6000, 0x7000) are keeps'
  /**
   * Only read and advanced inside the synchronized begin(), so no two keeps share a handle.
   */
  private static int next = 1;            // handles start at 1: 0 is begin's refusal
  /**
   * A keep stays here after it is done, until end() removes it, so state() and where() can still
   * read its outcome.
   */
  static final ConcurrentHashMap<Integer, Keep> keeps = new ConcurrentHashMap<>();

  public static final class Keep {
    final String name, mime;
    final int way;                        // 2 asks where (documents UI), 3 the photo library, else Downloads
    final File part;                      // the bytes so far
    FileOutputStream out;
    /**
     * Counts only bytes whose write returned normally.
     */
    long size;
    volatile int state;                   // 0 open, 1 kept, 2 cancelled, -1 failed
    volatile String where = "";           // where a kept file landed: "Download/x", "Pictures/App/x" or the chosen name

    public Keep(String name, String mime, int way, File part) {
      this.name = name; this.mime = mime; this.way = way; this.part = part;
    }
  }

  // allocates a keep and returns its handle; 0 without an activity
  public static synchronized int begin(String name, String mime, int way) {
    Context app = Host.activity;
    if (app == null) return 0;
    // A call refused for want of an activity uses up no handle.
    int handle = next++;
    // the bare leaf of a caller's name, so a crafted one can neither walk out of
    // the keep's directory nor name a device its own
    name = name.replace('/', '_').replace('\\', '_').trim();
    if (name.isEmpty() || name.equals(".") || name.equals("..")) name = "file";
    // the file gets the caller's bare name; only its directory is the handle
    File dir = new File(app.getCacheDir(), "keeping/" + handle);
    // The result is not checked; a directory that could not be made shows up as the stream below
    // failing.
    dir.mkdirs();
    Keep keep = new Keep(name, mime == null || mime.isEmpty() ? "application/octet-stream" : mime,
                         way, new File(dir, name));
    try {
      keep.out = new FileOutputStream(keep.part);
    } catch (IOException e) {
      Host.log("keep " + name + ": " + e);
      // The keep is still registered with a non-zero handle, so the caller learns of the failure
      // through state() rather than a 0 from begin().
      keep.state = -1;
    }
    keeps.put(handle, keep);
    return handle;
  }

  // 1 if the bytes were written, 0 otherwise; a failed write fails the keep
  public static int append(int handle, byte[] data) {
    Keep keep = keeps.get(handle);
    // After finish() the stream is null, so late appends are refused as well as those to a done
    // keep.
    if (keep == null || keep.out == null || keep.state != 0) return 0;
    try {
      keep.out.write(data);
      keep.size += data.length;
      return 1;
    } catch (IOException e) {               // the stream's state is unknown after a failure
      Texts.logJoin4("keep ", keep.name, ": ", String.valueOf(e));
      close(keep);
      done(keep, -1, "");
      return 0;
    }
  }

  // the caller has delivered the whole file: offer it to the user now.
  // A keep that is closed or done is left alone.
  public static void finish(int handle) {
    Keep keep = keeps.get(handle);
    if (keep == null || keep.out == null || keep.state != 0) return;
    close(keep);
    // Way 2 is handed to Host.main, the others to their own thread, so finish() itself never waits
    // on a copy.
    if (keep.way == 2) Host.main.post(new ClipReadTask(handle, keep, 3));
    else if (keep.way == 3) new Thread(() -> photos(keep), "mbui-keep").start();
    else new Thread(() -> downloads(keep), "mbui-keep").start();
  }

  // forgets the keep; an unfinished part-file is deleted
  public static void end(int handle) {
    Keep keep = keeps.remove(handle);
    if (keep == null) return;
    // Once finish() has run the stream is null and the part-file is left for done() to delete.
    if (keep.out != null) {
      close(keep);
      drop(keep);
    }
  }

  // closes the part-file's stream, ignoring errors
  private static void close(Keep keep) {
    try {
      if (keep.out != null) keep.out.close();
    } catch (IOException ignored) {}
    keep.out = null;
  }

  private static void drop(Keep keep) {
    // The parent is the per-handle directory; with the part gone it is empty and can be deleted
    // too.
    keep.part.delete();
    File parent = keep.part.getParentFile();
    if (parent != null) parent.delete();
  }

  public static void askWhere(int handle, Keep keep) {
    choose(handle, keep);
  }

  // asks the user where to save; runs on the UI thread, the result comes back through answered()
  private static void choose(int handle, Keep keep) {
    Activity activity = Host.activity;
    Intent prompt = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(keep.mime)
        .putExtra(Intent.EXTRA_TITLE, keep.name);
    try {
      activity.startActivityForResult(prompt, REQUEST + handle);
    } catch (ActivityNotFoundException | NullPointerException e) {   // no documents UI: the keep fails
      Host.log("keep: no documents UI: " + e);
      done(keep, -1, "");
    }
  }

  // a documents UI result is on its way: start the finishing writes if it is ours.
  // True iff the request id was a keep's, handled or not (`false` = someone else's slot).
  public static boolean answered(int requestCode, int resultCode, Intent result) {
    // The lookup happens before the range test, but any code outside [REQUEST, 0x7000) is still
    // refused by the test.
    Keep keep = keeps.get(requestCode - REQUEST);
    if (keep == null || requestCode < REQUEST || requestCode >= 0x7000) return false;
    if (resultCode != Activity.RESULT_OK || result == null || result.getData() == null) {
      done(keep, 2, "");            // dismissed: cancelled
      return true;
    }
    Uri uri = result.getData();
    ContentResolver resolver = Host.activity.getContentResolver();
    // off the UI thread: the copy can be slow and a slow document must not freeze the app
    new Thread(new ClipSetTask(resolver, uri, keep, 0), "mbui-keep").start();
    return true;
  }

  // copies the keep to the document the user chose
  public static void copyToChosen(ContentResolver resolver, Uri uri, Keep keep) {
    // Runs on the worker thread that answered() starts; a failed copy or lookup fails the keep
    // instead of escaping.
    try {
      copy(resolver, uri, keep);
      String chosen = nameOf(resolver, uri, keep.name);
      Host.log("keep: " + chosen + " (" + keep.size + " bytes) where chosen");
      done(keep, 1, chosen);
    } catch (Exception e) {
      Texts.logJoin4("keep ", keep.name, ": ", String.valueOf(e));
      done(keep, -1, "");
    }
  }

  private static void copy(ContentResolver resolver, Uri uri, Keep keep) throws IOException {
    try (OutputStream out = resolver.openOutputStream(uri, "w");
         InputStream in = new FileInputStream(keep.part)) {
      if (out == null) throw new IOException("no stream for " + uri);
      byte[] buffer = new byte[64 * 1024];
      // read() gives -1 only at the end of the part-file, which ends the loop.
      for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }
  }

  private static void downloads(Keep keep) {
    ContentResolver resolver = Host.activity.getContentResolver();
    ContentValues values = new ContentValues();
    values.put(MediaStore.Downloads.DISPLAY_NAME, keep.name);
    // A real type is passed on; the generic default is left out, so the store is not told the file
    // is generic.
    if (!keep.mime.equals("application/octet-stream")) values.put(MediaStore.Downloads.MIME_TYPE, keep.mime);
    values.put(MediaStore.Downloads.IS_PENDING, 1);    // hidden until the bytes are whole
    Uri uri = null;
    try {
      uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
      if (uri == null) throw new IOException("MediaStore made no entry");
      copy(resolver, uri, keep);
      values = new ContentValues();
      values.put(MediaStore.Downloads.IS_PENDING, 0);
      resolver.update(uri, values, null, null);
      // the store may have renamed the file: read back what it is really called
      String chosen = nameOf(resolver, uri, keep.name);
      Host.log("keep: " + chosen + " (" + keep.size + " bytes) in Downloads");
      done(keep, 1, "Download/" + chosen);
    } catch (Exception e) {
      Texts.logJoin4("keep ", keep.name, ": ", String.valueOf(e));
      // Removing the pending entry means a failed copy leaves no half-written download behind.
      if (uri != null) try { resolver.delete(uri, null, null); } catch (Exception ignored) {}
      done(keep, -1, "");
    }
  }

  // ends the keep: the part-file goes before the state is published, so a poller
  // that sees the keep done finds nothing left behind
  private static void done(Keep keep, int state, String where) {
    // Every outcome, kept, cancelled or failed, passes through here, so the part-file never
    // outlives its keep's end.
    drop(keep);
    keep.where = where;
    keep.state = state;
    // redraw so the new state shows
    Host.requestFrame();
  }

  // saves into Pictures or Movies, in a folder named after the app
  private static void photos(Keep keep) {
    Context app = Host.activity;
    ContentResolver resolver = app.getContentResolver();
    // the caller's image or video type stands; else a guess from the name, else PNG
    String guessed = URLConnection.guessContentTypeFromName(keep.name);
    // Example: "video/mp4" stands and goes to Movies; "application/octet-stream" with a name whose
    // guess is neither image nor video ends as image/png in Pictures.
    String mime = keep.mime.startsWith("image/") || keep.mime.startsWith("video/")
        ? keep.mime : guessed != null
            && (guessed.startsWith("image/") || guessed.startsWith("video/"))
            ? guessed : "image/png";
    boolean video = mime.startsWith("video/");
    String folder = (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES)
                    + "/" + app.getApplicationInfo().loadLabel(app.getPackageManager());
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, keep.name);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    Uri uri = null;
    try {
      Uri collection = video
          ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
          : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      uri = resolver.insert(collection, values);
      if (uri == null) throw new IOException("MediaStore made no entry");
      copy(resolver, uri, keep);
      values = new ContentValues();
      values.put(MediaStore.MediaColumns.IS_PENDING, 0);
      resolver.update(uri, values, null, null);
      String chosen = nameOf(resolver, uri, keep.name);
      Host.log("keep: " + chosen + " (" + keep.size + " bytes) in " + folder);
      done(keep, 1, folder + "/" + chosen);
    } catch (Exception e) {
      Texts.logJoin4("keep ", keep.name, ": ", String.valueOf(e));
      if (uri != null) try { resolver.delete(uri, null, null); } catch (Exception ignored) {}
      done(keep, -1, "");
    }
  }

  // what the store calls the file, else the fallback
  private static String nameOf(ContentResolver resolver, Uri uri, String fallback) {
    try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                                        null, null, null)) {
      // No row, or a null name, gives the fallback.
      if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getString(0);
    } catch (Exception ignored) {}
    return fallback;
  }

  // reads back bytes [offset, end) of a file kept in Downloads, found by its where.
  // Null if it is not there or cannot be read.
  public static byte[] read(String where, long offset, long end) {
    String prefix = Environment.DIRECTORY_DOWNLOADS + "/";
    Context app = Host.activity;
    if (where == null || app == null || !where.startsWith(prefix)
        || offset < 0 || end < offset || end - offset > Integer.MAX_VALUE) return null;
    long count = end - offset;
    ContentResolver resolver = app.getContentResolver();
    // found by the name and folder it was saved under
    final String[] COLUMNS = new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.SIZE};
    final String SAVED = MediaStore.MediaColumns.DISPLAY_NAME + " = ? AND "
                         + MediaStore.MediaColumns.RELATIVE_PATH + " = ?";
    try (Cursor cursor =
           resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, COLUMNS, SAVED,
                          new String[]{where.substring(prefix.length()), prefix}, null)) {
      // Should several entries match, the first row is read.
      if (cursor == null || !cursor.moveToFirst()) return null;
      // never read past the file's end
      long size = cursor.isNull(1) ? -1 : cursor.getLong(1);
      if (size >= 0) {
        if (offset >= size) return new byte[0];
        // Example: offset 10, end 100 and size 50 give a count of 40.
        count = Math.min(count, size - offset);
      }
      int want = (int) count;
      if (want == 0) return new byte[0];
      try (InputStream in = resolver.openInputStream(
             ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                        cursor.getLong(0)))) {
        if (in == null) return null;
        // a skip that makes no progress gives up
        for (long skipped = 0; skipped < offset; ) {
          long step = in.skip(offset - skipped);
          if (step <= 0) return null;
          skipped += step;
        }
        // Capped at 64 KiB so a large span is not allocated up front.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.min(want, 64 * 1024));
        byte[] buffer = new byte[Math.min(want, 64 * 1024)];
        while (want > 0) {
          int n = in.read(buffer, 0, Math.min(buffer.length, want));
          if (n < 0) break;
          bytes.write(buffer, 0, n);
          want -= n;
        }
        return bytes.toByteArray();
      }
    } catch (Exception e) {
      Texts.logJoin4("keep: ", where, " not read back: ", String.valueOf(e));
      return null;
    }
  }

  // the keep's state, -1 for an unknown handle
  public static int state(int handle) {
    // An unknown handle reads the same as a failed keep.
    Keep keep = keeps.get(handle);
    return keep == null ? -1 : keep.state;
  }

  // where the keep's file landed, empty if unknown
  public static String where(int handle) { Keep keep = keeps.get(handle); return keep == null ? "" : keep.where; }
}
