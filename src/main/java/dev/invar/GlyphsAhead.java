package dev.invar;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.ToIntFunction;

// -----------------------------------------------------------------------------
// GlyphsAhead<S> - the glyph draw-ahead work queue.
//
// Holds the per-slot ask/claim/finish/drawn bookkeeping that the draw-ahead
// scheduler needs, parameterised over the slot type S ({@link Slot} subtype)
// and the drawn-cell type D. Cells that are dropped or replaced are handed
// back through {@link Releaser}.
// -----------------------------------------------------------------------------
final class GlyphsAhead<S extends GlyphsAhead.Slot<D>, D> {

    // A worker's claim on one sub of a slot, stamped with the tuple the slot
    // was asked for at claim time.
    public static final class Claim<S> {
        final S slot;
        final int bit;
        final float scale;
        final int faces;
        final int slotGen;

        public Claim(S slot, int bit, float scale, int faces, int slotGen) {
            this.slot = slot;
            this.bit = bit;
            this.scale = scale;
            this.faces = faces;
            this.slotGen = slotGen;
        }
    }

    // -------------------------------------------------------------------------
    // Slot - ask/claim/done state for one glyph x subpixel, plus a fixed
    // [SUB_COUNT] array of drawn[] cells, one per subpixel.
    // -------------------------------------------------------------------------
    public static class Slot<D> {
        // Per-sub bit masks: lanes still owed a draw (want), lanes needed
        // for paint (first), lanes being drawn on the worker (drawing),
        // lanes whose in-flight draw must be discarded at finish (skip),
        // and lanes that already carry a drawn cell (have).
        int want;
        int first;
        int drawing;
        int skip;
        int have;

        // Per-sub: the cell a landed draw produced, taken back by a
        // paint via takeDrawn. null when nothing has landed.
        final Object[] drawn = new Object[SUB_COUNT];

        // The tuple (scale / faces / slot generation) the slot is currently
        // asked for. finish() drops a cell drawn against a different tuple.
        float askScale;
        int askFaces;
        int askSlotGen;

        // The tuple and the union of lanes already forwarded by ahead()
        // under it. ahead() resets the union when the (scale, faces, gen,
        // slotGen) tuple changes, so a paint loop that sees the same miss
        // twice does not forward it again.
        float queuedScale;
        int queuedFaces;
        int queuedGen;
        int queuedSlotGen;
        int subsQueued;

        // A re-ask tuple stored while a draw is in flight; finish() turns
        // it into the ask once no lane is drawing. pendingFirst is the
        // first mask that ask should apply.
        float pendingScale;
        int pendingFaces;
        int pendingSlotGen;
        int pendingWant;
        int pendingFirst;

        // membership flags for the two scan deques: inFirst = queued in
        // askedFirst (want & first), inRest = queued in askedRest
        // (want & ~first). Independent - a slot can be one, both, or
        // neither. listed = resident in drawnAhead (have != 0).
        boolean inFirst;
        boolean inRest;
        boolean listed;
    }

    // -------------------------------------------------------------------------
    // Releaser - takes back a drawn cell that is dropped or replaced.
    // -------------------------------------------------------------------------
    public interface Releaser<D> {
        void release(D drawn);
    }

    /**
     * SUB_ALL holds one bit per sub, so it must stay equal to (1 << SUB_COUNT) - 1.
     */
    static final int SUB_COUNT = 4;
    static final int SUB_ALL = 0xF;
    static final int PAINT_LOOKAHEAD = 8; // askedFirst scan depth while painting

    /**
     * Default bound on aheadCount. roomAhead evicts drawn slots to stay under it.
     */
    static final int AHEAD_MOST = 1024;

    final Object lock = new Object(); // guards the queue state

    private final Releaser<D> releaser;
    private final ToIntFunction<S> slotGenOf;

    /**
     * Only ask() increments this. Every path that empties a slot's want, drawing and have
     * decrements it once, so it equals the number of slots for which asked() is true.
     */
    int aheadCount; // slots with asked, drawing or drawn lanes, bounded by aheadMost
    /**
     * Set by missLocked and cleared by flushPending and forget. While it is true, claimNext serves
     * askedFirst only.
     */
    boolean inPaint;
    final ArrayDeque<S> askedFirst = new ArrayDeque<>();
    final ArrayDeque<S> askedRest = new ArrayDeque<>();
    final LinkedHashSet<S> drawnAhead = new LinkedHashSet<>();
    final int aheadMost;

