package dev.invar;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android key mapping, clipboard, haptic and screen helpers for the host.
 */
final class Device {

    /** Platform-neutral codes for keys that do not insert text. A character c
     * is sent as CHAR_BASE + c. */
    private static final int ARROW_LEFT = 3, ARROW_RIGHT = 4,
            ARROW_UP = 5, ARROW_DOWN = 6, BACKSPACE = 1, DELETE = 2, TAB = 18,
            ENTER = 7, PAGE_UP = 15, PAGE_DOWN = 16, HOME = 8, END = 9,
            ESCAPE = 17, CHAR_BASE = 1000;

    public Device() {}

    /** Stores the soft keyboard's editor action. */
    public static void imeAction(int imeOptions) {
        imeAction = imeOptions;
    }

    /** The soft keyboard's bottom inset in density-independent pixels; zero
     * when there is no view. */
    public static double imeInset() {
        MBView active = Host.view;
        if (active == null) return 0;
        return Host.imeBottom / active.density;
    }

    static volatile int imeAction;

    /** Set by {@link #keyCatch}. */
    static volatile boolean catching;

    static final ConcurrentHashMap<Integer, Read> reads = new ConcurrentHashMap<>();
    private static final AtomicInteger nextRead = new AtomicInteger(1);
    private static final AtomicInteger copies = new AtomicInteger();

    public static void keyCatch(boolean catching) {
        Device.catching = catching;
    }

    /**
     * Maps a hardware key to {code, modifiers}. Keys that do not insert text
     * always map; other keys map only with Ctrl, Alt or Meta held.
     *
     * null leaves Android and the focused editor to handle the key.
     */
    public static int[] catchKey(KeyEvent event) {
        int mods = keyMods(event);
        int key = event.getKeyCode();
        int code =
                key == KeyEvent.KEYCODE_DEL ? BACKSPACE
                : key == KeyEvent.KEYCODE_FORWARD_DEL ? DELETE
                : key == KeyEvent.KEYCODE_TAB ? TAB
                : key == KeyEvent.KEYCODE_SPACE ? CHAR_BASE + ' '
                : key == KeyEvent.KEYCODE_ENTER ? ENTER
                : key == KeyEvent.KEYCODE_NUMPAD_ENTER ? ENTER
                : key == KeyEvent.KEYCODE_DPAD_LEFT ? ARROW_LEFT
                : key == KeyEvent.KEYCODE_DPAD_RIGHT ? ARROW_RIGHT
                : key == KeyEvent.KEYCODE_DPAD_UP ? ARROW_UP
                : key == KeyEvent.KEYCODE_DPAD_DOWN ? ARROW_DOWN
                : key == KeyEvent.KEYCODE_PAGE_UP ? PAGE_UP
                : key == KeyEvent.KEYCODE_PAGE_DOWN ? PAGE_DOWN
                : key == KeyEvent.KEYCODE_MOVE_HOME ? HOME
                : key == KeyEvent.KEYCODE_MOVE_END ? END
                : key == KeyEvent.KEYCODE_ESCAPE ? ESCAPE
                : 0;
        if (code != 0) return new int[]{code, mods};
        // Text keys are caught only with Ctrl, Alt or Meta held.
        if ((mods & 0xe) == 0) return null;
        key = event.getKeyCode();
        if (key >= KeyEvent.KEYCODE_A && key <= KeyEvent.KEYCODE_Z) {
            return new int[]{CHAR_BASE + 'a' + key - KeyEvent.KEYCODE_A, mods};
        }
        if (key >= KeyEvent.KEYCODE_0 && key <= KeyEvent.KEYCODE_9) {
            return new int[]{CHAR_BASE + '0' + key - KeyEvent.KEYCODE_0, mods};
        }
        int letter = event.getUnicodeChar();
        return letter > 0 ? new int[]{CHAR_BASE + letter, mods} : null;
    }

    /**
     * Shift, Ctrl, Alt and Meta as bits 0 to 3.
     */
    public static int keyMods(KeyEvent event) {
        int state = event.getMetaState();
        return ((state & KeyEvent.META_SHIFT_ON) != 0 ? 1 : 0)
                | ((state & KeyEvent.META_CTRL_ON) != 0 ? 2 : 0)
                | ((state & KeyEvent.META_ALT_ON) != 0 ? 4 : 0)
                | ((state & KeyEvent.META_META_ON) != 0 ? 8 : 0);
    }

    /**
     * Starts reading the system clipboard asynchronously and returns the id
     * used by the other clip queries.
     */
    public static int clipRead() {
        int id = nextRead.getAndIncrement();
        Read read = new Read();
        reads.put(id, read);
        Host.main.post(() -> loadClipRead(read, id));
        return id;
    }

