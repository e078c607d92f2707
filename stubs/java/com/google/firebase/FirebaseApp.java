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
    private final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context;
        this.options = options;
    }

    /** The apps set up so far in this process. */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        return new ArrayList<>(APPS);
    }

    /** Sets up the default app with the given options. */
    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (!APPS.isEmpty()) throw new IllegalStateException("FirebaseApp is already set up");
        FirebaseApp app = new FirebaseApp(context.getApplicationContext(), options);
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
