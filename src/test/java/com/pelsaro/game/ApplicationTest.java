package com.pelsaro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import org.cocos2dx.javascript.AppTestBase;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * Robolectric tests for the static device, network, dialog and system helpers in Application, each
 * set up by feeding shadow system services and then reading the helper's answer. The expected
 * values show the rules: device ids are name-based UUIDs of the IMEI or ANDROID_ID, the MAC and
 * advertising id fall back or stay empty when the system has none, network types map to WiFi, 2G,
 * 3G, 4G or Other, and the keyboard height is announced only when it changes. Events are read with
 * events() and compared as ordered lists.
 */
public class ApplicationTest extends AppTestBase {
    private TelephonyManager telephony() {
        return (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String uuidOf(String id) {
        // Name-based UUID of the id's UTF-8 bytes, the form the device id is expected to take.
        return UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    public void deviceIdentityComesFromTheDevice() {
        shadowOf(telephony()).setDeviceId("353918051234563");
        shadowOf(telephony()).setSubscriberId("502161234567890");
        // The model is expected as the manufacturer upper-cased, one space, then the model as set.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G950F");

        assertEquals(uuidOf("353918051234563"), Application.getDeviceID());
        assertEquals("353918051234563", Application.getDeviceIMEI());
        assertEquals("502161234567890", Application.getDeviceIMSI());
        assertEquals("SAMSUNG SM-G950F", Application.getDeviceModel());
        assertEquals(Build.VERSION.RELEASE, Application.getOSVersion());
        assertEquals("1.0.0", Application.getApplicationVersion());
        assertEquals("US", Application.getNationCode());
    }

    @Test
    public void withoutImeiTheAndroidIdCountsUnlessItIsTheKnownBadOne() {
        // With no device id, IMEI and IMSI come back as empty strings, not null.
        shadowOf(telephony()).setDeviceId(null);
        assertEquals("", Application.getDeviceIMEI());
        assertEquals("", Application.getDeviceIMSI());

        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "8af7c2d1e0b94f31");
        // Without an IMEI the ANDROID_ID is hashed into the device id the same way.
        assertEquals(uuidOf("8af7c2d1e0b94f31"), Application.getDeviceID());

        // The known shared ANDROID_ID gives a random id that is stored and kept.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String random = Application.getDeviceID();
        assertNotEquals(uuidOf("9774d56d682e549c"), random);
        // The random id must be a well-formed UUID, returned again on the next call and saved
        // under Identifier in the Device preferences.
        assertEquals(random, UUID.fromString(random).toString());
        assertEquals(random, Application.getDeviceID());
        assertEquals(random, activity.getSharedPreferences("Device", Context.MODE_PRIVATE).getString("Identifier", null));
    }

    @Test
    public void macFallsBackToTheLastOneSeen() {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("a4:50:46:12:34:56");
        shadowOf(wifi).setConnectionInfo(info);
        assertEquals("a4:50:46:12:34:56", Application.getDeviceMac());

        // Once the system reports no MAC, the last address seen is still returned, so the helper
        // must keep it from the earlier call.
        shadowOf(info).setMacAddress(null);
        assertEquals("a4:50:46:12:34:56", Application.getDeviceMac());
    }

    private void network(int type, int subtype, String subtypeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        info.setSubtype(subtype, subtypeName);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type stands for no active network, which the shadow then reports as null.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : info);
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() {
        network(ConnectivityManager.TYPE_WIFI, 0, "");
        assertEquals("WiFi", Application.getNetworkType());
        // Mobile subtypes map by generation: LTE to 4G, UMTS to 3G, EDGE to 2G.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        assertEquals("4G", Application.getNetworkType());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, "UMTS");
        assertEquals("3G", Application.getNetworkType());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, "EDGE");
        assertEquals("2G", Application.getNetworkType());
        // For the NR subtype the name decides: TD-SCDMA gives 3G while NR gives Other.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, "TD-SCDMA");
        assertEquals("3G", Application.getNetworkType());
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, "NR");
        assertEquals("Other", Application.getNetworkType());
        network(ConnectivityManager.TYPE_ETHERNET, 0, "");
        assertEquals("Other", Application.getNetworkType());
        // With no active network the type is an empty string.
        network(-1, 0, null);
        assertEquals("", Application.getNetworkType());
    }

