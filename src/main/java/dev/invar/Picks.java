package dev.invar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import dev.gallanor.PushRouter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** the file picker: start() shows a picker (the photo picker, a
 * document picker, or the camera) and returns its handle at once; the
 * completion is told through Native.tell, and each picked file's name,
 * bytes and info are then read by index.
 *
 * flags, the low nibble picks the kind:
 * - 1: images and videos (the photo picker where available);
 * - 2: any documents;
 * - otherwise: a camera shot;
 * - 0x10 (hold): a file over WHOLE (16 MiB) stays at its content uri
 *   instead of being copied — its info entry carries the held id, size
 *   and uri; read() serves a range of it and hash() its SHA-256. below
 *   that the file is copied to bytes() as always. the file is held
 *   until release(). */
public final class Picks {
    private Picks() {
    }

    public static final class Held {
        final Uri uri;
        final long size;

        public Held(Uri uri, long size) {
            this.uri = uri;
            this.size = size;
        }
    }

    /**
     * held ids come from nextHeld and are separate from ask ids.
     */
    static final ConcurrentHashMap<Integer, Held> held =
            new ConcurrentHashMap<>();
    /**
     * guarded by the Picks.class lock.
     */
    private static int nextHeld = 1;

    public static final class Ask {
        // arrival order; the i‑th entry of each list belongs together
        final List<String> names = new ArrayList<>();
        /**
         * a held entry has an empty array here; its bytes come from read().
         */
        final List<byte[]> bytes = new ArrayList<>();
        // per result, tab separated: "<held id>\t<size>\t<uri>" when the
        // file is held instead of copied, "0\t<size>\t<uri>" when copied
        // from a uri, "" for a file read from a path
        final List<String> infos = new ArrayList<>();
        // the camera's output file while a capture is pending
        File photo;
        /**
         * set by the hold flag, and always by photo().
         */
        boolean hold;
        // -1 = done with no results; 1 = done with results; 0 = pending
        volatile int state;
    }

    static final ConcurrentHashMap<Integer, Ask> asks = new ConcurrentHashMap<>();
    /**
     * one code per ask; answered() subtracts it to find the id.
     */
    static final int REQUEST = 0x5000;  // activity request codes we own
    /**
     * guarded by the static synchronized start() and photo().
     */
    private static int next = 1;
    // held picks over this size stay at their uri instead of the heap
    static final long WHOLE = 16L * 1024 * 1024;
    // no pick ever answers more than a gigabyte, however held or copied
    private static final long MAX = 1L << 30;

    public static synchronized int start(int flags) {
        int id = next++;
        Ask ask = new Ask();
        // bit 0x10 is hold; the low nibble is the kind, and any kind but 1 or 2 (including 0)
        // means the camera.
        ask.hold = (flags & 0x10 /* hold */) != 0;
        int kind = flags & 0x0F;
        asks.put(id, ask);
        // fault seam: MBUI_PICK_FILES ('|'-separated paths) answers the
        // pick with those files instead of showing a picker
        String fake = android.system.Os.getenv("MBUI_PICK_FILES");
        if (fake != null && !fake.isEmpty()) {
            // each '|'-separated path is read on its own thread; the kind is ignored and no picker
            // is shown.
            new Thread(() -> given(id, fake.split("\\|")), "mbui-pick").start();
        } else {
            // the picker must be started on the main thread.
            Host.main.post(() -> open(id, kind));
        }
        return id;
    }

