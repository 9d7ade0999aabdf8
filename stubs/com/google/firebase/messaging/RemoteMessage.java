/*
 * Stand-in for Firebase messaging's RemoteMessage: a push message as the push host hands it over,
 * a Bundle whose notification part is under "gcm.notification.title" and "gcm.notification.body".
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public class RemoteMessage {
    public static final String KEY_TITLE = "gcm.notification.title";
    public static final String KEY_BODY = "gcm.notification.body";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The notification part, or null for a data-only message. */
    public Notification getNotification() {
        if (!bundle.containsKey(KEY_TITLE) && !bundle.containsKey(KEY_BODY)) {
            return null;
        }
        return new Notification(bundle.getString(KEY_TITLE), bundle.getString(KEY_BODY));
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
