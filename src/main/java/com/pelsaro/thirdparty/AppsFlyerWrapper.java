/*
 * Static bridge methods that hand a customer user id, a currency code and purchase events to the
 * shared AppsFlyerLib instance. Purchase tracking is reported against the activity stored in the
 * static AppActivity.activity field.
 */
package com.pelsaro.thirdparty;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;

public class AppsFlyerWrapper
{
    public static void setCustomerUserId(String customerUserId)
    {
        AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
    }

    public static void setCurrencyCode(String currencyCode)
    {
        // set currency code
        AppsFlyerLib.getInstance().setCurrencyCode(currencyCode);
    }

    /**
     * Both arguments arrive as strings; purchaseValue is stored unparsed as the revenue, so "4.99"
     * is sent as the string, not a number.
     */
    public static void PurchaseEvent(String currency, String purchaseValue)
    {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(AFInAppEventParameterName.REVENUE, purchaseValue);
        eventValue.put(AFInAppEventParameterName.CURRENCY, currency);

        // Each call sends one purchase event built from a fresh map.
        AppsFlyerLib.getInstance().trackEvent(AppActivity.activity, AFInAppEventType.PURCHASE, eventValue);
    }
}
