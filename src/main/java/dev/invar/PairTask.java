/*
 * Runnable carrying two untyped arguments that run casts to the types its class id expects before
 * calling the matching static method. Id 0 is Host's delayed frame wake; the other ids call
 * methods in other classes, and any id past 13 reaches Notices.lambda$new$17. A wrongly typed
 * argument fails only as a ClassCastException when run executes.
 */
package dev.invar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.net.ServerSocket;
import java.net.Socket;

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
            case 0 -> Host.lambda$scheduleWake$9((MBView) arg0, (FramePacer.WakeReq) arg1);
            case 1 ->
                BrowserLogin.lambda$authCustomTabs$6((Activity) arg0, (Intent) arg1);
            case 2 ->
                Latency.lambda$link$26(arg0, (boolean[]) arg1);
            case 3 -> Latency.lambda$act$33((Latency.Ev) arg0, (Runnable) arg1);
            case 4 ->
                Loopback.lambda$server$3((ServerSocket) arg0, (Loopback.Server) arg1);
            case 5 -> Loopback.lambda$exchange$6((Loopback.Server) arg0, (Socket) arg1);
            case 6 -> MBView.lambda$cheek$1((MBView) arg0, (TouchMoves.Bucket) arg1);
            case 7 -> PacerFrameSource.lambda$scheduleWake$9((PacerFrameSource) arg0, (Runnable) arg1);
            case 8 ->
                NativeViews.lambda$configure$1((NativeViews.NView) arg0, (float[]) arg1);
            case 9 -> NativeViews.lambda$execute$17((NativeViews.NView) arg0, (NativeViews.Picture) arg1);
            case 10 -> NativeViews.NView.lambda$sync$4((NativeViews.NView) arg0, (String) arg1);
            case 11 -> NativeViews.NView.lambda$measure$2((NativeViews.NView) arg0, (Runnable) arg1);
            case 12 -> Shares.lambda$share$12((Context) arg0, (Intent) arg1);
            case 13 -> Streams.Sound.lambda$play$7((Streams.Sound) arg0, (byte[]) arg1);
            default -> Notices.lambda$new$17((MainActivity) arg0, (Intent) arg1);
        }
    }
}
