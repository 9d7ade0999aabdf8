/*
 * Stand-in for the AppsFlyer SDK (an ad attribution service, not part of this project): each
 * tracked event is logged under the tag "AppsFlyer" with its values, the customer id and the
 * currency.
 */
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class AppsFlyerLib {
    public static final String TAG = "AppsFlyer";

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private String customerUserId;
    private String currencyCode;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, eventName + " " + new TreeMap<>(eventValues) + " customer=" + customerUserId
                + " currency=" + currencyCode + " app=" + context.getPackageName());
    }
}
