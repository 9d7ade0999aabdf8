/*
 * Tests that the analytics wrappers pass purchases, account fields and events on to the analytics
 * SDK classes. Each test compares the messages those classes logged under their tags with the
 * expected lines. The log is cleared once the activity has launched, so only the test's own calls
 * are compared. logs() runs the UI queue first, so work posted there is logged too.
 */
package com.pelsaro.thirdparty;

import static org.junit.Assert.assertEquals;

import com.tendcloud.tenddata.TalkingDataGA;

import org.cocos2dx.javascript.AppTestBase;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class AnalyticsTest extends AppTestBase {
    private static List<String> talkingData() {
        return logs(TalkingDataGA.TAG);
    }

    @Test
    public void appsFlyerGetsThePurchaseWithCustomerAndCurrency() {
        AppsFlyerWrapper.setCustomerUserId("player-42");
        AppsFlyerWrapper.setCurrencyCode("USD");
        AppsFlyerWrapper.PurchaseEvent("USD", "4.99");
        // The event values appear sorted by key (af_currency before af_revenue), and app= is the
        // package name of the launched context.
        assertEquals(Collections.singletonList("af_purchase {af_currency=USD, af_revenue=4.99} customer=player-42"
                + " currency=USD app=com.selnevex.macau.sea"), logs("AppsFlyer"));
    }

    @Test
    public void talkingDataAccountGetsEveryField() {
        TalkingDataWrapper.setAccount("acc-1", "{\"name\":\"Ana\",\"type\":11,\"level\":5,\"sex\":2,\"age\":30,\"server\":\"s1\"}");
        assertEquals(Arrays.asList("account acc-1", "account acc-1 name=Ana", "account acc-1 type=TYPE1",
                "account acc-1 level=5", "account acc-1 gender=FEMALE", "account acc-1 age=30",
                "account acc-1 server=s1"), talkingData());
    }

    @Test
    public void talkingDataMapsTypeAndSexAndStopsAtAMalformedValue() {
        String[] params = {"{\"type\":0,\"sex\":1}", "{\"type\":1,\"sex\":0}", "{\"type\":5,\"sex\":9}", "{\"name\":\"Bo\",\"level\":\"high\",\"age\":3}"};
        for (String param : params) {
            TalkingDataWrapper.setAccount("a", param);
        }
        // Each call logs the bare account line first, then one line per field it can map: type 0
        // and 1 give ANONYMOUS and REGISTERED, sex 1 gives MALE, and sex 0 and 9 both give UNKNOW.
        // Type 5 gives no line. The fourth input stops after name because level is not a number,
        // so age is never logged.
        assertEquals(Arrays.asList("account a", "account a type=ANONYMOUS", "account a gender=MALE",
                "account a", "account a type=REGISTERED", "account a gender=UNKNOW",
                "account a", "account a gender=UNKNOW",
                "account a", "account a name=Bo"), talkingData());
    }

    @Test
    public void talkingDataEventsPassTopLevelKeysOn() {
        TalkingDataWrapper.onEvent("win", "{\"gold\":100,\"table\":{\"id\":3}}");
        TalkingDataWrapper.onEvent("lose", "not json");
        // Only the valid JSON event is logged, and its nested object is passed on as JSON text
        // rather than flattened.
        assertEquals(Collections.singletonList("event win {gold=100, table={\"id\":3}}"), talkingData());
        assertEquals(TalkingDataGA.getDeviceId(), TalkingDataWrapper.getDeviceId());
    }
}
