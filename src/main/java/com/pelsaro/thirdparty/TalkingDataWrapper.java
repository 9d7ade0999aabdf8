/*
 * Static bridge methods that take JSON strings from the caller and pass them to TalkingData as
 * account fields or custom events, plus a device id lookup. Malformed input is caught and printed
 * rather than thrown, so callers get no failure signal.
 */
package com.pelsaro.thirdparty;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkingDataWrapper {

    /**
     * The account for checkPoint is created before parsing, so it exists even when sParams is
     * invalid JSON. Each field is applied only if its key is present, in order. A JSONException on
     * one field stops the rest: {"name":"a","level":"x"} sets the name, then fails on level, so
     * age and server are skipped.
     */
    public static void setAccount(String checkPoint, String sParams) {
        TDGAAccount account = TDGAAccount.setAccount(checkPoint);
        try {
            JSONObject jaUserInfo = new JSONObject(sParams);
            if (jaUserInfo.has("name")) {
                account.setAccountName(jaUserInfo.getString("name"));
            }

            if (jaUserInfo.has("type")) {
                int type = jaUserInfo.getInt("type");

                // 0 匿名
                // 1 注册
                // 11 自定义类型 TYPE1
                switch (type) {
                    case 1:
                        account.setAccountType(TDGAAccount.AccountType.REGISTERED);
                        break;
                    case 11:
                        account.setAccountType(TDGAAccount.AccountType.TYPE1);
                        break;
                    case 0:
                        account.setAccountType(TDGAAccount.AccountType.ANONYMOUS);
                        break;
                }
            }

            if (jaUserInfo.has("level")) {
                account.setLevel(jaUserInfo.getInt("level"));
            }

            if (jaUserInfo.has("sex")) {
                int sex = jaUserInfo.getInt("sex");
                // 0 :未知
                // 1 ：男
                // 2 ：女
                switch (sex) {
                    // 1 男性
                    case 1:
                        account.setGender(TDGAAccount.Gender.MALE);
                        break;
                    // 2 女性
                    case 2:
                        account.setGender(TDGAAccount.Gender.FEMALE);
                        break;
                    // 0 未知
                    default:
                        account.setGender(TDGAAccount.Gender.UNKNOW);
                        break;
                }
            }

            if (jaUserInfo.has("age")) {
                account.setAge(jaUserInfo.getInt("age"));
            }

            if (jaUserInfo.has("server")) {
                account.setGameServer(jaUserInfo.getString("server"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Every top-level key of variableData is copied into the map. Nested objects or arrays stay as
     * JSONObject or JSONArray values and are not flattened. If the JSON is invalid, no event is
     * sent.
     */
    public static void onEvent(String eventId, String variableData) {
        try {
            JSONObject jo = new JSONObject(variableData);
            Map<String, Object> data = new HashMap<String, Object>();

            Iterator<String> it = jo.keys();
            // 遍历
            while (it.hasNext()) {
                String key = it.next();
                // 获取value值
                Object value = jo.get(key);
                // put到map 中
                data.put(key, value);
            }

            TalkingDataGA.onEvent(eventId, data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The device id is read directly from TalkingDataGA with no caching here.
     */
    public static String getDeviceId() {
        return TalkingDataGA.getDeviceId();
    }
}
