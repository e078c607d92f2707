/*
 * Stand-in for Firebase's FirebaseOptions (not the library): the settings an app is set up with.
 */
package com.google.firebase;

public final class FirebaseOptions {
    private final String applicationId;

    private FirebaseOptions(Builder b) {
        applicationId = b.applicationId;
    }

    /** Collects the settings; the application id is required. */
    public static final class Builder {
        private String applicationId;
        private String apiKey;
        private String gcmSenderId;
        private String projectId;

        public Builder setApplicationId(String id) {
            applicationId = id;
            return this;
        }

        public Builder setApiKey(String key) {
            apiKey = key;
            return this;
        }

        public Builder setGcmSenderId(String id) {
            gcmSenderId = id;
            return this;
        }

        public Builder setProjectId(String id) {
            projectId = id;
            return this;
        }

        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty()) {
                throw new IllegalStateException("ApplicationId must be set.");
            }
            return new FirebaseOptions(this);
        }
    }
}
