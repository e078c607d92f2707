/*
 * Checks the clipboard in both directions. Host and Device calls from the engine write plain,
 * sensitive and picture clips, and Device reads text or pictures back by id. A read starts with
 * clipRead, is checked with clipState and the clip getters, and ends with clipEnd, after which the
 * state is -1. Copied pictures are written under the cache's screen-clips folder and shared
 * through the app's .shared provider, and only the newest three are kept.
 */
package dev.invar;

import static dev.invar.StartTest.seen;
import static dev.invar.HostTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The clipboard as the engine writes and reads it. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

    static ClipboardManager clipboard(MainActivity a) {
        return a.getSystemService(ClipboardManager.class);
    }

    @Test
    public void engineSetsPlainAndSecretText() throws InterruptedException {
        MainActivity a = Start.launch();
        Host.clipboardSet("plain");
        idle();
        ClipData clip = clipboard(a).getPrimaryClip();
        assertEquals("plain", clip.getItemAt(0).getText().toString());
        // A plain copy sets no extras, so the sensitive flag is absent.
        assertEquals(null, clip.getDescription().getExtras());
        Host.clipboardSecret("pass", 30);
        idle();
        clip = clipboard(a).getPrimaryClip();
        assertEquals("pass", clip.getItemAt(0).getText().toString());
        // The secret copy carries the platform's IS_SENSITIVE extra set to true.
        assertTrue(clip.getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
        Host.clipboardSecretOff();
        idle();
        // Turning the secret off clears the clipboard while it still holds that secret.
        assertFalse(clipboard(a).hasPrimaryClip());
    }

    @Test
    public void secretOffLeavesTextCopiedSince() throws InterruptedException {
        MainActivity a = Start.launch();
        Host.clipboardSecret("pass", 30);
        Host.clipboardSet("mine");
        // The secret is turned off after a plain copy, and that plain copy must survive.
        Host.clipboardSecretOff();
        idle();
        assertEquals("mine", clipboard(a).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void engineReadsText() throws InterruptedException {
        MainActivity a = Start.launch();
        clipboard(a).setPrimaryClip(ClipData.newPlainText("l", "from the user"));
        int id = Device.clipRead();
        // The log line naming this read's id must appear before the state is checked.
        seen(0, "engine: outside 9 " + id + " 1");
        assertEquals(1, Device.clipState(id));
        assertEquals("from the user", Device.clipText(id));
        // A text clip has no picture, so clipPicture answers NONE.
        assertEquals(Device.NONE, Device.clipPicture(id));
        Device.clipEnd(id);
        assertEquals(-1, Device.clipState(id));
    }

    /** A picture the user copied: a JPEG through the app's own provider comes back as PNG. */
    @Test
    public void engineReadsAPictureAsPng() throws Exception {
        MainActivity a = Start.launch();
        Bitmap red = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xffff0000);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File dir = new File(a.getCacheDir(), "screen-clips");
        dir.mkdirs();
        Files.write(new File(dir, "photo.jpg").toPath(), jpeg.toByteArray());
        // A JPEG stored in the cache's screen-clips folder gets a content uri on the .shared
        // authority, the same one the app copies through.
        Uri uri = Uri.parse("content://" + a.getPackageName() + ".shared/screen-clips/photo.jpg");
        clipboard(a).setPrimaryClip(ClipData.newUri(a.getContentResolver(), "photo", uri));
        int id = Device.clipRead();
        seen(0, "engine: outside 9 " + id + " 1");
        assertEquals(Device.PNG, Device.clipPicture(id));
        // clipPng gives bytes that isPng accepts, even though the clip was a JPEG.
        assertTrue(Device.isPng(Device.clipPng(id)));
        Device.clipEnd(id);
    }

    @Test
    public void engineCopiesPngThroughTheSharedProvider() throws Exception {
        MainActivity a = Start.launch();
        // The eleven bytes open the way a PNG file does, and only their round trip is checked.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        Device.clipSet(null, png, "shot");
        StartTest.until(() -> clipboard(a).hasPrimaryClip());
        Uri uri = clipboard(a).getPrimaryClip().getItemAt(0).getUri();
        assertEquals(a.getPackageName() + ".shared", uri.getAuthority());
        // The file name is copied- plus fifteen digits and .png.
        assertTrue(uri.getPath(), uri.getPath().matches("/screen-clips/copied-\\d{15}\\.png"));
        assertArrayEquals(png, a.getContentResolver().openInputStream(uri).readAllBytes());
        Device.clipSet("words", null, "text");
        idle();
        // A text copy after the picture replaces it.
        assertEquals("words", clipboard(a).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void onlyTheNewestThreeCopiesStay() throws Exception {
        File dir = Files.createTempDirectory("clips").toFile();
        // Five copies made with 1000 leave only the names ending 1002, 1003 and 1004, numbered
        // upward from 1000 and zero-padded to fifteen digits, so the two oldest are gone.
        for (int i = 0; i < 5; i++) Device.keep(dir, new byte[]{1}, 1000);
        String[] names = dir.list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"copied-000000000001002.png", "copied-000000000001003.png",
                "copied-000000000001004.png"}, names);
    }
}
