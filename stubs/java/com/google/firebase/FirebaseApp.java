/*
 * Stand-in for Firebase's FirebaseApp (not the library): no registry here serves Firebase, and no
 * push server can be had. Holds the one app that initializeApp sets up in this process.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseApp {
    private static final List<FirebaseApp> APPS = new ArrayList<>();

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    /** The apps set up so far in this process. */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(APPS);
    }

    /** Sets up the default app; the options are not kept (FirebaseOptions). */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        FirebaseApp app = new FirebaseApp(context.getApplicationContext());
        APPS.add(app);
        return app;
    }

    /** The default app; throws when none is set up. */
    public static synchronized FirebaseApp getInstance() {
        if (APPS.isEmpty()) throw new IllegalStateException("Default FirebaseApp is not set up");
        return APPS.get(0);
    }

    public Context getApplicationContext() {
        return context;
    }
}