    /**
     * Copies text, or PNG bytes kept in the cache, to the system clipboard.
     * The PNG file is written off the main thread.
     */
    public static void clipSet(String text, byte[] pngBytes, String label) {
        MainActivity activity = Host.activity;
        if (activity == null) return;
        int generation = copies.incrementAndGet();
        if (pngBytes == null || pngBytes.length == 0) {
            Host.main.post(() -> setPlainClip(activity, text, label));
            return;
        }
        new Thread(() -> keepAndSetClip(activity, pngBytes, generation, label),
                "mbui-clip-keep").start();
    }

    /** Whether the system shows its own notice when the clipboard is set. */
    public static boolean copyShown() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    /** The clipboard's plain text, captured by {@link #clipRead}. */
    public static String clipText(int id) {
        Read read = reads.get(id);
        return read == null ? "" : read.text;
    }

    /** Releases one clipboard result. */
    public static void clipEnd(int id) {
        reads.remove(id);
    }

    /** -1 for an unknown read, 1 once the read has finished. */
    public static int clipState(int id) {
        Read read = reads.get(id);
        return read == null ? -1 : read.state;
    }

    /** The picture state of one read, NONE for an unknown read. */
    public static int clipPicture(int id) {
        Read read = reads.get(id);
        return read == null ? NONE : read.picture;
    }

    /** PNG bytes of one read, empty for an unknown read or without a picture. */
    public static byte[] clipPng(int id) {
        Read read = reads.get(id);
        return read == null ? new byte[0] : read.png;
    }

    public static final class Read {
        volatile int state;
        /** The clipboard's plain text, or "" when it holds none. */
        String text = "";
        /** One of NONE, PNG, TOO_LARGE or UNREADABLE. */
        int picture = Device.NONE;
        /** PNG file bytes when picture is PNG. */
        byte[] png = new byte[0];
    }

    static void loadClipRead(Read slot, int id) {
        Context context = Host.activity;
        ClipData found = null;
        try {
            ClipboardManager manager = context == null ? null
                    : (ClipboardManager) context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
            found = manager == null ? null : manager.getPrimaryClip();
        } catch (Exception e) {
            Host.log("clipboard: " + e);
        }
        // An empty clip has no first Item to inspect.
        ClipData clip = found == null || found.getItemCount() == 0 ? null : found;
        new Thread(() -> finishClipRead(clip, context, slot, id),
                "mbui-clip-read").start();
    }

    private static void finishClipRead(ClipData clip, Context context, Read slot, int id) {
        if (clip != null && context != null) readClip(context, clip, slot);
        slot.state = 1;
        Native.tell(Native.OUTSIDE_CLIP, id, 1);
    }

    static void setPlainClip(Context context, String text, String label) {
        setClip(context, ClipData.newPlainText(label, text));
    }

    private static void setUriClip(int generation, Context context, String label, Uri uri) {
        if (generation != copies.get()) return;
        setClip(context, new ClipData(label, new String[]{"image/png"}, new ClipData.Item(uri)));
    }

