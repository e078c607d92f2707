/*
 * Caches per-font character advances so repeated text can skip the Measurer. measurePieces splits
 * text into pieces at spaces, Han chars and sticky-mark breaks. It fills adv from a per-char page
 * table for single chars or from a two-way set-associative piece table for longer pieces. Misses
 * are collected into spans that flushMissSpan measures and then stores back through storePiece.
 * Each FontCache is keyed by scale, face count and the shared generation, and ensureFresh must run
 * before any lookup; at most pieceTablesMost fonts own a piece table at once, evicted oldest first
 * through pieceTableFonts.
 */
package dev.invar;

import java.util.ArrayDeque;
import java.util.Arrays;

/** Piece-based layout measurement cache. */
final class TextPieces {
  /**
   * Probe text for probeMonoAscii: printable ASCII followed by letter pairs and operator
   * sequences, plus newlines whose advances are checked separately from the rest.
   */
  static final char[] MONO_PROBE_CHARS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~ fi fl ff ffi ffl AV To Wa Va Yo -> <- => <= >= != == === !== :: ;; && || ++ -- --- ... /* */ // /** <=> <> ~= := >>= <<= ** //= |> <|> www ..= ..< ::= =~ !~ ?? ?. <~ ~> << >> ~~ ## /// <!-- --> <?= ?> a\nb\n".toCharArray();
  static final int PIECE_MAX_LEN = 32;
  static final int PIECE_SLOTS = 1024;
  /**
   * 512 sets of two slots each; PIECE_SET_MASK (511) picks the set from a piece hash, and that
   * set's slots are 2*set and 2*set+1.
   */
  static final int PIECE_SETS = PIECE_SLOTS >>> 1;
  static final int PIECE_SET_MASK = PIECE_SETS - 1;
  static final int PIECE_TABLES_MOST = 64;
  /**
   * A pending miss span is flushed early only once the hits following it cover at least this many
   * chars; see measurePieces.
   */
  static final int MIN_HIT_SPLIT_CHARS = 4;
  /**
   * Bit flags returned by scanChars; a scan starts with SCAN_UNITS and SCAN_MONO_ASCII set and
   * only clears them or adds SCAN_TAB.
   */
  static final int SCAN_UNITS = 1;
  static final int SCAN_MONO_ASCII = 2;
  static final int SCAN_TAB = 4;
  /**
   * Upper bound on fonts holding a piece table; zero or less disables piece tables, though
   * single-char pages are still stored.
   */
  final int pieceTablesMost;
  /**
   * Bumped by clearAll; a FontCache whose advGen differs is wiped on its next ensureFresh.
   */
  int generation;
  /** FIFO queue of fonts owning a piece table. */
  final ArrayDeque<FontCache> pieceTableFonts;
  /**
   * Scratch output for probeMonoAscii, one advance per probe char, reused by every probe.
   */
  final float[] monoProbeAdv;

  /**
   * Implementations write one advance per char of text[start, start+count) into out starting at
   * outOff; every caller here passes outOff equal to start.
   */
  public interface Measurer {
    void measure(char[] text, int start, int count, float[] out, int outOff);
  }

  public static final class FontCache {
    /**
     * 256 lazily allocated pages of 256 advances, indexed by a char's high byte and then its low
     * byte; NaN marks an unmeasured entry. For example, 0x4E2D lives in page 0x4E at index 0x2D.
     */
    final float[][] unitAdv = new float[256][];
    /**
     * Piece table of PIECE_SLOTS entries, null until storePiece first stores a multi-char piece;
     * keys, advances and hashes are parallel arrays indexed by slot.
     */
    char[][] pieceKeys;
    float[][] pieceAdvs;
    int[] pieceHashes;
    /**
     * One bit per set naming which of its two ways storePiece evicts next, toggled after each
     * eviction.
     */
    byte[] pieceNextWay;
    /**
     * advScale, advFaces and advGen record what the cached advances were measured for; ensureFresh
     * compares all three.
     */
    float advScale;
    int advFaces;
    int advGen;
    /**
     * 0 after clear, 1 after a passing probeMonoAscii, 2 after a failing one.
     */
    byte monoAsciiState;
    byte shapeCalls;
    float monoAdv;
    float monoNlAdv;

