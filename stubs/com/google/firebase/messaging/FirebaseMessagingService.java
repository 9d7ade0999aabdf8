/*
 * Stand-in for Firebase messaging's FirebaseMessagingService (the push service is not part of this
 * project): the push host calls onMessageReceived with each message and onNewToken with each new
 * registration token.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
