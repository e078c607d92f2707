package dev.invar;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.system.Os;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Sharing to and from other apps: share() sends a text or a file to the system's share sheet, take()
// accepts a SEND or SEND_MULTIPLE intent and copies its files into memory, and Files serves files
// written under the cache directory.
final class Shares {
    static final String CAMERA = "camera";
    // Bytes of the files carried by the last share, in the order of its "files" list; each slot is
    // cleared once read.
    static volatile byte[][] sharedFiles = new byte[0][];
    // The last share received, as one JSON object {"text": ..., "title": ..., "files": [...]} where
    // title and files are optional; cleared once read through sharedIn().
    static volatile String sharedIn;

    /**
     * 1L << 30 is 1,073,741,824 bytes; a shared file larger than this is skipped, both by its
     * reported size and by the bytes actually read.
     */
    private static final long MAX = 1L << 30;
    static final String CLIPS = "screen-clips";

    // Publishes a received share for sharedIn() and sharedFile(): the text, the title if it adds
    // anything, and each file's name, type and size, its bytes drawn by array position.
    private static void keep(String text, String title, JSONArray files, byte[][] carried) {
        try {
            JSONObject got = new JSONObject().put("text", text);
            // The title is kept trimmed, and only if it is non-blank and differs from the already
            // trimmed text.
            if (title != null && !title.trim().isEmpty() && !title.trim().equals(text)) got.put("title", title.trim());
            if (files.length() > 0) got.put("files", files);
            // The bytes go out before the JSON, so whoever sees sharedIn finds the matching
            // sharedFiles already in place.
            sharedFiles = carried;
            sharedIn = got.toString();
            Host.log("shared in: " + text.length() + " characters"
                + (title != null ? " (" + title + ")" : "")
                + (files.length() > 0 ? ", " + files.length() + " files" : ""));
            Host.requestFrame();
        } catch (JSONException ignored) {
        }
    }

    static void startShare(Context ctx, Intent sheet) {
        try { ctx.startActivity(sheet); }
        catch (ActivityNotFoundException e) { Host.log("share: no app takes it"); }
    }