    private static void keepAndSetClip(Context context, byte[] pngBytes, int generation, String label) {
        File saved;
        try {
            saved = keep(new File(context.getCacheDir(), "screen-clips"), pngBytes,
                    System.currentTimeMillis());
        } catch (Exception e) {
            Host.log("clipboard: " + e);
            return;
        }
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".shared")
                .appendPath("screen-clips").appendPath(saved.getName()).build();
        // Generation rejects out-of-order large copies.
        Host.main.post(() -> setUriClip(generation, context, label, uri));
    }

    /** Picture states of a clipboard read; KEEP is how many copied images
     * stay in the cache. */
    static final int NONE = 0, PNG = 1, TOO_LARGE = 2, UNREADABLE = 3,
            KEEP = 3;

    /** Limits for clipboard images: source bytes, PNG bytes and decoded
     * pixels. */
    static final int SOURCE_MAX = 32 * 1024 * 1024, PNG_MAX = 1024 * 1024 * 1024;
    static final long PIXELS_MAX = 16L * 1024 * 1024;
    private static final byte[] SIGNATURE = {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d,
            0x0a, 0x1a, 0x0a};

    /** Zero-pads to 15 digits so that file names sort in copy order. */
    private static String zeros(long number) {
        String digits = Long.toString(number);
        while (digits.length() < 15) digits = "0" + digits;
        return digits;
    }

    private static long last;

    public static synchronized File keep(File dir, byte[] pngBytes, long milliseconds)
            throws IOException {
        dir.mkdirs();
        last = Math.max(milliseconds, last + 1);
        File file = new File(dir, "copied-" + zeros(last) + ".png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(pngBytes);
        }
        File[] entries = dir.listFiles(new FileOnlyFilter());
        if (entries == null || entries.length <= KEEP) return file;
        Arrays.sort(entries, (first, second) -> first.getName().compareTo(second.getName()));
        for (int i = 0; i < entries.length - KEEP; i++) entries[i].delete();
        return file;
    }

    /** Whether the bytes start with the PNG file signature. */
    public static boolean isPng(byte[] bytes) {
        return bytes.length >= SIGNATURE.length && Arrays.equals(Arrays.copyOf(bytes,
                SIGNATURE.length), SIGNATURE);
    }

    /** Plays one of six haptic patterns on the view; other kinds are
     * ignored. */
    public static void haptic(int kind) {
        int feedback = kind == 0 ? HapticFeedbackConstants.LONG_PRESS
                : kind == 1 ? HapticFeedbackConstants.CONTEXT_CLICK
                : kind == 2 ? HapticFeedbackConstants.TEXT_HANDLE_MOVE
                : kind == 3 ? HapticFeedbackConstants.KEYBOARD_TAP
                : kind == 4 ? HapticFeedbackConstants.REJECT
                : kind == 5 ? HapticFeedbackConstants.CONFIRM
                : -1;
        if (feedback < 0) return;
        Host.main.post(() -> performHaptic(feedback));
    }

    private static void performHaptic(int feedback) {
        View active = Host.view;
        if (active != null) {
            active.performHapticFeedback(feedback);
        }
    }

    public static void keepAwake(boolean keep) {
        Host.main.post(() -> setKeepAwake(keep));
    }

    private static void setKeepAwake(boolean keep) {
        Activity activity = Host.activity;
        if (activity == null) return;
        if (keep) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /** True for a MIME type that starts with "image/", trimmed and
     * lowercased. */
    private static boolean isImage(String mime) {
        return mime != null && mime.trim().toLowerCase().startsWith("image/");
    }

    private static void readClip(Context context, ClipData clip, Read slot) {
        ClipData.Item item = clip.getItemAt(0);
        ClipDescription description = clip.getDescription();
        boolean hintedImage = false;
        if (description != null) {
            for (int i = 0; i < description.getMimeTypeCount(); i++) {
                hintedImage |= isImage(description.getMimeType(i));
            }
        }
        // The URI counts as an image if the clip or the resolver says so.
        ContentResolver resolver = context.getContentResolver();
        Uri imageUri = item.getUri();
        if (imageUri != null) {
            String mime = null;
            try {
                mime = resolver.getType(imageUri);
            } catch (Exception e) {
                // An unknown type is decided by the clip's own MIME types.
            }
            if (!hintedImage && !isImage(mime)) imageUri = null;
        }
        CharSequence plain = item.getText();
        if (plain == null && imageUri == null) {
            try {
                plain = item.coerceToText(context);
            } catch (Exception e) {
                // Without text the clip reads as empty.
            }
        }
        slot.text = plain == null ? "" : plain.toString();
        if (imageUri != null) readyImage(resolver, imageUri, slot);
    }

    private static void readyImage(ContentResolver resolver, Uri imageUri, Read slot) {
        byte[] decoded;
        try (InputStream input = resolver.openInputStream(imageUri)) {
            if (input == null) {
                slot.picture = UNREADABLE;
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1 << 16];
            long limit = SOURCE_MAX;
            boolean inspected = false;
            for (int n; (n = input.read(buffer)) >= 0; ) {
                bytes.write(buffer, 0, n);
                if (!inspected && bytes.size() >= SIGNATURE.length) {
                    inspected = true;
                    // PNG input may be as large as PNG_MAX; other formats
                    // stop at SOURCE_MAX.
                    if (isPng(bytes.toByteArray())) limit = PNG_MAX;
                }
                if (bytes.size() > limit) {
                    slot.picture = TOO_LARGE;
                    return;
                }
            }
            decoded = bytes.toByteArray();
        } catch (OutOfMemoryError e) {
            // A PNG under PNG_MAX may still be more than the heap holds.
            slot.picture = TOO_LARGE;
            return;
        } catch (Exception e) {
            slot.picture = UNREADABLE;
            return;
        }
        if (decoded.length == 0) {
            slot.picture = UNREADABLE;
            return;
        }
        if (isPng(decoded)) {
            slot.picture = decoded.length <= PNG_MAX ? PNG : TOO_LARGE;
            if (slot.picture == PNG) slot.png = decoded;
            return;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(decoded, 0, decoded.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            slot.picture = UNREADABLE;
            return;
        }
        if ((long) bounds.outWidth * bounds.outHeight > PIXELS_MAX) {
            slot.picture = TOO_LARGE;
            return;
        }
        // Other image formats are decoded and re-encoded as PNG.
        Bitmap bitmap = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
        if (bitmap == null) {
            slot.picture = UNREADABLE;
            return;
        }
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) {
                slot.picture = UNREADABLE;
            } else if (png.size() > PNG_MAX) {
                slot.picture = TOO_LARGE;
            } else {
                slot.picture = PNG;
                slot.png = png.toByteArray();
            }
        } finally {
            bitmap.recycle();
        }
    }

    /** Hands the clip to the system clipboard. A framework failure is logged
     * rather than thrown. */
    private static void setClip(Context context, ClipData clip) {
        try {
            ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
        } catch (Exception e) {
            Host.log("clipboard: " + e);
        }
    }
}