    /** files given by path, answered as a picker finishing would. */
    private static void given(int id, String[] paths) {
        Ask ask = asks.get(id);
        if (ask == null) {
            return;
        }
        for (String raw : paths) {
            File f = new File(raw);
            try (InputStream in = new FileInputStream(f)) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[65536];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                }
                synchronized (ask) {
                    ask.names.add(f.getName());
                    ask.bytes.add(buf.toByteArray());
                    ask.infos.add("");
                }
            } catch (Exception e) {
                Texts.logJoin4("pick: ", raw, ": ", String.valueOf(e));
            }
        }
        // -1 when no path could be read, even if some were given.
        done(id, ask.names.isEmpty() ? -1 : 1);
    }

    public static int count(int id) {
        Ask ask = asks.get(id);
        // 0 for an unknown id; the count can still grow while state is 0.
        return ask == null ? 0 : ask.names.size();
    }

    public static int state(int id) {
        Ask ask = asks.get(id);
        // an unknown or ended id reads as -1, like a pick done with no results.
        return ask == null ? -1 : ask.state;
    }

    public static String name(int id, int i) {
        Ask ask = asks.get(id);
        return ask != null && i >= 0 && i < ask.names.size()
                ? ask.names.get(i) : "";
    }

    public static byte[] bytes(int id, int i) {
        Ask ask = asks.get(id);
        return ask != null && i >= 0 && i < ask.bytes.size()
                ? ask.bytes.get(i) : new byte[0];
    }

    /** a result's info: "<held id>\t<size>\t<uri>" when held,
     * "0\t<size>\t<uri>" when copied from a uri, else "". */
    public static String info(int id, int i) {
        Ask ask = asks.get(id);
        return ask != null && i >= 0 && i < ask.infos.size()
                ? ask.infos.get(i) : "";
    }

    /** the hex SHA‑256 of a held pick, streamed from its uri through a
     * 1 MiB buffer. throws if the uri isn't readable. */
    public static String hash(int pick) throws IOException,
            java.security.NoSuchAlgorithmException {
        Held h = held.get(pick);
        Context cx = Host.activity;
        if (h == null) {
            // a missing pick is reported through PushRouter.fail, which throws an IOException.
            PushRouter.fail(Texts.prefixed(pick, "no such file picked: "));
            return null;
        }
        if (cx == null) {
            PushRouter.fail("host activity unavailable");
            return null;
        }
        java.security.MessageDigest md =
                java.security.MessageDigest.getInstance("SHA-256");
        try (InputStream in =
                     cx.getContentResolver().openInputStream(h.uri)) {
            if (in == null) {
                throw new IOException("not readable");
            }
            byte[] buf = new byte[1 << 20];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) {
            // two hex digits per byte, so 64 characters.
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /** bytes [a, b) of a held pick, clipped to its size; copied picks
     * come from bytes(). throws on an invalid range or one larger than
     * an int can buffer. */
    public static byte[] read(int id, long a, long b) throws IOException {
        Held h = held.get(id);
        Context cx = Host.activity;
        if (h == null) {
            PushRouter.fail(Texts.prefixed(id, "no such file picked: "));
            return null;
        }
        if (a < 0 || b < a) {
            throw new IllegalArgumentException(
                    "invalid range: [" + a + ", " + b + ")");
        }
        // clipped to the held size, then to zero: with size 100, [90, 200) reads 10 bytes and
        // [150, 200) gives -50, so an empty array.
        long size = Math.min(b, h.size) - a;
        size = Math.max(0, size);
        // checked before the int cast below, so a range past 2 GiB throws instead of wrapping.
        if (size > Integer.MAX_VALUE) {
            throw new IOException("range too large: " + size);
        }
        // an empty range answers even without a host activity.
        if (size == 0) {
            return new byte[0];
        }
        if (cx == null) {
            PushRouter.fail("host activity unavailable");
            return null;
        }
        byte[] out = new byte[(int) size];
        // positional read through the descriptor: no stream position is
        // shared or moved
        try (android.os.ParcelFileDescriptor pfd =
                     cx.getContentResolver()
                             .openFileDescriptor(h.uri, "r")) {
            if (pfd == null) {
                throw new IOException("not readable");
            }
            try (FileInputStream in = new FileInputStream(
                    pfd.getFileDescriptor())) {
                java.nio.channels.FileChannel ch = in.getChannel();
                java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(out);
                while (buf.hasRemaining()) {
                    // each read is placed at a + bytes already read, so a partial read resumes
                    // where the last stopped; 0 or -1 ends the loop.
                    int n = ch.read(buf, a + buf.position());
                    if (n < 0) {
                        break;
                    }
                    if (n == 0) {
                        break;
                    }
                }
                // a source shorter than its reported size yields only the bytes actually read.
                if (buf.position() != out.length) {
                    out = Arrays.copyOf(out, buf.position());
                }
            }
        }
        return out;
    }

    /** forget a held pick: its ranges and hash are no longer served. */
    public static void release(int id) {
        // only the held entry goes; the ask and its info strings stay until end().
        held.remove(id);
    }

    /**
     * held picks of this ask stay readable until release().
     */
    public static void end(int id) {
        asks.remove(id);
    }

    /** a fresh camera output file in the cache, as a content:// uri
     * under the app's ".shared" authority; null when it can't be made. */
    private static Uri photoFile(Activity act, Ask ask) {
        try {
            // the camera output lives in the cache under "camera/", the path the ".shared" uri
            // names.
            File dir = new File(act.getCacheDir(), "camera");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            File f = new File(dir,
                    "photo-" + System.currentTimeMillis() + ".jpg");
            // the name carries the current time; an existing file of that name is reused.
            if (!f.exists() && !f.createNewFile()) {
                return null;
            }
            ask.photo = f;
            return new Uri.Builder().scheme("content")
                    .authority(act.getPackageName() + ".shared")
                    .appendPath("camera").appendPath(f.getName()).build();
        } catch (IOException e) {
            Host.log("pick: " + e);
            return null;
        }
    }

    /** shows the picker for the kind; a missing picker or activity
     * completes the pick with state -1. */
    private static void open(int id, int kind) {
        Activity act = Host.activity;
        Intent intent;
        // the photo picker on API 33, or on R with extension level 2; otherwise a document picker
        // limited to image and video types.
        if (kind == 1) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                    || android.os.ext.SdkExtensions.getExtensionVersion(
                            android.os.Build.VERSION_CODES.R) >= 2) {
                intent = new Intent(
                        MediaStore.ACTION_PICK_IMAGES);
                intent.putExtra(
                        MediaStore.EXTRA_PICK_IMAGES_MAX,
                        MediaStore.getPickImagesMaxLimit());
            } else {
                intent = documents("*/*");
                intent.putExtra(Intent.EXTRA_MIME_TYPES,
                        new String[]{"image/*", "video/*"});
            }
        } else if (kind == 2) {
            intent = documents("*/*");
        } else {
            intent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // ask the camera to write the shot to a cache file
            Ask ask = asks.get(id);
            // if the output file can't be made, the camera runs without EXTRA_OUTPUT and may
            // return only an inline thumbnail.
            Uri out = ask == null || act == null ? null : photoFile(act, ask);
            if (out != null) {
                intent.putExtra(
                        MediaStore.EXTRA_OUTPUT, out);
                // the uri also goes in ClipData so the read and write grant flags apply to it.
                intent.setClipData(ClipData
                        .newRawUri("", out));
                intent.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent
                                .FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        int code = REQUEST + id;
        try {
            act.startActivityForResult(intent, code);
        } catch (ActivityNotFoundException e) {
            Texts.logJoin4("pick: no picker for ", intent.getAction(),
                    ": ", String.valueOf(e));
            done(id, -1);
        } catch (NullPointerException e) {
            // no host activity
            Texts.logJoin4("pick: no picker for ", intent.getAction(),
                    ": ", String.valueOf(e));
            done(id, -1);
        }
    }

    private static Intent documents(String mime) {
        Intent it = new Intent(
                Intent.ACTION_OPEN_DOCUMENT);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        it.setType(mime);
        it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        return it;
    }

    public static boolean answered(int code, int result, Intent data) {
        // request codes are REQUEST + id, set in open(); a code that maps to no ask isn't ours, so
        // false lets the caller route it elsewhere.
        int id = code - REQUEST;
        Ask ask = asks.get(id);
        if (ask == null) {
            return false;
        }
        // the photo file is taken off the ask before anything else, so exactly one path below
        // reads or deletes it.
        File photo = ask.photo;
        ask.photo = null;
        // a cancel, or a result with neither data nor an output file, has nothing to read; the
        // unused cache file is deleted here.
        if (result != Activity.RESULT_OK || (data == null && photo == null)) {
            if (photo != null) {
                //noinspection ResultOfMethodCallIgnored
                photo.delete();
            }
            done(id, -1);
            return true;
        }
        // the resolver is fetched on the UI thread, before the reading thread starts.
        ContentResolver resolver =
                Host.activity.getContentResolver();
        // reading can be megabytes: off the UI thread
        new Thread(() -> readAnswer(photo, ask, data, id, resolver),
                "mbui-pick").start();
        return true;
    }

    /**
     * the state is set before the tell, so state(id) already answers when the completion arrives.
     */
    private static void done(int id, int state) {
        Ask ask = asks.get(id);
        if (ask != null) {
            ask.state = state;
        }
        // 3: a pick completed
        Native.tell(Native.OUTSIDE_PICK, id, state);
    }

    /** off the UI thread: the camera's output file first; if that gave
     * nothing, the picker's content:// uris, or a thumbnail the camera
     * returned inline. then the completion. */
    private static void readAnswer(File photo, Ask ask,
            Intent data, int id, ContentResolver resolver) {
        List<Uri> uris = new ArrayList<>();
        // an empty output file counts as no shot, so the inline data is tried instead.
        if (photo != null && photo.length() > 0) {
            try (InputStream in = new FileInputStream(photo)) {
                ByteArrayOutputStream buf =
                        new ByteArrayOutputStream();
                byte[] chunk = new byte[64 * 1024];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                }
                synchronized (ask) {
                    ask.names.add(photo.getName());
                    ask.bytes.add(buf.toByteArray());
                    ask.infos.add("");
                }
            } catch (Exception e) {
                Texts.logJoin4("pick: ", String.valueOf(photo), ": ",
                        String.valueOf(e));
            }
        }
        if (photo != null) {
            //noinspection ResultOfMethodCallIgnored
            photo.delete();
        }
        // the picker's uris and the thumbnail are read only when the camera file gave nothing.
        if (ask.names.isEmpty() && data != null) {
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            // the thumbnail is used only when there are no uris.
            Bitmap thumb = uris.isEmpty() && data.getExtras() != null
                    ? (Bitmap) data.getExtras().get("data") : null;
            if (thumb != null) {
                ByteArrayOutputStream buf =
                        new ByteArrayOutputStream();
                thumb.compress(Bitmap.CompressFormat.JPEG, 90, buf);
                synchronized (ask) {
                    ask.names.add("photo-" + System.currentTimeMillis()
                            + ".jpg");
                    ask.bytes.add(buf.toByteArray());
                    ask.infos.add("");
                }
            }
            read(resolver, ask, uris);
        }
        done(id, ask.names.isEmpty() ? -1 : 1);
    }

    /** the uri given to photo(), read into its answer. */
    private static void readUri(String uri, ContentResolver resolver,
            Ask ask, int id) {
        List<Uri> uris = new ArrayList<>();
        uris.add(Uri.parse(uri));
        read(resolver, ask, uris);
        done(id, ask.names.isEmpty() ? -1 : 1);
    }

    /**
     * 0 without a host activity; ids start at 1, so 0 is never a pick.
     */
    public static synchronized int photo(String uri) {
        if (Host.activity == null) {
            return 0;
        }
        int id = next++;
        Ask ask = new Ask();
        // always holds, so a file over WHOLE stays at its uri.
        ask.hold = true;
        asks.put(id, ask);
        // copying off the content uri can be megabytes; the caller
        // doesn't wait
        ContentResolver resolver = Host.activity.getContentResolver();
        new Thread(() -> readUri(uri, resolver, ask, id),
                "mbui-pick").start();
        return id;
    }

    private static void read(ContentResolver resolver, Ask ask,
            List<Uri> uris) {
        for (Uri uri : uris) {
            // defaults used when the provider gives no name or size.
            String name = "file";
            long size = -1;
            try (Cursor c = resolver.query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME,
                            OpenableColumns.SIZE}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    if (!c.isNull(0)) {
                        name = c.getString(0);
                    }
                    if (!c.isNull(1)) {
                        size = c.getLong(1);
                    }
                }
            } catch (Exception e) {
                Host.log("pick: " + e);
            }
            // over a gigabyte: skipped
            if (size > MAX) {
                continue;
            }
            // held: stays at its uri instead of being copied to the heap
            if (ask.hold && size > WHOLE) {
                int id;
                // the same monitor as the static synchronized start() and photo().
                synchronized (Picks.class) {
                    id = nextHeld++;
                }
                held.put(id, new Held(uri, size));
                synchronized (ask) {
                    ask.names.add(name);
                    // an empty array keeps names, bytes and infos the same length.
                    ask.bytes.add(new byte[0]);
                    ask.infos.add(id + "\t" + size + "\t" + uri);
                }
                continue;
            }
            try (InputStream in = resolver.openInputStream(uri)) {
                if (in == null) {
                    continue;
                }
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[64 * 1024];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                    // past the ceiling while copying: stop, and drop it
                    if (buf.size() > MAX) {
                        break;
                    }
                }
                // an oversized copy adds no entry at all.
                if (buf.size() > MAX) {
                    continue;
                }
                synchronized (ask) {
                    ask.names.add(name);
                    ask.bytes.add(buf.toByteArray());
                    ask.infos.add("0\t" + buf.size() + "\t" + uri);
                }
            } catch (Exception e) {
                Texts.logJoin4("pick: ", name, ": ", String.valueOf(e));
            }
        }
    }
}