    // sub index = (glyph >>> 26) & 7; a negative glyph or an index past
    // SUB_COUNT maps to sub 0.
    public static int glyphSub(int glyph) {
        // Bits 26-28 carry the sub. For example, 0x0C000000 >>> 26 = 3, so it is sub 3, while
        // values 4 to 7 fall back to sub 0.
        int subNo = glyph >= 0 ? (glyph >>> 26) & 7 : 0;
        return subNo < SUB_COUNT ? subNo : 0;
    }

    // -------------------------------------------------------------------------
    // GlyphsAhead(releaser) - default aheadMost (AHEAD_MOST) and a slot
    // generation of zero for every slot.
    // -------------------------------------------------------------------------
    public GlyphsAhead(Releaser<D> releaser) {
        this(releaser, AHEAD_MOST, slot -> 0);
    }

    // -------------------------------------------------------------------------
    // GlyphsAhead(releaser, aheadMost) - slot generation of zero for every slot.
    // -------------------------------------------------------------------------
    public GlyphsAhead(Releaser<D> releaser, int aheadMost) {
        this(releaser, aheadMost, slot -> 0);
    }

    public GlyphsAhead(Releaser<D> releaser, int aheadMost, ToIntFunction<S> slotGenOf) {
        this.releaser = releaser;
        this.aheadMost = aheadMost;
        this.slotGenOf = slotGenOf;
    }

    // -------------------------------------------------------------------------
    // askedFirst holds slots with lanes wanted for paint (want & first != 0),
    // askedRest slots with other wanted lanes (want & ~first != 0).
    // -------------------------------------------------------------------------

    private void ask(S slot, int want, int first, float askScale, int askFaces, int askSlotGen) {
        // Callers reach this only for a slot that is not asked, because aheadCount is always
        // incremented below.
        slot.want = want;
        slot.first = first;
        slot.askScale = askScale;
        slot.askFaces = askFaces;
        slot.askSlotGen = askSlotGen;
        // OR rather than assign, so lanes already forwarded under the same tuple stay in the
        // dedupe union.
        slot.subsQueued |= want;
        // queue the slot at most once per deque: askedFirst when a first
        // lane is asked, askedRest when a non-first lane remains.
        if (first != 0 && !slot.inFirst) {
            slot.inFirst = true;
            askedFirst.add(slot);
        }
        if ((want & ~first) != 0 && !slot.inRest) {
            slot.inRest = true;
            askedRest.add(slot);
        }
        aheadCount++;
    }

    public boolean asked(S slot) {
        // A slot is counted in aheadCount exactly while this is true.
        return (slot.want | slot.drawing | slot.have) != 0;
    }

    private D drawnAt(S slot, int sub) {
        // Unchecked cast; drawn[] is only ever filled with D values.
        return (D) slot.drawn[sub];
    }

    private void dropDrawn(S slot) {
        // Every stored cell goes back through the releaser before its entry is cleared.
        for (int i = 0; i < SUB_COUNT; i++) {
            D drawn = drawnAt(slot, i);
            if (drawn != null) releaser.release(drawn);
            slot.drawn[i] = null;
        }
        slot.have = 0;
    }

    // evicts the oldest slot in drawnAhead; false when there is none
    private boolean dropOldestDrawn() {
        Iterator<S> it = drawnAhead.iterator();
        if (!it.hasNext()) return false;
        S slot = it.next();
        it.remove();
        slot.listed = false;
        // clear the dropped lanes from the queued union so the next
        // ahead() forwards them again instead of deduping against them.
        slot.subsQueued &= ~(slot.have | slot.want);
        dropDrawn(slot);
        // The slot can still sit in askedFirst or askedRest. claimNext and pollFirstForPaint skip
        // entries with no lanes left.
        slot.want = slot.first = 0;
        // A slot with lanes still drawing stays counted, so roomAhead keeps evicting further
        // slots.
        if (!asked(slot)) aheadCount--;
        return true;
    }

