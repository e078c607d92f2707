/*
 * Runnable carrying two untyped arguments that run casts to the types its class id expects before
 * calling the matching static method. Id 0 is Host's delayed frame wake and id 7 PacerFrameSource's
 * next-frame hand-off; the other ids call methods in other classes, and any id not listed reaches
 * Notices.startIntent. A wrongly typed
 * argument fails only as a ClassCastException when run executes.
 */
package dev.invar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class PairTask implements Runnable {
    public final int classId;
    public final Object arg0;
    public final Object arg1;

    /**
     * Unlike LaunchTask and TextTask, the class id comes first here.
     */
    public PairTask(int classId, Object arg0, Object arg1) {
        this.classId = classId;
        this.arg0 = arg0;
        this.arg1 = arg1;
    }

    @Override
    public void run() {
        switch (classId) {
            // Posted by scheduleWake with postDelayed; the captured target is woken even if
            // another view has become current since.
            case 0 -> Host.scheduleWakeNow((MBView) arg0, (FramePacer.WakeReq) arg1);
            case 1 -> BrowserLogin.doOpen((Activity) arg0, (Intent) arg1);
            // PacerFrameSource.atNextVsyncOnDrawing: on the main thread, r waits for the next frame.
            case 7 -> PacerFrameSource.postAtNextFrameOn((PacerFrameSource) arg0, (Runnable) arg1);
            case 12 -> Shares.startShare((Context) arg0, (Intent) arg1);
            default -> Notices.startIntent((MainActivity) arg0, (Intent) arg1);
        }
    }
}