    @Test
    public void channelComesFromTheManifest() {
        // Channel 1 and its name are expected from values set for this build in the manifest.
        assertEquals(1, Application.getChannel());
        assertEquals("GooglePlay", Application.getChannelName());
    }

    @Test
    public void advertisingIdNeedsPlayServices() {
        // Without the Play services package installed the advertising id is empty; after
        // installing it, a UUID comes back and stays the same on the next call.
        assertEquals("", Application.getDeviceIDFA());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        String idfa = Application.getDeviceIDFA();
        assertEquals(idfa, UUID.fromString(idfa).toString());
        assertEquals(idfa, Application.getDeviceIDFA());
    }

    @Test
    public void confirmDialogSendsTheChosenButton() {
        Application.showConfirmDialog("Quit", "Leave the table?", "Yes", "No");
        // idle runs queued main-thread work so the dialog exists before it is read.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit", shadowOf(dialog).getTitle());
        assertEquals("Leave the table?", shadowOf(dialog).getMessage());
        // The positive button sends CONFIRM_BOX_CONFIRM and the negative CONFIRM_BOX_CANCEL.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList(GameEvent.CONFIRM_BOX_CONFIRM), events());

        Application.showConfirmDialog("Quit", "Leave the table?", "Yes", "No");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(Arrays.asList(GameEvent.CONFIRM_BOX_CONFIRM, GameEvent.CONFIRM_BOX_CANCEL), events());
    }

    /** The soft keyboard covers the bottom of the display, so the visible frame ends above it. */
    private void keyboard(int height) {
        View root = activity.getWindow().getDecorView();
        // AppActivity's listener takes the root height minus the visible frame's bottom, e.g. a
        // 1000 px root on a display shrunk to 700 gives 300; dispatching the global layout runs
        // that listener at once.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(root.getHeight() - height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    @Test
    public void keyboardHeightIsMeasuredAndAnnounced() {
        assertEquals(0, Application.getKeyboardHeight());

        keyboard(300);
        assertEquals(300, Application.getKeyboardHeight());
        assertEquals(Arrays.asList(GameEvent.KEYBOARD_FRAME_WILL_CHANGE), events());

        // A repeated 300 sends nothing, since the listener announces only changes; going back to 0
        // sends the second event.
        keyboard(300);
        keyboard(0);
        assertEquals(0, Application.getKeyboardHeight());
        assertEquals(Collections.nCopies(2, GameEvent.KEYBOARD_FRAME_WILL_CHANGE), events());
    }

    @Test
    public void marketOpensTheStoreOrElseTheBrowser() {
        // With activity checking still off, the market intent is recorded even though no store app
        // handles it.
        Application.openMarket();
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.selnevex.macau.sea"), market.getData());

        Uri web = Uri.parse("http://play.google.com/store/apps/details?id=com.selnevex.macau.sea");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "Browser";
        // Once activities are checked and only a browser resolves the store's web address,
        // openMarket falls back to it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(activity.getApplication()).checkActivities(true);

        Application.openMarket();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void idleTimerHoldsAndReleasesAScreenWakeLock() {
        // Disabling the idle timer takes a wake lock and holds it; enabling releases it and clears
        // Application.mWakeLock.
        Application.setIdleTimerDisabled(true);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        Application.setIdleTimerDisabled(false);
        assertFalse(lock.isHeld());
        assertNull(Application.mWakeLock);
    }

    @Test
    public void smsAndEmailStartTheirIntents() {
        // sendSMS starts nothing for a tel: address, only for smsto:.
        Application.sendSMS("tel:5550100");
        assertNull(shadowOf(activity).getNextStartedActivity());
        Application.sendSMS("smsto:5550100");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:5550100"), sms.getData());

        // openEmail starts nothing without a subject; with one it sends a mailto: intent with
        // subject and text extras.
        Application.openEmail("help@example.com", null, "text");
        assertNull(shadowOf(activity).getNextStartedActivity());
        Application.openEmail("help@example.com", "Hello", "text");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:help@example.com"), mail.getData());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("text", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void localNotificationsOnlyLog() {
        // Scheduling and cancelling are expected only to log, two lines in all, and to start no
        // activity.
        Application.sendLocalNotification("Come back", "open", "2026-12-18 10:00");
        Application.cancelAllLocalNotification();
        assertEquals(2, ShadowLog.getLogsForTag("").size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
