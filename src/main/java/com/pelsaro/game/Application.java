/*
 * Static helpers that report device facts, read channel metadata, show a confirm dialog, hold a
 * screen wake lock and start outside intents, all reached through the static context and activity
 * fields of AppActivity, so those must be set before any call. Device identity falls back from the
 * telephony id to ANDROID_ID to a random UUID kept in the "Device" preferences, which also hold
 * the last known MAC address. Results that arrive later, such as a new push token or a dialog
 * button press, are not returned but reported as named events through GameEvent.send. Channel
 * values are read lazily from manifest metadata and cached in static fields.
 */
package com.pelsaro.game;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.javascript.AppActivity;

public class Application {
	/**
	 * Holds the last token accepted by setDeviceToken; getDeviceToken returns it unchanged.
	 */
	private static String m_deviceToken = "";
	/**
	 * Null until initChannel runs; getChannel and getChannelName treat null as not loaded yet.
	 */
	private static Integer mChannel;
	private static String mChannelName;
    public static Integer mKeyBoardHeight = 0;
    public static String nextIp = null;

    // 设备的唯一标示，生成一次后就不会改变
    public static String getDeviceID()
	{
		String deviceId = null;

		// Sources are tried in order: telephony device id, then ANDROID_ID, then a stored or new
		// random UUID; each later step runs only while deviceId is still null.
		TelephonyManager tm = (TelephonyManager) AppActivity.context.getSystemService(Context.TELEPHONY_SERVICE);

		if(tm != null)
			deviceId = tm.getDeviceId();

        // 适用与部分无SIM卡和IMEI的device以及个别的加密版本
        if(deviceId == null)
        {
            deviceId = Settings.Secure.getString(AppActivity.context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // One particular ANDROID_ID value is discarded here, so devices reporting it fall
            // through to the stored random id.
            if("9774d56d682e549c".equals(deviceId))
                deviceId = null;
        }

		if(deviceId != null)
        {
            // 将ID散列成UUID格式
            try
            {
                // A name-based UUID is derived from the raw id's bytes, so the same raw id maps to
                // the same UUID string on every call.
                UUID uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf-8"));

                deviceId = uuid.toString();
            }
            catch(UnsupportedEncodingException e)
            {
                e.printStackTrace();

                // Nulling here sends control to the preference fallback below instead of returning
                // an unhashed id.
                deviceId = null;
            }
        }

        if(deviceId == null)
        {
            // 使用UUID生成从首次安装应用开始到之后的所有会话都唯一标示的id
            SharedPreferences perference = AppActivity.context.getSharedPreferences("Device", Context.MODE_PRIVATE);

            if(perference.contains("Identifier"))
                deviceId = perference.getString("Identifier", null);

            if(deviceId == null)
            {
                // Generated only when nothing is stored, then committed synchronously so later
                // calls and later sessions read the same value.
                deviceId = UUID.randomUUID().toString();

                SharedPreferences.Editor editor = perference.edit();
                editor.putString("Identifier", deviceId);
                editor.commit();
            }
        }

        return deviceId;
	}

    public static String getDeviceModel()
    {
        String model = Build.MODEL;
        String product = android.os.Build.MANUFACTURER;
        // Only the manufacturer is upper-cased, using the default locale; e.g. manufacturer "acme"
        // and model "X1" give "ACME X1".
        return product.toUpperCase(Locale.getDefault()) + " " + model;
    }

    public static String getApplicationVersion()
    {
        String pkgName = AppActivity.context.getPackageName();
        String version;

        try
        {
            PackageInfo info = AppActivity.context.getPackageManager().getPackageInfo(pkgName, 0);

            version = info.versionName;
        }
        catch(android.content.pm.PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();

            // Fallback when the package lookup fails.
            version = "0.0.0";
        }

        return version;
    }

    public static String getDeviceMac()
    {
        WifiManager wifi = (WifiManager)AppActivity.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        String mac = info.getMacAddress();
        SharedPreferences perference = AppActivity.context.getSharedPreferences("Device", Context.MODE_PRIVATE);

        // A null MAC is replaced by the last saved one, or "" if none was ever saved; a non-null
        // MAC is saved so that fallback has a value next time.
        if (mac == null)
        {
            mac = perference.getString("MAC", "");
        }
        else
        {
            SharedPreferences.Editor editor = perference.edit();
            editor.putString("MAC",mac);
            editor.commit();
        }

        return mac;
    }

    public static String getDeviceIMEI()
    {
        TelephonyManager telManager = (TelephonyManager)AppActivity.context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telManager.getDeviceId();

        // Returns "" rather than null when no device id is available; getDeviceIMSI does the same
        // for the subscriber id.
        if(imei == null)
 			imei = "";

        return imei;
    }

    public static String getDeviceIMSI()
    {
        TelephonyManager telManager = (TelephonyManager)AppActivity.context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = telManager.getSubscriberId();

        if(imsi == null)
 			imsi = "";

        return imsi;
    }

    public static String getOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

	public static String getDeviceToken()
	{
        return m_deviceToken;
	}

	public static void setDeviceToken(String token)
	{
		// Null tokens and a repeat of the stored token are ignored, so EVT_DEVICE_TOKEN_RECEIVED
		// is sent only when the stored value changes.
		if(token == null)
			return;

		if(m_deviceToken != null && m_deviceToken.equals(token))
			return;

        m_deviceToken = token;

        GameEvent.send("EVT_DEVICE_TOKEN_RECEIVED");
	}

	public static int getChannel()
	{
		// Either getter triggers initChannel, which fills both fields in one pass.
		if(mChannel == null)
			initChannel();

		return mChannel;
	}

	public static String getChannelName()
	{
		if(mChannelName == null)
			initChannel();

		return mChannelName;
	}

	private static void initChannel()
	{
		AppActivity app = AppActivity.activity;

		try
		{
			ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);

			// The channel defaults to 0 when the key is absent; the name may come back null, in
			// which case getChannelName calls initChannel again on its next use.
			mChannel = info.metaData.getInt("android.app.channel", 0);
			mChannelName = info.metaData.getString("android.app.channelName");
		}
		catch(Exception e)
		{
			// Any failure, including a missing metadata bundle, sets channel 0 and name
			// "AndroidUnknown".
			e.printStackTrace();

			mChannel = 0;
			mChannelName = "AndroidUnknown";
		}
	}