    /**
     * Empties the advance data but keeps the piece-table arrays allocated, so the font keeps its
     * place in pieceTableFonts; stale hashes remain, but a lookup also needs a non-null matching
     * key.
     */
    public void clear() {
      Arrays.fill(unitAdv, null);
      if (pieceKeys != null) {
        Arrays.fill(pieceKeys, null);
        Arrays.fill(pieceAdvs, null);
      }
      monoAsciiState = 0;
      shapeCalls = 0;
      monoAdv = 0f;
      monoNlAdv = 0f;
    }

    /**
     * Releases the piece table so the next multi-char store reallocates it; unitAdv pages and mono
     * state are kept, and every caller also removes the font from pieceTableFonts.
     */
    public void dropPieceTable() {
      pieceKeys = null;
      pieceAdvs = null;
      pieceHashes = null;
      pieceNextWay = null;
    }
  }

  public TextPieces(int pieceTablesMost) {
    this.pieceTableFonts = new ArrayDeque<>();
    this.monoProbeAdv = new float[MONO_PROBE_CHARS.length];
    this.pieceTablesMost = pieceTablesMost;
  }

  public TextPieces() {
    this(PIECE_TABLES_MOST);
  }

  public static boolean isHan(char c) {
    return c >= 0x3400 && c <= 0x9fff;
  }

  /** Whether the previous char may have been shaped by a fallback font. */
  public static boolean mayFallbackBeforeSticky(char prev) {
    // False below 0x0530 and in 0x1E00–0x1EFF, true for the rest below 0x2000 and everything above
    // 0x206F; inside 0x2000–0x206F only 0x2025 and 0x203B count. Example: 0x0E01 gives true,
    // 0x00E9 false.
    if (prev < 0x0530) return false;
    if (prev >= 0x1e00 && prev <= 0x1eff) return false;
    if (prev < 0x2000) return true;
    if (prev > 0x206F) return true;
    return prev == 0x2025 || prev == 0x203b;
  }

  /** Sticky marks whose shaping depends on the preceding run. */
  public static boolean isMinikinSticky(char c) {
    return c == '.'
        || c == ','
        || c == '-'
        || c == ':'
        || c == ';'
        || c == '!'
        || c == '?'
        || c == '\u00a0'
        || c == '\u2010'
        || c == '\u2011'
        || c == '\u202f';
  }

  /**
   * A sticky mark after a char that may need fallback shaping starts a new piece.
   */
  public static boolean isStickyBreakAt(char[] text, int piece, int ci) {
    // Walks back from ci-1, skipping chars that are neither unit chars nor fallback-prone but
    // never going past piece, and the char it stops on decides. Example: 0x0E01 followed by '.'
    // breaks before the '.', while "e." does not.
    if (ci <= piece || !isMinikinSticky(text[ci])) return false;
    int j = ci - 1;
    while (j > piece && !isUnitChar(text[j]) && !mayFallbackBeforeSticky(text[j])) j--;
    return mayFallbackBeforeSticky(text[j]);
  }

  /** Unit-width chars for deterministic-advance fast path (printable + common UI set). */
  public static boolean isUnitChar(char c) {
    // Printable ASCII is checked first; below 0x3000 only newline, tab and the listed symbols
    // qualify, and above it the CJK punctuation, kana, Han, Hangul syllable and fullwidth ranges
    // do.
    if (c >= 0x20 && c <= 0x7e) return true;
    if (c < 0x3000) {
      return c == '\n'
          || c == '\t'
          || c == 0x00a5
          || c == 0x00a7
          || c == 0x00ab
          || (c >= 0x00b0 && c <= 0x00b3)
          || c == 0x00b7
          || c == 0x00b9
          || (c >= 0x00bb && c <= 0x00ff)
          || c == 0x2013
          || c == 0x2014
          || (c >= 0x2018 && c <= 0x201d)
          || c == 0x2022
          || c == 0x2026
          || c == 0x2030
          || c == 0x2032
          || c == 0x2033
          || c == 0x20ac
          || c == 0x2103
          || (c >= 0x2190 && c <= 0x2193)
          || c == 0x2212
          || c == 0x221e
          || c == 0x2248
          || c == 0x2260
          || c == 0x2264
          || c == 0x2265
          || (c >= 0x2500 && c <= 0x257f)
          || c == 0x2713
          || c == 0x2717;
    }
    if (c <= 0x3029 || (c >= 0x3041 && c <= 0x3096) || (c >= 0x30a1 && c <= 0x30ff)) return true;
    if ((c >= 0x3400 && c <= 0x9fff) || (c >= 0xac00 && c <= 0xd7a3)) return true;
    if (c >= 0xff01 && c <= 0xff60) return true;
    return false;
  }