    private boolean enqueueLocked(S slot, int want, int first, float askScale, int askFaces, int askSlotGen) {
        if (asked(slot)) {
            // a different tuple drops everything asked or drawn for the old
            // one; lanes still drawing are fenced with skip and the new ask
            // waits in the pending fields until finish().
            if (slot.askScale != askScale || slot.askFaces != askFaces || slot.askSlotGen != askSlotGen) {
                dropDrawn(slot);
                removeListed(slot);
                slot.want = slot.first = 0;
                int drawing = slot.drawing;
                if (drawing != 0) {
                    // The ask tuple keeps its old value until finish promotes the pending ask, so
                    // the tuple check in finish does not catch these draws. The skip fence is what
                    // discards them.
                    slot.skip |= drawing;
                    if (want != 0) {
                        // merge into a pending ask for the same tuple,
                        // otherwise replace it.
                        int pendW = slot.pendingWant;
                        if (pendW != 0 && slot.pendingScale == askScale && slot.pendingFaces == askFaces && slot.pendingSlotGen == askSlotGen) {
                            slot.pendingWant = pendW | want;
                            slot.pendingFirst |= first & want;
                        } else {
                            slot.pendingScale = askScale;
                            slot.pendingFaces = askFaces;
                            slot.pendingSlotGen = askSlotGen;
                            slot.pendingWant = want;
                            slot.pendingFirst = first & want;
                        }
                        slot.subsQueued |= want;  // dedupe holds from this point
                    } else {
                        slot.pendingWant = 0;
                        slot.pendingFirst = 0;
                        slot.pendingSlotGen = 0;
                    }
                    // The slot stays counted while lanes are drawing, and nothing is queued until
                    // finish.
                    return false;
                }
                slot.pendingWant = 0;
                slot.pendingFirst = 0;
                slot.pendingSlotGen = 0;
                // The slot is now empty. It is uncounted here so the ask below counts it again. If
                // roomAhead refuses, it stays uncounted and unasked.
                aheadCount--;
            } else {
                slot.pendingWant = 0;
                slot.pendingFirst = 0;
                slot.pendingSlotGen = 0;
                // a fenced lane that is being drawn is wanted again: lift the fence
                int unfence = want & slot.drawing & slot.skip;
                if (unfence != 0) slot.skip &= ~unfence;
                boolean added = false;
                // Lanes already drawing, wanted or drawn are never asked twice.
                int notWanted = ~(slot.drawing | slot.want | slot.have) & want;
                if (notWanted != 0) {
                    slot.want |= notWanted;
                    int prio = notWanted & first;
                    if (prio != 0) {
                        slot.first |= prio;
                        if (!slot.inFirst) {
                            slot.inFirst = true;
                            askedFirst.add(slot);
                        }
                    }
                    if ((notWanted & ~prio) != 0 && !slot.inRest) {
                        slot.inRest = true;
                        askedRest.add(slot);
                    }
                    added = true;
                }
                // promote an already wanted lane to first
                if (first != 0 && (slot.want & first) != 0 && (slot.first & first) == 0) {
                    slot.first |= first;
                    if (!slot.inFirst) {
                        slot.inFirst = true;
                        askedFirst.add(slot);
                    }
                    added = true;
                }
                slot.subsQueued |= want;
                return added;
            }
        }
        // An empty want on an unasked slot leaves it untouched.
        if (want == 0) return false;
        if (!roomAhead()) return false;
        ask(slot, want, first & want, askScale, askFaces, askSlotGen);
        return true;
    }

    private void removeListed(S slot) {
        // only a slot that is in drawnAhead is removed from it
        if (slot.listed) {
            drawnAhead.remove(slot);
            slot.listed = false;
        }
    }

    private boolean roomAhead() {
        // Eviction stops once the count drops below aheadMost. It returns false when no drawn slot
        // is left to evict, and the ask is then refused.
        while (aheadCount >= aheadMost) {
            if (!dropOldestDrawn()) return false;
        }
        return true;
    }

