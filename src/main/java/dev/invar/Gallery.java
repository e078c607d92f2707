/*
 * Lists the newest images and videos from MediaStore for the attach panel and handles the media
 * permissions that listing needs. access() and ask() report and request access, and answered()
 * bumps a counter that callers poll to know when to re-check. read() starts a daemon thread that
 * fills a Read stored in reads under a new id and then tells the native side. The caller polls
 * readState() and readRows() with that id and calls readEnd() to drop the entry. The listing comes
 * from several bounded queries that all feed one GalleryTopN, so only its best rows survive.
 */
package dev.invar;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Video;
import android.provider.Settings;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Gallery access and media listing for the attach panel.
 * @noinspection MissingPermission*/
final class Gallery {
	/**
	 * Request code passed to requestPermissions.
	 */
	static final int ASK = 28928;

	/**
	 * read() puts entries here and only readEnd() removes them; the reader thread fills each
	 * Read's fields.
	 */
	static final ConcurrentHashMap<Integer, Read> reads = new ConcurrentHashMap<>();
	/**
	 * Preference flag set once a request has been made, so a later silent refusal can be told
	 * apart from a first request.
	 */
	private static final String ASKED = "attach.gallery.asked";

	static volatile int answers;
	/**
	 * Guarded by the class lock in read(); starts at 1 so that 0 can mean no read was started.
	 */
	private static int next = 1;

	public Gallery() {}

	/** Media access: 0 none, 1 full, 2 partial. */
	public static int access() {
		final var a = Host.activity;
		if (a == null) return 0;
		// Before Android 13 one storage permission covers everything, so there is no partial
		// state.
		if (VERSION.SDK_INT < VERSION_CODES.TIRAMISU)
			return has(a, READ_EXTERNAL_STORAGE) ? 1 : 0;
		final var images = has(a, READ_MEDIA_IMAGES);
		final var video = has(a, READ_MEDIA_VIDEO);
		if (images && video) return 1;
		// A grant for only one of images or video counts as partial; on Android 14 and later a
		// user-selected grant alone does too.
		if (images || video) return 2;
		if (VERSION.SDK_INT >= VERSION_CODES.UPSIDE_DOWN_CAKE && has(a, READ_MEDIA_VISUAL_USER_SELECTED)) return 2;
		return 0;
	}

	/** Counts permission answers: poll answers() and re-read when it moves. */
	public static void answered() { ++answers; Host.log("gallery: answered, access " + access()); Host.requestFrame(); }

	public static int answers() { return answers; }

	/** Asks for media access, or opens the app's settings once the request was refused for good. */
	public static void ask() {
		final var a = Host.activity;
		// The activity is captured now, and the request itself runs on the main thread.
		if (a != null) Host.main.post(() -> requestAccess(a));
	}

	private static String[] asked() {
		// Each SDK level requests the same permissions that access() checks on it.
		if (VERSION.SDK_INT >= VERSION_CODES.UPSIDE_DOWN_CAKE) return new String[] {
			READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_VISUAL_USER_SELECTED
		};
		if (VERSION.SDK_INT >= VERSION_CODES.TIRAMISU) return new String[] { READ_MEDIA_IMAGES, READ_MEDIA_VIDEO };
		return new String[] { READ_EXTERNAL_STORAGE };
	}

	private static boolean has(Context c, String perm) {
		return c.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
	}

