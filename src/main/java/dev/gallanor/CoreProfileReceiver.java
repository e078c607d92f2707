package dev.gallanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dev.invar.Host;

import java.io.File;

/** Runs a core profile for the "seconds" extra (1 to 600, default 60). */
public final class CoreProfileReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        // Clamped: 0 becomes 1, and 900 becomes 600.
        int seconds = Math.max(1, Math.min(600, intent.getIntExtra("seconds", 60)));
        /* Profiles go to the app's external files dir. */
        File dir = context.getExternalFilesDir(null);
        // Without external storage, no profile is taken.
        if (dir == null) return;
        try {
            CoreProfile.sample(seconds,
                    new File(dir, "core-" + System.currentTimeMillis() + ".cpuprofile").getPath());
        } catch (Throwable t) {
            Host.log("core profile: " + t);
        }
    }
}
