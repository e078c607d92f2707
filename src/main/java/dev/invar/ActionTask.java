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
            case 1:
                A11y a11y = (A11y) target;
                A11y.refresh(a11y);
                break;
            case 2:
                Activity activity = (Activity) target;
                Gallery.open(activity);
                break;
            case 3:
                ImeSession.Snapshot snapshot = (ImeSession.Snapshot) target;
                Host.applySnapshot(snapshot);
                break;
            case 4:
                Latency.Ev ev = (Latency.Ev) target;
                Latency.record(ev);
                break;
            case 5:
                NativeViews.NView.Bridge bridge = (NativeViews.NView.Bridge) target;
                NativeViews.NView.Bridge.deliver(bridge);
                break;
            case 6:
                NativeViews.Page page = (NativeViews.Page) target;
                page.scrollToPart();
                break;
            case 7:
                NativeViews.Picture picture = (NativeViews.Picture) target;
                NativeViews.Picture.release(picture);
                break;
            case 8:
                NoticesQueue noticesQueue = (NoticesQueue) target;
                NoticesQueue.drain(noticesQueue);
                break;
            case 9:
                File file = (File) target;
                ReadAhead.read(file);
                break;
            case 10:
                Streams.Stream stream = (Streams.Stream) target;
                // Kind 10 closes the stream on whichever thread runs this task.
                stream.close();
                break;
            case 11:
                Streams.Sound sound = (Streams.Sound) target;
                Streams.Sound.release(sound);
                break;
            case 12:
                UpdatesQueue updatesQueue = (UpdatesQueue) target;
                UpdatesQueue.drain(updatesQueue);
                break;
            case 13:
                UrlLaunchQueue urlLaunchQueue = (UrlLaunchQueue) target;
                UrlLaunchQueue.drain(urlLaunchQueue);
                break;
            case 14:
                InputManager inputManager = (InputManager) target;
                Host.watchInput(inputManager);
                break;
            case 15:
                MainActivity mainActivity = (MainActivity) target;
                Notices.show(mainActivity);
                break;
            // Every kind above 15, and any negative kind, is treated as a pending broadcast
            // result. finish() may be called only once per result, so such a task must run only
            // once.
            default:
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) target;
                pendingResult.finish();
                break;
        }
    }
}
