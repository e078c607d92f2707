package dev.invar;

// Decides the frame rate asked of the platform, once per drawn frame: a paced
// rate while nothing needs full speed, the top rate while something does, and
// the default again once things have stayed still for a while.
final class RateVoter {
  public interface Probe {
    boolean hasAppWanted();
    // whether an external request arrived for the last vsync; reading consumes it
    boolean consumeExternalForLastVsync();
    boolean isTouching();
    float topRate();
  }

  private final FramePacer.Platform p;
  private final Probe probe;
  // frames decided so far, and the frame of the last real move
  private int drawn;
  private int moved;
  private volatile boolean pacedActive;
  private boolean pacedSaid;
  // the rate last set on the platform; 0 = none
  private float rateSaid;
  // bumped on every surface reset; checks armed on an older surface do nothing
  private int surfaceGen;
  // the move a still-check is armed for; -1 = none armed
  private int stillFrom = -1;

  public RateVoter(FramePacer.Platform p, Probe probe) {
    this.p = p;
    this.probe = probe;
  }

  public boolean applyRate(boolean hold, boolean backsWaiting, boolean following,
                           float callbackRate, boolean forceConsumeExternal) {
    // A forced consume skips the probe, so an external request still pending there is left for a
    // later frame.
    boolean consumed = forceConsumeExternal || probe.consumeExternalForLastVsync();
    boolean touching = probe.isTouching();
    float top = probe.topRate();
    // Frame numbers start at 1, so the 0 that moved starts at never matches a decided frame.
    drawn++;
    // following alone does not block the paced rate; only typing, touch, holds and external or app
    // requests do.
    boolean shouldPause =
        callbackRate > 0
            && !hold
            && !backsWaiting
            && !touching
            && !p.typing()
            && !consumed
            && !probe.hasAppWanted()
            && !nonPacedActive();
    if (shouldPause) {
      // Marking this frame as a move makes any still-check armed for an earlier move give up.
      moved = drawn;
      // A float argument picks the private overload, which keeps pacedSaid; only the boolean
      // overload ends the paced state.
      if (sayRate(callbackRate)) {
        pacedSaid = true;
        pacedActive = true;
        // Checked again after the platform call; if a non-paced source is now active, the paced
        // rate is left at once.
        if (nonPacedActive()) recheckRate();
      }
    } else if (pacedSaid
        && callbackRate == 0f
        && !hold
        && !backsWaiting
        && !touching
        && !p.typing()
        && !consumed
        && !nonPacedActive()
        && !probe.hasAppWanted()) {
      // Paced, and nothing asks for a paced rate any more: release it.
      if (!sayRate(false)) retryRelease(drawn, surfaceGen, 0);
    } else if (hold || backsWaiting || following || p.typing() || touching) {
      // With no known top rate there is nothing to raise to, so a paced rate is only released.
      if (top > 0) {
        if (sayRate(true)) {
          moved = drawn;
          // Only when following alone raised the rate is the still-check armed; the other reasons
          // keep it at the top while they last.
          if (!hold && !backsWaiting && !p.typing() && !touching && rateSaid != 0f) stillAfter(moved);
        }
      } else if (pacedSaid && !sayRate(false)) {
        retryRelease(drawn, surfaceGen, 0);
      }
    } else if (pacedSaid || callbackRate > 0) {
      // Something wanted pacing, or pacing is still set, while none of the raising reasons hold:
      // go to the top rate and let the still-check bring it back down.
      if (top > 0) {
        if (sayRate(true)) {
          moved = drawn;
          if (rateSaid != 0f) stillAfter(moved);
        }
      } else if (!sayRate(false)) {
        retryRelease(drawn, surfaceGen, 0);
      }
    } else if (rateSaid != 0f) {
      // Nothing moved this frame; stillAfter ignores a move it already watches, so this does not
      // stack checks.
      stillAfter(moved);
    }
    return pacedActive;
  }

  public boolean isPacedActive() {
    return pacedActive;
  }

  public float rateSaid() {
    return rateSaid;
  }

