/*
 * Runnable holding four arguments, three untyped, chosen by class id: 0 casts them for
 * Host.launchTabNow, any other id for Shares.readStreams.
 */
package dev.invar;

import android.content.ContentResolver;
import android.content.Intent;

import java.util.List;
import java.util.function.BooleanSupplier;

public final class LaunchTask implements Runnable {
    public final int classId;
    public final Object arg0;
    public final Object arg1;
    public final String text;
    public final Object arg3;

    /**
     * The class id comes last; arguments must match the casts run makes for that id, or run throws
     * ClassCastException when it executes.
     */
    public LaunchTask(Object arg0, Object arg1, String text, Object arg3, int classId) {
        this.classId = classId;
        this.arg0 = arg0;
        this.arg1 = arg1;
        this.text = text;
        this.arg3 = arg3;
    }

    @Override
    public void run() {
        switch (classId) {
            case 0 ->
                Host.launchTabNow(
                    (BooleanSupplier) arg0,
                    (Intent) arg1,
                    text,
                    (Runnable) arg3
                );
            default ->
                Shares.readStreams((List) arg0, (ContentResolver) arg1, text, (String) arg3);
        }
    }
}