  /** Scan flags for {@link #unitClusters}; one pass is enough. */
  public static int scanChars(char[] text, int count) {
    // Any char outside printable ASCII except newline clears SCAN_MONO_ASCII; a tab adds SCAN_TAB
    // but keeps SCAN_UNITS, and any other non-unit char clears SCAN_UNITS. Example: "a\tb" yields
    // SCAN_UNITS|SCAN_TAB = 5.
    int flags = SCAN_UNITS | SCAN_MONO_ASCII;
    for (int k = 0; k < count; k++) {
      char c = text[k];
      if (c < 0x20 || c > 0x7e) {
        if (c != '\n') {
          flags &= ~SCAN_MONO_ASCII;
          if (c == '\t') flags |= SCAN_TAB;
          else if (!isHan(c) && !isUnitChar(c)) flags &= ~SCAN_UNITS;
        }
      }
    }
    return flags;
  }

  public static boolean unitClusters(char[] text, int count) {
    return (scanChars(text, count) & SCAN_UNITS) != 0;
  }

  public static boolean isPieceBreakBefore(char c) {
    return c == ' ' || c == '\u3000' || isHan(c);
  }

  public static boolean isSpaceBreak(char c) {
    return c == ' ' || c == '\u3000';
  }

  public static boolean isPieceBreakAt(char[] text, int piece, int ci) {
    return isPieceBreakBefore(text[ci]) || isStickyBreakAt(text, piece, ci);
  }

  /** Measures a contiguous span in runs split only at sticky breaks. */
  public static void measureRunNoSticky(Measurer m, char[] text, int off, int end, float[] out) {
    // Output offsets equal text offsets, so each sub-run's advances land at their own positions;
    // checks start at off+1 so no sub-run is empty, and sub is passed as the piece start so the
    // sticky walk-back stays inside the current sub-run.
    int sub = off;
    for (int k = off + 1; k < end; k++) {
      if (isStickyBreakAt(text, sub, k)) {
        m.measure(text, sub, k - sub, out, sub);
        sub = k;
      }
    }
    if (end > sub) m.measure(text, sub, end - sub, out, sub);
  }

  /** Returns the end of the piece starting at {@code piece}. */
  public static int nextPieceEnd(char[] text, int piece, int lineEnd, boolean unit) {
    int scan;
    // A space or ideographic space starts a one-char piece; any other char extends the piece to
    // the next space, Han char, sticky break or lineEnd.
    if (isSpaceBreak(text[piece])) {
      scan = piece + 1;
    } else {
      scan = piece + 1;
      while (scan < lineEnd && !isPieceBreakAt(text, piece, scan)) {
        scan++;
      }
    }
    // When unit is false and the char at scan is neither a unit char nor a sticky mark, the piece
    // absorbs it and the run after it up to the next break.
    if (!unit) {
      while (scan < lineEnd && !isUnitChar(text[scan]) && !isMinikinSticky(text[scan])) {
        scan++;
        while (scan < lineEnd && !isPieceBreakAt(text, piece, scan)) scan++;
      }
    }
    return scan;
  }

  public static int pieceHash(char[] text, int off, int len) {
    // Xor-then-multiply 32-bit hash over each char, with overflow wrapping; the low 9 bits select
    // the set.
    int h = 0x811c9dc5;
    for (int k = 0; k < len; k++) h = (h ^ text[off + k]) * 0x01000193;
    return h;
  }

  public static boolean pieceEquals(char[] key, char[] text, int off, int len) {
    if (key == null || key.length != len) return false;
    for (int k = 0; k < len; k++) if (key[k] != text[off + k]) return false;
    return true;
  }

  public void ensureFresh(FontCache cache, float scale, int faces) {
    // Checking generation as well lets one clearAll invalidate every font lazily, on its next use.
    if (cache.advScale != scale || cache.advFaces != faces || cache.advGen != generation) {
      cache.clear();
      cache.advScale = scale;
      cache.advFaces = faces;
      cache.advGen = generation;
    }
  }

  public void invalidate(FontCache cache) {
    cache.clear();
    // Setting advGen one behind generation forces the next ensureFresh to clear again and reload
    // scale and faces.
    cache.advGen = generation - 1;
  }

