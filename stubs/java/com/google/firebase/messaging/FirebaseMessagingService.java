/*
 * Stand-in for Firebase's messaging service base class (not the library): the platform delivers
 * new tokens and pushed messages to these two callbacks; it binds to nothing.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** Called when the device's token changes. */
    public void onNewToken(String token) {
    }

    /** Called for each pushed message. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