    // Copies the shared streams into memory, skipping any whose reported or read size exceeds MAX,
    // then publishes them together with the text.
    static void readStreams(List uris, ContentResolver resolver, String text, String title) {
            JSONArray files = new JSONArray();
            ArrayList<byte[]> bytes = new ArrayList<>();
            for (Object o : uris) {
                Uri uri = (Uri) o;
                String name = "file";
                long size = -1;
                try (Cursor meta = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                    if (meta != null && meta.moveToFirst()) {
                        if (!meta.isNull(0)) name = meta.getString(0);
                        if (!meta.isNull(1)) size = meta.getLong(1);
                    }
                } catch (Exception e) {
                    Host.log("shared in: " + e);
                }
                // Size stays -1 when the resolver reports none, so this check passes and only the
                // read loop below limits the file.
                if (size > MAX) { Host.log("shared in: " + name + " is too big (" + size + " bytes)"); continue; }
                // Stop once the ceiling is passed, whatever size the resolver reported.
                try (InputStream in = resolver.openInputStream(uri)) {
                    // A stream that cannot be opened drops that file; the other files are still
                    // read.
                    if (in == null) continue;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] chunk = new byte[65536];
                    // The loop ends at end of stream, when read returns -1.
                    for (int n; (n = in.read(chunk)) > 0;) {
                        out.write(chunk, 0, n);
                        if (out.size() > MAX) break;
                    }
                    // Past the ceiling the partial bytes are dropped and the file is left out of
                    // both lists, so names and byte slots stay aligned by index.
                    if (out.size() > MAX) continue;
                    String type = resolver.getType(uri);
                    files.put(new JSONObject()
                        .put("name", name)
                        .put("type", type == null ? "" : type)
                        .put("size", out.size()));
                    bytes.add(out.toByteArray());
                } catch (Exception e) {
                    Host.log("shared in: " + name + ": " + e);
                }
            }
            // A share with neither text nor readable files is dropped.
            if (text.isEmpty() && bytes.isEmpty()) return;
            keep(text, title, files, bytes.toArray(new byte[0][]));
    }

    // EXTRA_STREAM as read before API 33.
    @SuppressWarnings("deprecation")
    private static List<Uri> legacyList(Intent intent) {
        return intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    @SuppressWarnings("deprecation")
    private static Uri legacyOne(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    // Sends data as a file called name, or else the text, to the system's share sheet. Returns false
    // without an activity or when the file cannot be written.
    public static boolean share(String text, String name, String type, byte[] data) {
        Context ctx = Host.activity;
        if (ctx == null) return false;
        Intent send = new Intent(Intent.ACTION_SEND);
        if (data != null && data.length > 0 && !name.isEmpty()) {
            // Written where Files serves it; earlier shared files are removed first.
            File dir = new File(ctx.getCacheDir(), "shared");
            dir.mkdirs();
            File[] olds = dir.listFiles();
            if (olds != null) for (File old : olds) old.delete();
            // Slashes become underscores so the name stays one path segment inside the shared
            // directory, and a leading dot gets an underscore before it, as fileOf requires.
            String safe = name.replace('/', '_').replace('\\', '_');
            if (safe.startsWith(".")) safe = "_" + safe;
            File file = new File(dir, safe);
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); }
            catch (IOException e) { Host.log("share: " + e); return false; }
            // This path has a single segment, which fileOf maps to cache/shared/<safe>.
            Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(ctx.getPackageName() + ".shared").appendPath(safe).build();
            send.setType(type.isEmpty() ? "application/octet-stream" : type)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Host.log("share: " + safe + " (" + data.length + " bytes, " + send.getType() + ") to the system's share sheet");
        } else {
            send.setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            Host.log("share: " + text.length() + " characters to the system's share sheet");
        }
        Intent sheet = Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            boolean drive = Os.getenv("MBUI_DRIVE_B64") != null || Os.getenv("MBUI_DRIVE") != null;
            // True means only that the sheet was posted to the main thread; a missing target app
            // is logged later by startShare. Either drive variable delays the sheet by 1500 ms.
            Host.main.postDelayed(() -> startShare(ctx, sheet), drive ? 1500 : 0);
            return true;
        } catch (ActivityNotFoundException e) { return false; }
    }

    // Hands out a carried file's bytes once; an empty array for a bad index or a slot already read.
    public static byte[] sharedFile(int index) {
        // One read of the volatile field, so the bounds check and the slot access use the same
        // array even if a new share replaces it.
        byte[][] files = sharedFiles;
        if (index >= 0 && index < files.length) {
            byte[] data = files[index];
            if (data != null) {
                // The slot is cleared so each file's bytes are handed out only once.
                files[index] = null;
                return data;
            }
        }
        return new byte[0];
    }

    // Hands out the last share once.
    public static String sharedIn() {
        String got = sharedIn;
        sharedIn = null;
        return got;
    }

    public static void take(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return;
        CharSequence raw = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // Missing text counts as empty, and the text is trimmed before use.
        String text = raw == null ? "" : raw.toString().trim();
        String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        List<Uri> uris = streams(intent);
        if (text.isEmpty() && uris.isEmpty()) return;
        // A text-only share is published at once on the calling thread, with no files.
        if (uris.isEmpty()) { keep(text, title, new JSONArray(), new byte[0][]); return; }
        ContentResolver resolver = Host.activity.getContentResolver();
        // Reading the streams may take a while, so it runs on its own thread.
        new Thread(() -> readStreams(uris, resolver, text, title), "mbui-shared-in").start();
    }

    // The shared URIs from the ClipData, or else from EXTRA_STREAM.
    private static List<Uri> streams(Intent intent) {
        ArrayList<Uri> uris = new ArrayList<>();
        // URIs in the ClipData take precedence; EXTRA_STREAM is read only when the ClipData gives
        // none.
        ClipData clip = intent.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++)
                if (clip.getItemAt(i).getUri() != null) uris.add(clip.getItemAt(i).getUri());
        }
        if (uris.isEmpty()) {
            if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                // From API 33 the typed getters are used; older releases go through the deprecated
                // calls kept in legacyList and legacyOne.
                List<Uri> extra = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class) : legacyList(intent);
                if (extra != null) for (Uri u : extra) if (u != null) uris.add(u);
            } else {
                Uri one = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class) : legacyOne(intent);
                if (one != null) uris.add(one);
            }
        }
        return uris;
    }

    // A minimal file provider for files under the cache directory: "shared" at the top level, plus
    // the screen-clips and camera roots.
    public static final class Files extends ContentProvider {
        private File fileOf(Uri uri) throws FileNotFoundException {
            Context ctx = getContext();
            String name = uri.getLastPathSegment();
            // Names starting with a dot are refused, which also rules out "." and "..", so a name
            // cannot reach the root directory or its parent.
            if (ctx == null || name == null || name.contains("/") || name.startsWith(".")) throw new FileNotFoundException();
            // Besides "shared", two roots are served, screen-clips and camera, both under the cache directory.
            List<String> segments = uri.getPathSegments();
            // One segment maps to cache/shared/<name>; two segments map to cache/<root>/<name>
            // only for the screen-clips or camera root. Any other path is not found.
            String root = segments.size() == 2
                && (CLIPS.equals(segments.get(0)) || CAMERA.equals(segments.get(0)))
                ? segments.get(0) : null;
            if (root == null && segments.size() != 1) throw new FileNotFoundException();
            File file = new File(new File(ctx.getCacheDir(), root == null ? "shared" : root), name);
            // Directories and missing files both fail here.
            if (!file.isFile()) throw new FileNotFoundException(name);
            return file;
        }

        @Override public boolean onCreate() { return true; }

        @Override public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            String ext = name != null && name.contains(".")
                ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            return type != null ? type : "application/octet-stream";
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!"r".equals(mode)) {
                // Only files under camera may be opened for writing.
                List<String> segs = uri.getPathSegments();
                // Tested before fileOf, which would also accept screen-clips; any mode other than
                // "r" is refused outside camera.
                if (segs.size() != 2 || !CAMERA.equals(segs.get(0))) throw new SecurityException("read only");
                return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
            }
            return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * The projection is ignored and the cursor always carries both columns; an unknown URI
         * gives null.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            try {
                File file = fileOf(uri);
                MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
                cursor.addRow(new Object[] {file.getName(), file.length()});
                return cursor;
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        /**
         * Nothing can be inserted, deleted or updated through this provider.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