    // -------------------------------------------------------------------------
    // ahead(slots, bins, count, scale, faces, gen) - forwards a paint pass's
    // missed bins. The low 26 bits of a bin index slots, glyphSub gives the
    // sub. A slot's queued union is reset when its (scale, faces, gen,
    // slotGen) tuple changes; when other subs were already forwarded under
    // the tuple and this one was not, every sub not yet forwarded is asked.
    // -------------------------------------------------------------------------
    public boolean ahead(List<S> slots, int[] bins, int count, float scale, int faces, int gen) {
        boolean added = false;
        synchronized (lock) {
            for (int i = 0; i < count; i++) {
                // Negative bins are skipped. For example, bin 0x08000005 gives slot 5 and, through
                // glyphSub, sub 2.
                int bin = bins[i] >= 0 ? bins[i] & 0x3FFFFFF : -1;
                if (bin < 0 || bin >= slots.size()) continue;
                S slot = slots.get(bin);

                // reset the slot's queued union when the tuple or the slot
                // generation differs from the stamped copies, then stamp them.
                int miss = 1 << glyphSub(bins[i]);
                int slotGen = slotGenOf.applyAsInt(slot);
                if (slot.queuedScale != scale || slot.queuedFaces != faces || slot.queuedGen != gen || slot.queuedSlotGen != slotGen) {
                    slot.subsQueued = 0;
                    slot.queuedScale = scale;
                    slot.queuedFaces = faces;
                    slot.queuedGen = gen;
                    slot.queuedSlotGen = slotGen;
                }
                int queue = miss;
                int seen = slot.subsQueued;
                // Example: seen = 0b0001 and a miss on sub 2 give queue = ~0b0001 & 0xF = 0b1110,
                // with only sub 2 marked first.
                if (seen != 0 && (seen & queue) == 0) queue = ~seen & SUB_ALL;
                if (enqueueLocked(slot, queue, miss, scale, faces, slotGen)) added = true;
            }
            // Waiters on lock are woken only when something new was queued.
            if (added) lock.notifyAll();
        }
        return added;
    }

    // -------------------------------------------------------------------------
    // claimNext - picks the next lane to draw. While painting only askedFirst
    // is served (through the PAINT_LOOKAHEAD scan); otherwise askedFirst and
    // then askedRest. The claimed lane moves from want to drawing and the
    // claim records the slot's current tuple. Returns null when nothing is
    // queued.
    // -------------------------------------------------------------------------
    public Claim<S> claimNext() {
        for (;;) {
            S slot;
            int pick;
            if (inPaint) {
                slot = pollFirstForPaint();
            } else {
                slot = askedFirst.poll();
            }
            if (slot != null) {
                slot.inFirst = false;
                int avail = slot.want & slot.first;
                pick = Integer.lowestOneBit(avail);
                if ((avail & ~pick) != 0) {  // more first lanes left -> back to the front
                    slot.inFirst = true;
                    askedFirst.addFirst(slot);
                }
            } else {
                if (inPaint) return null;  // paint mode serves askedFirst only

                slot = askedRest.poll();
                if (slot == null) return null;
                slot.inRest = false;
                int avail = slot.want & ~slot.first;
                pick = Integer.lowestOneBit(avail);
                if ((avail & ~pick) != 0) {  // more non-first lanes left -> requeue at the back
                    slot.inRest = true;
                    askedRest.addLast(slot);
                }
            }

            // pick is 0 for entries whose lanes were cleared after queuing, by eviction, takeDrawn
            // or a tuple change.
            if (pick == 0) continue; // nothing left of this class on the slot - poll again

            slot.want &= ~pick;
            slot.first &= ~pick;
            slot.drawing |= pick;   // finish() keeps or discards against the tuple stamped below
            slot.skip &= ~pick;     // a new claim starts unfenced
            // The claim records the current ask tuple, never the pending one.
            return new Claim<>(slot, pick, slot.askScale, slot.askFaces, slot.askSlotGen);
        }
    }

    // Drops heads without first lanes, then walks askedFirst removing slots
    // without first lanes; returns the PAINT_LOOKAHEAD-th live slot, or
    // otherwise the last live one, taken out of the deque.
    private S pollFirstForPaint() {
        for (;;) {
            S head = askedFirst.peekFirst();
            if (head == null) return null;

            int paint = head.want & head.first;
            if (paint == 0) {
                askedFirst.pollFirst();  // nothing for paint left: remove and keep peeking
                head.inFirst = false;
                continue;
            }
            // With ten live slots this returns the 8th. With three, it returns the third.
            int index = 0;
            S keep = null;
            Iterator<S> it = askedFirst.iterator();
            while (it.hasNext()) {
                S slot = it.next();
                if ((slot.want & slot.first) == 0) {
                    it.remove();
                    slot.inFirst = false;
                    continue;
                }
                if (++index < PAINT_LOOKAHEAD) {
                    keep = slot;
                    continue;
                }
                it.remove();
                slot.inFirst = false;
                return slot;
            }
            if (keep != null) {
                // Dead entries were removed during the walk, so the last element is keep.
                askedFirst.pollLast();
                keep.inFirst = false;
            }
            return keep;
        }
    }