  public void clearAll() {
    // Bumping generation first makes every FontCache stale, queued or not; the loop then frees
    // every piece table at once.
    generation++;
    while (!pieceTableFonts.isEmpty()) {
      FontCache old = pieceTableFonts.pollFirst();
      if (old != null) old.dropPieceTable();
    }
  }

  public void storePiece(FontCache fontCache, char[] chars, float[] adv, int piece, int scan) {
    int pieceLen = scan - piece;
    // Single chars go to the unitAdv pages even when piece tables are disabled; a new page is
    // filled with NaN so unset entries read as misses.
    if (pieceLen == 1) {
      char c = chars[piece];
      float[] page = fontCache.unitAdv[c >>> 8];
      if (page == null) {
        page = new float[256];
        Arrays.fill(page, Float.NaN);
        fontCache.unitAdv[c >>> 8] = page;
      }
      page[c & 255] = adv[piece];
      return;
    }
    if (pieceLen > PIECE_MAX_LEN || pieceTablesMost <= 0) return;
    if (fontCache.pieceKeys == null) {
      // Evicts the oldest table owners until there is room, keeping at most pieceTablesMost tables
      // alive.
      while (pieceTableFonts.size() >= pieceTablesMost) {
        FontCache old = pieceTableFonts.pollFirst();
        if (old != null) old.dropPieceTable();
      }
      fontCache.pieceKeys = new char[PIECE_SLOTS][];
      fontCache.pieceAdvs = new float[PIECE_SLOTS][];
      fontCache.pieceHashes = new int[PIECE_SLOTS];
      fontCache.pieceNextWay = new byte[PIECE_SETS];
      pieceTableFonts.addLast(fontCache);
    }
    int hash = pieceHash(chars, piece, pieceLen);
    int set = hash & PIECE_SET_MASK;
    int slot = set << 1;
    char[] key = fontCache.pieceKeys[slot];
    // Way 0 is used when it is empty or already holds this piece, then way 1 under the same rule;
    // if both hold other pieces, the way named by pieceNextWay is overwritten. Example: hash & 511
    // = 5 uses slots 10 and 11.
    if (key != null
        && (fontCache.pieceHashes[slot] != hash || !pieceEquals(key, chars, piece, pieceLen))) {
      slot++;
      key = fontCache.pieceKeys[slot];
      if (key != null
          && (fontCache.pieceHashes[slot] != hash || !pieceEquals(key, chars, piece, pieceLen))) {
        int victim = fontCache.pieceNextWay[set] & 1;
        fontCache.pieceNextWay[set] = (byte) (victim ^ 1);
        slot = (set << 1) + victim;
        key = fontCache.pieceKeys[slot];
      }
    }
    float[] slotAdv = fontCache.pieceAdvs[slot];
    // Arrays are reused when the length matches, so re-storing the same piece just overwrites its
    // advances.
    if (key == null || key.length != pieceLen) {
      key = new char[pieceLen];
      slotAdv = new float[pieceLen];
      fontCache.pieceKeys[slot] = key;
      fontCache.pieceAdvs[slot] = slotAdv;
    }
    System.arraycopy(chars, piece, key, 0, pieceLen);
    System.arraycopy(adv, piece, slotAdv, 0, pieceLen);
    fontCache.pieceHashes[slot] = hash;
  }

  public void drop(FontCache fontCache) {
    // Only a font found in the queue has its table dropped.
    if (pieceTableFonts.remove(fontCache)) fontCache.dropPieceTable();
  }

  public boolean probeMonoAscii(Measurer m, FontCache fontCache) {
    final char[] probe = MONO_PROBE_CHARS;
    int n = probe.length;
    m.measure(probe, 0, n, monoProbeAdv, 0);
    float adv0 = monoProbeAdv[0];
    // A zero, negative or NaN first advance fails the probe.
    if (!(adv0 > 0f)) {
      fontCache.monoAsciiState = 2;
      return false;
    }
    int w0 = Float.floatToRawIntBits(adv0);
    float nlAdv = Float.NaN;
    int nlBits = 0;
    // Comparisons are bit-exact: each non-newline advance must equal the first, and each newline
    // advance must equal the first newline's, or the state becomes 2.
    for (int k = 0; k < n; k++) {
      float a = monoProbeAdv[k];
      if (probe[k] == '\n') {
        if (Float.isNaN(nlAdv)) {
          nlAdv = a;
          nlBits = Float.floatToRawIntBits(a);
        } else if (Float.floatToRawIntBits(a) != nlBits) {
          fontCache.monoAsciiState = 2;
          return false;
        }
        continue;
      }
      if (Float.floatToRawIntBits(a) != w0) {
        fontCache.monoAsciiState = 2;
        return false;
      }
    }
    fontCache.monoAdv = adv0;
    fontCache.monoNlAdv = Float.isNaN(nlAdv) ? 0f : nlAdv;
    fontCache.monoAsciiState = 1;
    return true;
  }