	 public static String getNationCode()
	 {
		 // Country code of the configured locale, e.g. "US"; it is empty when that locale has no
		 // country.
		 return AppActivity.activity.getResources().getConfiguration().locale.getCountry();
	 }

	 public static String getNetworkType()
	 {
		 // Result is "" when there is no active network, "WiFi" for Wi-Fi, "2G"/"3G"/"4G" bucketed
		 // from the mobile subtype below, and "Other" for any other transport.
		 String networkType = "";

		 ConnectivityManager connectMgr = (ConnectivityManager)AppActivity.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo info = connectMgr.getActiveNetworkInfo();
		 if (info == null)
		 {
			 networkType = "";
		 }
		 else if (info.getType() == ConnectivityManager.TYPE_WIFI)
		 {
			 networkType = "WiFi";
		 } else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
		 {
			 int subType = info.getSubtype();
			 String typeString = info.getSubtypeName();
			 switch (subType)
			 {
			 case TelephonyManager.NETWORK_TYPE_CDMA: // 电信的2G类型
			 case TelephonyManager.NETWORK_TYPE_GPRS: // 移动和联通的2G类型
			 case TelephonyManager.NETWORK_TYPE_EDGE: // 移动和联通的2G类型
			 case TelephonyManager.NETWORK_TYPE_1xRTT: // 电信的2G类型
			 case TelephonyManager.NETWORK_TYPE_IDEN: // 集群网络的2G类型
				 networkType = "2G";
				 break;
			 case TelephonyManager.NETWORK_TYPE_LTE: // LTE (4G)
				 networkType = "4G";
				 break;
			 case TelephonyManager.NETWORK_TYPE_UMTS: // 联通的3G类型
			 case TelephonyManager.NETWORK_TYPE_EVDO_0: // 电信的3G类型
			 case TelephonyManager.NETWORK_TYPE_EVDO_A: // 电信的3G类型
			 case TelephonyManager.NETWORK_TYPE_EVDO_B: // 电信的3G类型
			 case TelephonyManager.NETWORK_TYPE_HSDPA: // HSDPA (3G)
			 case TelephonyManager.NETWORK_TYPE_HSPA: // HSPA (3G)
			 case TelephonyManager.NETWORK_TYPE_HSUPA: // HSUPA (3G)
			 case TelephonyManager.NETWORK_TYPE_HSPAP: // HSPA+ (3G)
			 case TelephonyManager.NETWORK_TYPE_EHRPD: // EHRPD (3G)
				 networkType = "3G";
				 break;

			 default:
				 // Subtypes not listed above are matched by name: TD-SCDMA, WCDMA or CDMA2000
				 // count as 3G, anything else as Other.
				 if (typeString.equalsIgnoreCase("TD-SCDMA") || typeString.equalsIgnoreCase("WCDMA") || typeString.equalsIgnoreCase("CDMA2000")) {
					 networkType = "3G";
				 } else {
					 networkType = "Other";
				 }
				 break;
			 }
		 }
		 else
		 {
			 networkType = "Other";
		 }

		 return networkType;
	 }



