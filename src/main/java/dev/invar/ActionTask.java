package dev.invar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.hardware.input.InputManager;
import android.media.AudioRecord;

import java.io.File;

/**
 * Runs one of several tasks that carry an object, picked by kind.
 */
public final class ActionTask implements Runnable {
    public final int kind;
    public final Object target;

    public ActionTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        // Each kind casts target to its own type. A target of the wrong type for its kind throws
        // ClassCastException when the task runs.
        switch (kind) {
            case 0:
                // Kind 0 comes from Mic.stopLocked and runs on the invar-mic-stop thread, outside
                // Mic's lock.
                Mic.stopAndRelease((AudioRecord) target);
                break;
            case 2:
                Gallery.requestAccess((Activity) target);
                break;
            case 3:
                // Host.setIme's snapshot, applied on the main thread.
                Host.setImeNow((ImeSession.Snapshot) target);
                break;
            case 6:
                ((NativeViews.Page) target).scrollToPart();
                break;
            case 8:
                ((NoticesQueue) target).workerLoop();
                break;
            case 9:
                ReadAhead.readAheadStart((File) target);
                break;
            case 12:
                ((UpdatesQueue) target).workerLoop();
                break;
            case 13:
                ((UrlLaunchQueue) target).workerLoop();
                break;
            case 14:
                // Host.watchDevices registers the device listener on the main thread.
                Host.watchDevicesNow((InputManager) target);
                break;
            case 15:
                Notices.requestPermission((MainActivity) target);
                break;
            // Every other kind, negative ones included, is treated as a pending broadcast
            // result. finish() may be called only once per result, so such a task must run only
            // once.
            default:
                ((BroadcastReceiver.PendingResult) target).finish();
                break;
        }
    }
}
