/*
 * Robolectric tests for MyFirebaseMessagingService, built from the same messaging-event intent the
 * manifest routes to it. They check that a new token is stored in Application and announced only
 * when it changes, that a message with a title or body posts one notification that opens
 * AppActivity, and that a message with neither shows nothing.
 */
package com.pelsaro.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.pelsaro.game.Application;
import com.selnevex.macau.sea.R;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.AppTestBase;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collections;

public class MyFirebaseMessagingServiceTest extends AppTestBase {
    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void startService() {
        // Checks that the manifest resolves the messaging event to this service before building it
        // with that intent.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(activity.getPackageName());
        assertEquals(MyFirebaseMessagingService.class.getName(),
                activity.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);
        service = Robolectric.buildService(MyFirebaseMessagingService.class, event).create().get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static RemoteMessage message(String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "1234567890");
        // Title and body are put only when given, so null arguments give a message without those
        // notification fields.
        if (title != null) bundle.putString(RemoteMessage.KEY_TITLE, title);
        if (body != null) bundle.putString(RemoteMessage.KEY_BODY, body);
        return new RemoteMessage(bundle);
    }

    @Test
    public void newTokenIsAnnouncedOnce() {
        service.onNewToken("fcm-token-1");
        // Repeating the same token raises no second event; only the new token in the next step
        // does.
        service.onNewToken("fcm-token-1");
        assertEquals("fcm-token-1", Application.getDeviceToken());
        assertEquals(Collections.singletonList("EVT_DEVICE_TOKEN_RECEIVED"), events());

        service.onNewToken("fcm-token-2");
        assertEquals("fcm-token-2", Application.getDeviceToken());
        assertEquals(Arrays.asList("EVT_DEVICE_TOKEN_RECEIVED", "EVT_DEVICE_TOKEN_RECEIVED"), events());
    }

    @Test
    public void notificationMessagesAreShown() {
        service.onMessageReceived(message("Daily bonus", "Your chips are waiting"));
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("Daily bonus", shadowOf(shown).getContentTitle());
        assertEquals(R.mipmap.ic_launcher, shown.getSmallIcon().getResId());
        // The notification is expected to use the default notification sound and, when tapped, to
        // start AppActivity.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), shown.sound);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), tap.getComponent().getClassName());

        // Without a title the body serves as the title, and the new notification replaces the old
        // one under id 0, so one remains.
        service.onMessageReceived(message(null, "Your chips are waiting"));
        assertEquals("Your chips are waiting", shadowOf(shadowOf(notifications).getNotification(0)).getContentTitle());
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void dataMessagesShowNothing() {
        // A message with neither title nor body posts no notification.
        service.onMessageReceived(message(null, null));
        assertNull(shadowOf(notifications).getNotification(0));
    }
}
