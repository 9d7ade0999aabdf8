/*
 * Stand-in for the Facebook SDK's AppEventsLogger (an analytics service): each purchase it is
 * given is logged under the tag "AppEventsLogger" with its amount and ISO currency.
 */
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    public static final String TAG = "AppEventsLogger";

    private final String packageName;

    private AppEventsLogger(String packageName) {
        this.packageName = packageName;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context.getPackageName());
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, packageName + " purchase " + purchaseAmount.toPlainString() + " " + currency.getCurrencyCode());
    }
}