    // -------------------------------------------------------------------------
    // finish(claim, cell) - stores a worker's drawn cell, or releases it when
    // the lane was fenced or the slot's tuple changed since the claim. Once
    // no lane is drawing, a pending re-ask becomes the slot's ask; returns
    // true in that case.
    // -------------------------------------------------------------------------
    public boolean finish(Claim<S> claim, D cell) {
        S slot = claim.slot;
        int bit = claim.bit;
        // A claim carries one bit. For example, bit 0b0100 gives sub 2.
        int sub = Integer.numberOfTrailingZeros(bit);
        synchronized (lock) {
            slot.drawing &= ~bit;
            boolean stale = (slot.skip & bit) != 0;
            slot.skip &= ~bit;  // fence spent either way
            if (slot.askScale != claim.scale || slot.askFaces != claim.faces || slot.askSlotGen != claim.slotGen) {
                stale = true;
            }
            // A null cell only clears the drawing bit; nothing is stored or released.
            if (cell != null) {
                if (stale) {
                    releaser.release(cell);
                } else {
                    D old = drawnAt(slot, sub);
                    if (old != null) releaser.release(old);
                    slot.drawn[sub] = cell;
                    slot.have |= bit;
                    if (!slot.listed) {
                        slot.listed = true;
                        drawnAhead.add(slot);
                    }
                }
            }
            // The pending ask waits for every drawing lane, so no cell from the older tuple lands
            // under the new ask.
            if (slot.drawing != 0) return false;
            // no lane is drawing any more: start the pending ask now
            int pendW = slot.pendingWant;
            if (pendW != 0) {
                slot.askScale = slot.pendingScale;
                slot.askFaces = slot.pendingFaces;
                slot.askSlotGen = slot.pendingSlotGen;
                // The slot stays asked, so aheadCount is left unchanged.
                slot.want = pendW;
                slot.first = slot.pendingFirst;
                slot.pendingWant = 0;
                slot.pendingFirst = 0;
                slot.pendingSlotGen = 0;
                if (slot.first != 0 && !slot.inFirst) {
                    slot.inFirst = true;
                    askedFirst.add(slot);
                }
                if ((slot.want & ~slot.first) != 0 && !slot.inRest) {
                    slot.inRest = true;
                    askedRest.add(slot);
                }
                lock.notifyAll();
                return true;
            }
            // The slot is uncounted only when this finish leaves it empty, for example after a
            // stale draw with nothing wanted or held.
            if (!asked(slot)) aheadCount--;
            return false;
        }
    }

    // -------------------------------------------------------------------------
    // flushPending(resident, scale, faces, gen) - leaves paint mode and asks,
    // as non-first lanes, every sub not yet forwarded for the slots whose
    // queued tuple matches. Returns true (and wakes waiters) when something
    // was queued, or when paint mode ended with work still queued.
    // -------------------------------------------------------------------------
    public boolean flushPending(List<S> resident, float scale, int faces, int gen) {
        boolean queued = false;
        synchronized (lock) {
            boolean wasInPaint = inPaint;
            inPaint = false;
            if (resident != null) {
                int n = resident.size();
                for (int i = 0; i < n; i++) {
                    S slot = resident.get(i);
                    int slotGen = slotGenOf.applyAsInt(slot);
                    // Only slots whose queued tuple matches this paint's tuple are reshipped.
                    if (slot.queuedScale != scale || slot.queuedFaces != faces || slot.queuedGen != gen || slot.queuedSlotGen != slotGen) continue;
                    int reship = ~slot.subsQueued & SUB_ALL;
                    if (reship == 0) continue;
                    // first is 0, so these lanes go to askedRest only and are drawn after paint
                    // lanes.
                    if (enqueueLocked(slot, reship, 0, scale, faces, slotGen)) queued = true;
                }
            }
            // Leaving paint mode with work queued still wakes waiters, so workers rescan
            // askedRest.
            if (wasInPaint && (!askedFirst.isEmpty() || !askedRest.isEmpty())) {
                queued = true;
            }
            if (queued) lock.notifyAll();
        }
        return queued;
    }