  public void flushMissSpan(
      Measurer m, FontCache fontCache,
      char[] chars, float[] adv, int from, int scan, boolean unit) {
    int missLen = scan - from;
    if (missLen == 0) return;
    // The whole span is measured first so adv holds fresh values, then the loop re-splits it into
    // pieces and caches them.
    measureRunNoSticky(m, chars, from, scan, adv);
    int piece = from;
    while (piece < scan) {
      int end = nextPieceEnd(chars, piece, scan, unit);
      boolean pieceUnit = true;
      // With unit false, only pieces made entirely of unit chars are stored; mixed pieces stay
      // uncached.
      if (!unit) {
        for (int k = piece; k < end; k++) if (!isUnitChar(chars[k])) {
          pieceUnit = false;
          break;
        }
      }
      if (pieceUnit) storePiece(fontCache, chars, adv, piece, end);
      piece = end;
    }
  }

  public void measurePieces(Measurer m, FontCache cache, char[] chars, int count,
                     float[] adv, float advScale, int advFaces, boolean unit) {
    // Returns at once for empty input; ensureFresh runs before any lookup so advances cached for
    // another scale, face count or generation are never reused.
    if (count <= 0) return;
    ensureFresh(cache, advScale, advFaces);
    // missFrom is the start of the pending miss span; missLastHit is the start of the hit run
    // after it, or -1 when the latest piece missed.
    int missFrom = -1;
    int missLastHit = -1;
    int piece = 0;
    while (piece < count) {
      int end = nextPieceEnd(chars, piece, count, unit);
      int len = end - piece;
      boolean hit = false;
      if (len == 1) {
        char c = chars[piece];
        // A single char is looked up only if it is a unit char or the caller passed unit as true.
        if (unit || isUnitChar(c)) {
          float[] page = cache.unitAdv[c >>> 8];
          if (page != null) {
            float v = page[c & 255];
            if (!Float.isNaN(v)) {
              adv[piece] = v;
              hit = true;
            }
          }
        }
      } else if (len <= PIECE_MAX_LEN && cache.pieceKeys != null) {
        int pieceHash = pieceHash(chars, piece, len);
        int set = pieceHash & PIECE_SET_MASK;
        int slot = set << 1;
        // Both ways of the set are checked; a matching hash with a null or different key is still
        // a miss.
        if (cache.pieceHashes[slot] == pieceHash
            && pieceEquals(cache.pieceKeys[slot], chars, piece, len)) {
          System.arraycopy(cache.pieceAdvs[slot], 0, adv, piece, len);
          hit = true;
        } else if (cache.pieceHashes[slot + 1] == pieceHash
            && pieceEquals(cache.pieceKeys[slot + 1], chars, piece, len)) {
          System.arraycopy(cache.pieceAdvs[slot + 1], 0, adv, piece, len);
          hit = true;
        }
      }
      if (!hit) {
        if (missFrom < 0) missFrom = piece;
        // A miss after some hits folds those hits back into the span, so they are measured again
        // on flush.
        missLastHit = -1;
      } else if (missFrom >= 0) {
        if (missLastHit < 0) missLastHit = piece;
        // Flush the pending miss span once enough cached chars follow it.
        if (end - missLastHit >= MIN_HIT_SPLIT_CHARS) {
          // Example: a miss piece 0..2, then hits ' ' (2..3), "cd" (3..5) and ' ' (5..6) give
          // missLastHit 2, and 6-2 = 4 flushes only 0..2.
          flushMissSpan(m, cache, chars, adv, missFrom, missLastHit, unit);
          missFrom = -1;
          missLastHit = -1;
        }
      }
      piece = end;
    }
    if (missFrom >= 0) {
      // Trailing hits are kept as read even when fewer than the threshold; only a span still
      // ending in a miss runs to count.
      int end = missLastHit < 0 ? count : missLastHit;
      flushMissSpan(m, cache, chars, adv, missFrom, end, unit);
    }
  }
}