  // Leaves the paced rate when something that is not paced became active.
  public void recheckRate() {
    if (pacedSaid && nonPacedActive()) {
      if (probe.topRate() > 0) {
        if (sayRate(true)) {
          // Called outside a frame, so it counts as a new frame; retries that expect the older
          // frame count then stop.
          moved = ++drawn;
          if (rateSaid != 0f) stillAfter(moved);
        }
      } else if (!sayRate(false)) {
        retryRelease(drawn, surfaceGen, 0);
      }
    }
  }

  private boolean nonPacedActive() {
    return p.glSettling() || p.pictureActive();
  }

  // A release that the platform refused is tried again at the next vsyncs,
  // at most three times, and only while nothing has been drawn since.
  private void retryRelease(int last, int gen, int r) {
    // r counts retries already made, so there are at most three after the first refusal.
    if (r >= 3) return;
    p.atNextVsyncOnDrawing(() -> retryReleaseCheck(gen, last, r));
  }

  private void retryReleaseCheck(int gen, int last, int r) {
    if (gen == surfaceGen
        && drawn == last
        && !probe.hasAppWanted()
        && !probe.isTouching()
        && !p.typing()
        && rateSaid != 0f) {
      if (!sayRate(false)) retryRelease(last, gen, r + 1);
    }
  }

  // Arms a still-check for the given move: once nothing has moved for about
  // the top rate's number of vsyncs, the rate is released.
  private void stillAfter(int movedAt) {
    if (stillFrom == movedAt) return; // already watching this move
    stillFrom = movedAt;
    // At 60 Hz this is 60 vsyncs, about one second; a top rate of 0 still gives one hop.
    stillFor(movedAt, surfaceGen, Math.max(1, Math.round(probe.topRate())), 0);
  }

  // One hop of the still-check, landing at the next vsync with `left` hops to go.
  private void stillFor(int movedAt, int gen, int left, int r) {
    p.atNextVsyncOnDrawing(() -> stillForCheck(gen, movedAt, left, r));
  }

  private void stillForCheck(int gen, int movedAt, int left, int r) {
    if (gen != surfaceGen) {
      return; // surface reset since the check was armed
    }
    boolean still =
        moved == movedAt
            && !probe.hasAppWanted()
            && !probe.isTouching()
            && !p.typing()
            && rateSaid != 0f;
    if (!still) {
      // A newer move may have armed its own check; only clear the marker if it is still ours.
      if (stillFrom == movedAt) stillFrom = -1;
      return;
    }
    if (p.glSettling()) {
      // still settling: start the count again
      stillFor(movedAt, gen, Math.max(1, Math.round(probe.topRate())), 0);
      return;
    }
    if (left > 1) {
      stillFor(movedAt, gen, left - 1, 0);
    } else if (!sayRate(false)) {
      // the release was refused: try again next frame, at most three times
      if (r < 3) {
        // Kept pointing at this move so stillAfter does not arm a second chain while retries run.
        stillFrom = movedAt;
        stillFor(movedAt, gen, 1, r + 1);
      } else if (stillFrom == movedAt) {
        stillFrom = -1;
      }
    } else {
      stillFrom = -1;
    }
  }

  // Asks for the top rate, or for no rate; on success the paced state ends.
  public boolean sayRate(boolean atTop) {
    float top = probe.topRate();
    if (atTop && top <= 0f) return false;
    if (sayRate(atTop ? top : 0f)) {
      pacedSaid = false;
      pacedActive = false;
      return true;
    }
    return false;
  }

  // Sets the rate on the platform unless it is already the one set.
  private boolean sayRate(float hz) {
    // Exact float match; asking for 0 when no rate is set succeeds without a platform call.
    if (hz == rateSaid) return true;
    if (p.setRate(hz)) {
      rateSaid = hz;
      return true;
    }
    return false;
  }

  // A new surface starts with no rate set and no checks armed.
  public void surfaceReset() {
    // Pending vsync checks carry the old generation and return without acting.
    surfaceGen++;
    rateSaid = 0f;
    pacedSaid = false;
    pacedActive = false;
    stillFrom = -1;
  }

  public void typingChanged() {
    if (p.typing()) {
      sayRate(true);
    } else if (rateSaid != 0f) {
      stillAfter(moved);
    }
  }
}