	static void requestAccess(Activity a) {
		final var preferences = a.getSharedPreferences("mbui", Context.MODE_PRIVATE);
		// A refusal for good is inferred: a request was made before, nothing is granted, and no
		// permission wants a rationale shown. On a first request the flag is unset, so the dialog
		// is always tried once.
		var denied = preferences.getBoolean(ASKED, false) && access() == 0;
		if (denied) for (var perm : asked()) if (a.shouldShowRequestPermissionRationale(perm)) denied = false;
		if (denied) {
			Host.log("gallery: refused for good, the app's settings");
			a.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.fromParts("package", a.getPackageName(), null)));
			return;
		}
		// The flag is written before requesting, so the next call can apply the refusal test
		// above.
		preferences.edit().putBoolean(ASKED, true).apply();
		a.requestPermissions(asked(), ASK);
	}

	/**
	 * One listing's result, shared by the reader thread and the pollers through volatile fields.
	 */
	public static final class Read {
		// Rows "id\turi\tadded(s)\tmodified(s)\ttaken(s)\tvideo\twidth\theight".
		volatile String rows = "";
		volatile int state;   // 0 pending, 1 done, -1 failed
	}

	private static void runRead(Activity a, Read read, int id) {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		final var files = MediaStore.Files.getContentUri("external");
		final var projection = new String[] {
				Media._ID,
				Media.DATE_ADDED, Media.DATE_MODIFIED, Media.DATE_TAKEN, Files.FileColumns.MEDIA_TYPE,
				Media.WIDTH, Media.HEIGHT, Media.ORIENTATION
		};
		try {
			final var top = queryTopN(a.getContentResolver(), files, projection,
					Files.FileColumns.MEDIA_TYPE + " IN (" + Files.FileColumns.MEDIA_TYPE_IMAGE + ", "
							+ Files.FileColumns.MEDIA_TYPE_VIDEO + ")", System.currentTimeMillis() / 1000L);
			// 96 characters per row is only a capacity guess for the builder.
			var rows = new StringBuilder(top.size * 96);
			// Rows are written best first: highest rank, then larger id.
			for (var i : top.sortedIndices()) {
				var rowId = top.ids[i];
				var video = top.videos[i];
				// Each URI is built on the images or the videos collection, chosen by media type,
				// not on the files URI that was queried.
				var base = video ? Video.Media.EXTERNAL_CONTENT_URI : Media.EXTERNAL_CONTENT_URI;
				rows.append(rowId).append('\t').append(ContentUris.withAppendedId(base, rowId)).append('\t')
						.append(top.addeds[i]).append('\t').append(top.modifieds[i]).append('\t').append(top.takens[i])
						.append('\t').append(video ? 1 : 0).append('\t')
						.append(top.widths[i]).append('\t').append(top.heights[i]).append('\n');
			}
			// rows is written before state, so a poller that sees state 1 also sees the complete
			// rows.
			read.rows = rows.toString();
			read.state = 1;
		} catch (Exception e) {
			Host.log("gallery: " + e);
			read.state = -1;
		}
		// The native side is told on success and on failure alike, with the state as the result.
		Native.tell(Native.OUTSIDE_GALLERY, id, read.state);
	}

	private static int queryBounded(ContentResolver resolver, Uri files, String[] projection, String selection,
			String order, int limit, GalleryTopN top) {
		Bundle args = new Bundle();
		args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
		if (order != null && !order.isEmpty()) args.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, order);
		args.putInt(ContentResolver.QUERY_ARG_LIMIT, limit);
		try (Cursor cursor = resolver.query(files, projection, args, null)) {
			// Returns how many rows the cursor held, so the caller can tell an exhausted slice
			// (fewer than the limit) from one that was cut off.
			return readCursor(cursor, top);
		}
	}

	private static GalleryTopN queryTopN(ContentResolver resolver, Uri files, String[] projection, String selection,
			long nowSec) {
		// Upper bounds for believable dates: now plus the slack in seconds, and the last
		// millisecond of that second.
		final var maxSec = GalleryTopN.maxBelievedSec(nowSec);
		final var maxMs = GalleryTopN.maxBelievedMs(nowSec);
		var top = new GalleryTopN(GalleryTopN.DEFAULT_LIMIT, nowSec);
		try {
			// Each query covers one slice of rows, takes at most the limit in that slice's own
			// ranking order and offers them to the same top.
			queryBounded(resolver, files, projection, selection + " AND " + Media.DATE_ADDED + " >= 1 AND "
					+ Media.DATE_ADDED + " <= " + maxSec, GalleryTopN.descSortOrder(Media.DATE_ADDED, Media._ID),
					GalleryTopN.DEFAULT_LIMIT, top);
			// This slice holds every row whose date_added is missing or past the seconds range. If
			// it has fewer rows than the limit, all of them have already been offered and ranked
			// by rankOf, so no later slice can add anything.
			if (queryBounded(resolver, files, projection, selection + " AND (" + Media.DATE_ADDED + " IS NULL OR "
					+ Media.DATE_ADDED + " < 1 OR " + Media.DATE_ADDED + " > " + maxSec + ")",
					GalleryTopN.descSortOrder(Media._ID), GalleryTopN.DEFAULT_LIMIT, top) < GalleryTopN.DEFAULT_LIMIT)
				return top;
			// date_added values stored in milliseconds, kept only up to the millisecond bound.
			queryBounded(resolver, files, projection,
					selection + " AND " + Media.DATE_ADDED + " > " + GalleryTopN.MS_THRESHOLD + " AND "
							+ Media.DATE_ADDED + " <= " + maxMs,
					GalleryTopN.descSortOrder(Media.DATE_ADDED, Media._ID), GalleryTopN.DEFAULT_LIMIT, top);
			// Rows whose date_added can't be believed are ranked by date_modified, then datetaken, then id.
			final var modifiedFallback = selection + " AND (" + Media.DATE_ADDED + " IS NULL OR " + Media.DATE_ADDED
					+ " < 1 OR (" + Media.DATE_ADDED + " > " + maxSec + " AND " + Media.DATE_ADDED + " <= "
					+ GalleryTopN.MS_THRESHOLD + ") OR " + Media.DATE_ADDED + " > " + maxMs + ")";
			// One row can come back from both the date_modified and the datetaken slices; offer()
			// keeps a single copy.
			queryBounded(resolver, files, projection,
					modifiedFallback + " AND " + Media.DATE_MODIFIED + " >= 1 AND " + Media.DATE_MODIFIED + " <= "
							+ maxSec,
					GalleryTopN.descSortOrder(Media.DATE_MODIFIED, Media._ID), GalleryTopN.DEFAULT_LIMIT, top);
			queryBounded(resolver, files, projection,
					modifiedFallback + " AND " + Media.DATE_MODIFIED + " > " + GalleryTopN.MS_THRESHOLD + " AND "
							+ Media.DATE_MODIFIED + " <= " + maxMs,
					GalleryTopN.descSortOrder(Media.DATE_MODIFIED, Media._ID), GalleryTopN.DEFAULT_LIMIT, top);
			// The 1000 floor matches readCursor dividing datetaken by 1000: smaller values become
			// zero seconds, which believed() rejects.
			queryBounded(resolver, files, projection,
					modifiedFallback + " AND " + Media.DATE_TAKEN + " >= 1000 AND " + Media.DATE_TAKEN
							+ " <= " + maxMs,
					GalleryTopN.descSortOrder(Media.DATE_TAKEN, Media._ID), GalleryTopN.DEFAULT_LIMIT, top);
			// Rows with no believable date rank -1 and are ordered only by id, so they are fetched
			// only while the top still has free slots.
			if (top.size < GalleryTopN.DEFAULT_LIMIT)
				queryBounded(resolver, files, projection,
						modifiedFallback, GalleryTopN.descSortOrder(Media._ID),
						GalleryTopN.DEFAULT_LIMIT, top);
		} catch (IllegalArgumentException | UnsupportedOperationException | SQLiteException e) {
			// The unbounded query offers every matching row, so the partial results from the
			// bounded slices are thrown away and the count starts over.
			Host.log("gallery: bounded query unsupported, falling back: " + e);
			top = new GalleryTopN(GalleryTopN.DEFAULT_LIMIT, nowSec);
			try (Cursor cursor = resolver.query(files, projection, selection, null, null)) {
				readCursor(cursor, top);
			}
		}
		return top;
	}

	public static int read() {
		// Serialises the id counter.
		synchronized (Gallery.class) {
			final var a = Host.activity;
			// A return of 0 tells the caller that no read started.
			if (a == null) return 0;
			final int id = next++;
			final var read = new Read();
			reads.put(id, read);
			final var t = new Thread(() -> runRead(a, read, id), "mbui-gallery");
			// As a daemon, a read that is still running does not keep the process alive.
			t.setDaemon(true);
			t.start();
			return id;
		}
	}

	/**
	 * Each read must be ended to drop its entry; nothing else removes it.
	 */
	public static void readEnd(int id) { reads.remove(id); }

	public static String readRows(int id) {
		final var read = reads.get(id);
		return read == null ? "" : read.rows;
	}

	public static int readState(int id) {
		final var read = reads.get(id);
		// An unknown or ended id reads as -1, the same as a failed read.
		return read == null ? -1 : read.state;
	}

	private static int readCursor(Cursor cursor, GalleryTopN top) {
		int seen = 0;
		// A null cursor counts as zero rows.
		while (cursor != null && cursor.moveToNext()) {
			++seen;
			// Column indices follow runRead's projection order. Nulls become -1, which believed()
			// rejects, and datetaken is divided by 1000 into seconds.
			long id = cursor.getLong(0), added = cursor.isNull(1) ? -1 : cursor.getLong(1),
					modified = cursor.isNull(2) ? -1 : cursor.getLong(2),
					taken = cursor.isNull(3) ? -1 : cursor.getLong(3) / 1000;
			boolean video = cursor.getInt(4) == Files.FileColumns.MEDIA_TYPE_VIDEO;
			int width = cursor.isNull(5) ? 0 : cursor.getInt(5);
			int height = cursor.isNull(6) ? 0 : cursor.getInt(6);
			int orientation = cursor.isNull(7) ? 0 : cursor.getInt(7);
			top.offer(id, added, modified, taken, video, width, height, orientation);
		}
		return seen;
	}
}
