/*
 * Stand-in for Firebase's FirebaseOptions (not the library): the settings an app is set up with.
 * No push server can be had, so nothing reads them and none is kept.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private FirebaseOptions() {
    }

    /** Takes the settings the app sets up with. */
    public static final class Builder {
        public Builder setApplicationId(String id) {
            return this;
        }

        public Builder setApiKey(String key) {
            return this;
        }

        public Builder setGcmSenderId(String id) {
            return this;
        }

        public Builder setProjectId(String id) {
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions();
        }
    }
}