	/**
	 * Returns the advertising id, or "" when Play services is unavailable or any step of the
	 * lookup throws.
	 */
	public static String getDeviceIDFA()
	{

		String IDFA = "";

		GoogleApiAvailability api = GoogleApiAvailability.getInstance();
		int ret = api.isGooglePlayServicesAvailable(AppActivity.activity);

		if(ret != ConnectionResult.SUCCESS)
		{
			return  IDFA;
		}
		AdvertisingIdClient.Info idInfo = null;
		try {
			idInfo = AdvertisingIdClient.getAdvertisingIdInfo(AppActivity.getContext());
		} catch (IOException e) {
			return  IDFA;
		} catch (GooglePlayServicesRepairableException e) {
			return  IDFA;
		} catch (GooglePlayServicesNotAvailableException e) {
			return  IDFA;
		}

		try{

			IDFA = idInfo.getId();
			return IDFA;
		}
		catch (Exception e)
		{
			return  IDFA;
		}
	}

    /**
     * Local notifications are not implemented on Android; this method and
     * cancelAllLocalNotification only log.
     */
    public static void sendLocalNotification(final String alertText, final String action, final String sFireDate)
    {
		Log.i("","not support android!");
    }

    public static void cancelAllLocalNotification()
    {
		Log.i("","not support android!");
    }

	public static void showConfirmDialog(final String title, final String msg, final String yes, final String no)
	{
		// The dialog is built on the UI thread; the answer comes back later as CONFIRM_BOX_CONFIRM
		// or CONFIRM_BOX_CANCEL rather than as a return value.
		AppActivity.activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Marked non-cancelable below, so back presses and outside taps do not dismiss it;
				// it closes through one of its two buttons.
				new AlertDialog.Builder(AppActivity.activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setTitle(title)
					.setMessage(msg)
					.setPositiveButton(yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            GameEvent.send(GameEvent.CONFIRM_BOX_CONFIRM);
                        }

                    })
                    .setNegativeButton(no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            GameEvent.send(GameEvent.CONFIRM_BOX_CANCEL);
                        }
                    })
					.setCancelable(false)
					.show();
			}
		});
	}

    public static int getKeyboardHeight()
    {
        return mKeyBoardHeight;
    }

	public static void openMarket()
	{
		// The market: scheme is tried first; if no app handles it, the catch opens the store's web
		// page in a browser instead.
		String url = "market://details?id=" + AppActivity.context.getPackageName();

		Uri uri = Uri.parse(url);
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		// No history plus a new document task keeps the store page out of the game's back stack.
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
		goToMarket.addFlags(flags);

		try
		{
			AppActivity.activity.startActivity(goToMarket);
		}
		catch(ActivityNotFoundException e)
		{
			// 没有应用市场时用浏览器打开
			uri = Uri.parse("http://play.google.com/store/apps/details?id=" + AppActivity.context.getPackageName());

			AppActivity.activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

    /**
     * Created on the first disable request and set back to null on release, so null means no lock
     * is held.
     */
    public static PowerManager.WakeLock mWakeLock = null;
    public static void setIdleTimerDisabled(boolean disable)
    {
        // Re-enabling the timer while no lock exists does nothing; otherwise a lock is created if
        // needed, acquired for true, or released and dropped for false.
        if(!disable && mWakeLock == null)
            return;

        if(mWakeLock == null)
        {
            PowerManager pm = (PowerManager)AppActivity.activity.getSystemService(Context.POWER_SERVICE);

            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MacauPower");
            // Without reference counting, repeated acquire calls are undone by a single release.
            mWakeLock.setReferenceCounted(false);
        }

        if(disable)
            mWakeLock.acquire();
        else
        {
            if(mWakeLock.isHeld())
                mWakeLock.release();
            mWakeLock = null;
        }
    }

    public static void sendSMS(String data)
    {
        // Only strings beginning with "sms", such as an sms: or smsto: URI, are passed on;
        // anything else returns without starting an activity.
        if(!data.startsWith("sms"))
            return;

        Uri uri = Uri.parse(data);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);

        AppActivity.activity.startActivity(intent);
    }

    public static void openEmail(String to, String subject, String content)
    {
        // Any null argument ends the call; the recipient goes into the mailto URI while subject
        // and body travel as extras.
        if(to == null || subject == null || content == null)
            return;

        Intent intent = new Intent(Intent.ACTION_SENDTO);

        intent.setData(Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);

        AppActivity.activity.startActivity(intent);
    }
}