    // -------------------------------------------------------------------------
    // forget(slots) - clears all queues and drops every ask and drawn cell of
    // the given slots; lanes still drawing are fenced.
    // -------------------------------------------------------------------------
    public void forget(List<S> slots) {
        synchronized (lock) {
            inPaint = false;
            // The flags of every queued slot are cleared, not only those in slots. Slots outside
            // the list keep their masks and count but leave every deque.
            for (S slot : askedFirst) {
                slot.inFirst = false;
            }
            askedFirst.clear();
            for (S slot : askedRest) {
                slot.inRest = false;
            }
            askedRest.clear();
            for (S slot : drawnAhead) {
                slot.listed = false;
            }
            drawnAhead.clear();
            int n = slots.size();
            for (int i = 0; i < n; i++) {
                S slot = slots.get(i);
                boolean wasAsked = asked(slot);
                int drawing = slot.drawing;
                // Fenced lanes keep the slot counted until finish releases their cells.
                if (drawing != 0) slot.skip |= drawing;
                dropDrawn(slot);
                slot.want = 0;
                slot.first = 0;
                slot.pendingWant = 0;
                slot.pendingFirst = 0;
                slot.pendingSlotGen = 0;
                if (wasAsked && !asked(slot)) aheadCount--;
            }
        }
    }

    // A paint miss: while work is queued, switch the worker to paint mode.
    private D missLocked() {
        // Paint mode is entered only when some work is queued.
        if (!askedFirst.isEmpty() || !askedRest.isEmpty()) {
            inPaint = true;
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // takeDrawn(slot, sub, scale, faces, slotGen) - hands a drawn cell to
    // paint, transferring its ownership. A still-wanted lane is cancelled, a
    // lane being drawn is fenced and a different tuple drops the slot's ask;
    // each of these returns null.
    // -------------------------------------------------------------------------
    public D takeDrawn(S slot, int sub, float scale, int faces, int slotGen) {
        int drawBit = 1 << sub;
        synchronized (lock) {
            // the lane is not wanted any more by a pending ask for this tuple
            int pendW = slot.pendingWant;
            // The pending lane is cleared even when the slot is otherwise not asked.
            if (pendW != 0 && slot.pendingScale == scale && slot.pendingFaces == faces && slot.pendingSlotGen == slotGen) {
                slot.pendingWant = pendW & ~drawBit;
                slot.pendingFirst &= ~drawBit;
            }
            if (asked(slot)) {
                if (slot.askScale != scale || slot.askFaces != faces || slot.askSlotGen != slotGen) {
                    dropDrawn(slot);
                    removeListed(slot);
                    slot.want = slot.first = 0;
                    int drawing = slot.drawing;
                    // Drawing lanes keep the slot counted, and finish does the decrement.
                    if (drawing != 0) slot.skip |= drawing;  // fence lanes being drawn
                    else aheadCount--;
                    return missLocked();
                }
                if ((slot.want & drawBit) != 0) {
                    // still queued: cancel the lane
                    slot.want &= ~drawBit;
                    slot.first &= ~drawBit;
                    if (!asked(slot)) aheadCount--;
                    return missLocked();
                }
                if ((slot.drawing & drawBit) != 0) {
                    slot.skip |= drawBit;  // the worker is on it - fence, no re-ask
                    return missLocked();
                }
                // This lane is neither wanted, drawing nor drawn.
                if ((slot.have & drawBit) == 0) return missLocked();
                D taken = drawnAt(slot, sub);
                slot.drawn[sub] = null;  // transferred: ownership leaves the queue
                slot.have &= ~drawBit;
                // A slot stays in drawnAhead only while have != 0.
                if (slot.have == 0) removeListed(slot);
                if (!asked(slot)) aheadCount--;
                return taken;
            }
            return missLocked();
        }
    }

    public D takeDrawn(S slot, int sub, float scale, int faces) {
        // This uses the slot generation as read now.
        return takeDrawn(slot, sub, scale, faces, slotGenOf.applyAsInt(slot));
    }

}
