package dev.invar;

// -----------------------------------------------------------------------------
// GrabState - the still-grab state machine, generation-fenced.
//
// grabGen is bumped on begin, on cancel of a waiting grab and on close. A
// commit is accepted only for the current generation of an open state, so an
// older grab can never land over a newer one.
// -----------------------------------------------------------------------------
final class GrabState {
    // Still states.
    public static final int STILL_NONE = 0;
    public static final int STILL_WAITING = 1;
    public static final int STILL_READY = 2;
    public static final int STILL_FAILED = -1;

    private static final byte[] EMPTY = new byte[0];

    private boolean closed;

    // The generation a grab was started with.
    private int grabGen;

    private int stillState;

    // The grabbed bytes, until taken.
    private byte[] still = EMPTY;

    public GrabState() {
    }

    // Starts a grab: state WAITING, no bytes, returns the new generation.
    public synchronized int begin() {
        stillState = STILL_WAITING;
        still = EMPTY;
        // For example, generation 1 is returned here, a cancel makes it 2, and commit(1, png) then
        // returns STILL_NONE.
        return ++grabGen;
    }

    // Kills a grab that is still WAITING with a generation bump; a READY
    // still survives.
    public synchronized void cancel() {
        // READY and FAILED states are left alone.
        if (stillState == STILL_WAITING) {
            grabGen++;
            stillState = STILL_NONE;
        }
    }

    // Blocks every later commit.
    public synchronized void close() {
        closed = true;
        grabGen++;
    }

    // Publishes a finished grab if gen is still current. Returns 1 when the
    // bytes were stored (READY), STILL_FAILED when png is null (FAILED), and
    // STILL_NONE for a stale generation or a closed state, without touching
    // anything.
    public int commit(int gen, byte[] png) {
        synchronized (this) {
            // Neither state nor bytes change on a stale or closed commit.
            if (closed || gen != grabGen) return STILL_NONE;
            if (png == null) {
                still = EMPTY;
                stillState = STILL_FAILED;
                return STILL_FAILED;
            }
            still = png;
            stillState = STILL_READY;
        }
        return 1;
    }

    public synchronized boolean isCurrent(int gen) {
        return !closed && gen == grabGen;
    }

    public synchronized int state() {
        return stillState;
    }

    // Hands out the stored bytes once; a READY state goes back to NONE.
    public synchronized byte[] takeStill() {
        // This returns EMPTY when nothing is stored, never null. A FAILED state stays FAILED.
        byte[] png = still;
        still = EMPTY;
        if (stillState == STILL_READY) {
            stillState = STILL_NONE;
        }
        return png;
    }
}
