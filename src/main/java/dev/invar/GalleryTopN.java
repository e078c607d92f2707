/*
 * Keeps the best `limit` media rows offered to it, ranking each by a believable timestamp in
 * seconds, with ties going to the larger id. Rows live in parallel arrays by slot. Once the top is
 * full, offer() compares a newcomer with the tracked worst slot, replaces that slot if the
 * newcomer is better and rescans for the new worst. sortedIndices() then returns slots best first,
 * the same order that descSortOrder() asks the database for.
 */
package dev.invar;

import java.util.Arrays;

/** Bounded MediaStore ranking used by the top-N gallery listing; ties prefer the larger row id. */
final class GalleryTopN {
	static final int DEFAULT_LIMIT = 64;
	/**
	 * believed() reads raw values above this as milliseconds and values at or below it as seconds.
	 */
	static final long MS_THRESHOLD = 100_000_000_000L;
	/**
	 * Timestamps up to this many seconds past now are still believed.
	 */
	static final long FUTURE_SLACK_SEC = 60L;

	/**
	 * Parallel arrays indexed by slot; only the first size slots hold rows.
	 */
	final long[] ids, addeds, modifieds, takens, ranks;
	final boolean[] videos;
	final int[] widths, heights;
	final long nowSec;
	final int limit;
	int size;
	/**
	 * Kept current only once the top is full.
	 */
	private int worstIdx;

	public GalleryTopN(int limit, long nowSec) {
		this.limit = Math.max(1, limit);
		this.nowSec = nowSec;
		ids = new long[this.limit];
		addeds = new long[this.limit];
		modifieds = new long[this.limit];
		takens = new long[this.limit];
		ranks = new long[this.limit];
		videos = new boolean[this.limit];
		widths = new int[this.limit];
		heights = new int[this.limit];
	}

	public static long believed(long raw, long nowSec) {
		if (raw <= 0) return -1;
		// Example: 1_700_000_000_000 is over the threshold and becomes 1_700_000_000 seconds,
		// while 1_700_000_000 stays as it is; either gives -1 if it lies past now plus the slack.
		long sec = raw > MS_THRESHOLD ? raw / 1_000L : raw;
		return sec <= 0 || sec > nowSec + FUTURE_SLACK_SEC ? -1 : sec;
	}

	public static boolean better(long ts, long id, long otherTs, long otherId) {
		return ts > otherTs || (ts == otherTs && id > otherId);
	}

	/** Comma-separated DESC chain that mirrors better()'s rank-then-id order. */
	public static String descSortOrder(String... columns) {
		var out = new StringBuilder();
		for (var i = 0; i < columns.length; i++) {
			if (i > 0) out.append(", ");
			out.append(columns[i]).append(" DESC");
		}
		return out.toString();
	}

	public static long maxBelievedMs(long nowSec) {
		long maxSec = maxBelievedSec(nowSec);
		// The last millisecond of the last believed second, capped at Long.MAX_VALUE instead of
		// overflowing.
		return maxSec > (Long.MAX_VALUE - 999L) / 1_000L ? Long.MAX_VALUE : maxSec * 1_000L + 999L;
	}

	public static long maxBelievedSec(long nowSec) {
		return nowSec > Long.MAX_VALUE - FUTURE_SLACK_SEC ? Long.MAX_VALUE : nowSec + FUTURE_SLACK_SEC;
	}

	/** Stores a row; unknown dimensions become zero and a quarter-turn orientation swaps them. */
	private void put(int slot, long id, long added, long modified, long taken, long rank, boolean vid, int w, int h, int orientation) {
		if (w <= 0 || h <= 0) { w = 0; h = 0; }
		// Normalises negative and multi-turn angles: -90 gives 270, and 1920x1080 at 90 is stored
		// as 1080x1920.
		int rotation = (orientation % 360 + 360) % 360;
		if (rotation == 90 || rotation == 270) { int swap = w; w = h; h = swap; }
			ids[slot] = id;
			addeds[slot] = added;
			modifieds[slot] = modified;
			takens[slot] = taken;
			ranks[slot] = rank;
			videos[slot] = vid;
			widths[slot] = w;
			heights[slot] = h;
	}

	/** Ranks by a believable date_added, else by the later of a believable date_modified and date_taken. */
	public static long rankOf(long added, long modified, long taken, long nowSec) {
		long ranked = believed(added, nowSec);
		// believed() gives -1 or a positive second, so the rank stays -1 when neither fallback is
		// believable.
		if (ranked > 0) return ranked;
		return Math.max(believed(modified, nowSec), believed(taken, nowSec));
	}

	private void recomputeWorst() {
		int at = 0;
		for (int candidate = 1; candidate < size; candidate++)
			if (better(ranks[at], ids[at], ranks[candidate], ids[candidate])) at = candidate;
		worstIdx = at;
	}

	public void offer(long id, long added, long modified, long taken, boolean vid, int w, int h, int orientation) {
		long ts = rankOf(added, modified, taken, nowSec);
		// A full top rejects any row not strictly better than the worst, before the duplicate scan
		// runs.
		if (size == limit && !better(ts, id, ranks[worstIdx], ids[worstIdx])) return;
		// A row already held is not added again.
		for (int i = 0; i < size; i++) if (ids[i] == id) return;
		if (size < limit) {
			put(size, id, added, modified, taken, ts, vid, w, h, orientation);
			size++;
			// worstIdx is first computed when the last free slot fills.
			if (size == limit) recomputeWorst();
			return;
		}
		put(worstIdx, id, added, modified, taken, ts, vid, w, h, orientation);
		recomputeWorst();
	}

	public int[] sortedIndices() {
		Integer[] ordered = new Integer[size];
		for (int i = 0; i < size; i++) ordered[i] = i;
		Arrays.sort(ordered, (a, b) -> {
			// Compares b with a, so the larger rank comes first and then the larger id, matching
			// better().
			int rank = Long.compare(ranks[b], ranks[a]);
			return rank != 0 ? rank : Long.compare(ids[b], ids[a]);
		});
		int[] out = new int[size];
		for (int i = 0; i < size; i++) out[i] = ordered[i];
		return out;
	}
}
