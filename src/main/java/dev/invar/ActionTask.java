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
                AudioRecord record = (AudioRecord) target;
                Mic.stopAndRelease(record);
                break;
            case 2:
                Activity activity = (Activity) target;
                Gallery.requestAccess(activity);
                break;
            case 3:
                // Host.setIme's snapshot, applied on the main thread.
                ImeSession.Snapshot snapshot = (ImeSession.Snapshot) target;
                Host.setImeNow(snapshot);
                break;
            case 6:
                NativeViews.Page page = (NativeViews.Page) target;
                page.scrollToPart();
                break;
            case 8:
                NoticesQueue noticesQueue = (NoticesQueue) target;
                noticesQueue.workerLoop();
                break;
            case 9:
                File file = (File) target;
                ReadAhead.readAheadStart(file);
                break;
            case 12:
                UpdatesQueue updatesQueue = (UpdatesQueue) target;
                updatesQueue.workerLoop();
                break;
            case 13:
                UrlLaunchQueue urlLaunchQueue = (UrlLaunchQueue) target;
                urlLaunchQueue.workerLoop();
                break;
            case 14:
                // Host.watchDevices registers the device listener on the main thread.
                InputManager inputManager = (InputManager) target;
                Host.watchDevicesNow(inputManager);
                break;
            case 15:
                MainActivity mainActivity = (MainActivity) target;
                Notices.requestPermission(mainActivity);
                break;
            // Every other kind, negative ones included, is treated as a pending broadcast
            // result. finish() may be called only once per result, so such a task must run only
            // once.
            default:
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) target;
                pendingResult.finish();
                break;
        }
    }
}
