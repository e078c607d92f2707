package dev.invar;

import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
import static dev.invar.StartTest.logged;
import static dev.invar.NoticesTest.started;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Media access, its prompt, and the ranked gallery listing. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /** A media store that answers its queries from a SQLite table, as the platform's does. */
    public static final class Media extends ContentProvider {
        /**
         * Static so the test can insert rows into the table the provider built; it is set only in
         * onCreate, so the provider must be set up before any insert.
         */
        static SQLiteDatabase db;

        @Override public boolean onCreate() {
            // A null path gives an in-memory database, empty each time it is created.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, date_added INTEGER, date_modified INTEGER,"
                    + " datetaken INTEGER, media_type INTEGER, width INTEGER, height INTEGER, orientation INTEGER)");
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal cancel) {
            // QUERY_ARG_LIMIT absent or 0 means no LIMIT clause; a positive limit is passed as its
            // decimal string.
            int limit = args.getInt(ContentResolver.QUERY_ARG_LIMIT, 0);
            // Selection arguments are passed as null, so the selection must hold its values
            // inline; projection and sort order go to SQLite untouched, so their column names must
            // match the table's.
            return db.query("files", projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION), null,
                    null, null, args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), limit > 0 ? "" + limit : null);
        }

        /**
         * The string-argument query returns null, so a caller using that overload gets no rows.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void accessLevelsAndThePrompt() throws Exception {
        MainActivity act = Start.launch();
        Application app = act.getApplication();
        // With no media permission granted, access reports 0.
        assertEquals(0, Gallery.access());
        Gallery.ask();
        shadowOf(Looper.getMainLooper()).idle();
        // The request Gallery.ask made, read off the shadow activity after the main looper ran.
        ShadowActivity.PermissionsRequest asked = shadowOf(act).getLastRequestedPermission();
        assertEquals(Gallery.ASK, asked.requestCode);
        assertArrayEquals(new String[] {READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_VISUAL_USER_SELECTED},
                asked.requestedPermissions);
        int answers = Gallery.answers();
        // The shadow grant is what the later access checks see; the results array delivered below
        // agrees with it.
        shadowOf(app).grantPermissions(READ_MEDIA_VISUAL_USER_SELECTED);
        act.onRequestPermissionsResult(Gallery.ASK, asked.requestedPermissions, new int[] {
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        // A permission result carrying Gallery.ASK as its code adds one to answers.
        assertEquals(answers + 1, Gallery.answers());
        // Only the user-selected permission gives 2, images too still gives 2, and video as well
        // gives 1.
        assertEquals(2, Gallery.access());
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES);
        assertEquals(2, Gallery.access());
        shadowOf(app).grantPermissions(READ_MEDIA_VIDEO);
        assertEquals(1, Gallery.access());

        // Asked before and refused with no rationale to show: the app's settings instead.
        shadowOf(app).denyPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_VISUAL_USER_SELECTED);
        Gallery.ask();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
    }

    @Test
    public void listingIsRankedNewestFirst() throws Exception {
        // Registers Media under the authority media, which runs onCreate and so makes the database
        // the inserts below use.
        Robolectric.setupContentProvider(Media.class, "media");
        // Current time in seconds; rows 3 and 5 are placed relative to it.
        long now = System.currentTimeMillis() / 1000;
        // Expected order: 3, whose millisecond date_added is about 1000 seconds ago, then 2 at
        // 300, 4 by the later of 250 and 240, 5 by its datetaken of 150 because its date_added
        // lies in the future, 1 by date_added 100 despite date_modified 900, and 6 last.
        Object[][] rows = {
            // _id, date_added, date_modified, datetaken (ms), media_type (1 image, 3 video), w, h, orientation
            {1, 100, 900, null, 1, 40, 30, 0},
            {2, 300, null, null, 3, 10, 20, 0},
            {3, (now - 1000) * 1000, null, null, 1, 5, 5, 0},   // date_added in milliseconds
            {4, null, 250, 240_000, 1, 40, 30, 90},              // no date_added: the later of the others
            {5, now + 100_000, null, 150_000, 1, 0, 7, 0},      // a future date_added is not believed
            {6, 0, 0, null, 1, 8, 8, 0},                        // nothing to believe: last
            {7, 200, null, null, 2, 1, 1, 0},                    // audio: not listed
        };
        // execSQL binds each row's values in column order, nulls as SQL NULL.
        for (Object[] r : rows) Media.db.execSQL("INSERT INTO files VALUES (?, ?, ?, ?, ?, ?, ?, ?)", r);
        Start.launch();
        // Starts a read and returns its id, used below for the rows, the state and the end.
        int id = Gallery.read();
        logged("engine: outside 4 " + id + " 1");
        String images = "content://media/external/images/media/";
        // One line per listed row: id, content URI by media type, date_added, date_modified and
        // datetaken in seconds with -1 for none, 1 for video, then width and height. Row 4 has
        // orientation 90, so 40 by 30 becomes 30 by 40, and 240000 ms becomes 240; row 5 with
        // width 0 lists 0 by 0; the audio row is absent.
        assertEquals(String.join("\n",
                "3\t" + images + "3\t" + (now - 1000) * 1000 + "\t-1\t-1\t0\t5\t5",
                "2\tcontent://media/external/video/media/2\t300\t-1\t-1\t1\t10\t20",
                "4\t" + images + "4\t-1\t250\t240\t0\t30\t40",
                "5\t" + images + "5\t" + (now + 100_000) + "\t-1\t150\t0\t0\t0",
                "1\t" + images + "1\t100\t900\t-1\t0\t40\t30",
                "6\t" + images + "6\t0\t0\t-1\t0\t8\t8", ""), Gallery.readRows(id));
        // State 1 while the read is open; after readEnd it is -1 and no rows remain.
        assertEquals(1, Gallery.readState(id));
        Gallery.readEnd(id);
        assertEquals(-1, Gallery.readState(id));
        assertEquals("", Gallery.readRows(id));
    }
}
