/*
 * Stand-in for TalkingData's game analytics (an analytics service, not part of this project):
 * events are logged under the tag "TalkingData"; the device id is made once per process.
 */
package com.tendcloud.tenddata;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class TalkingDataGA {
    public static final String TAG = "TalkingData";

    private static final String deviceId = UUID.randomUUID().toString();

    public static void onEvent(String eventId, Map<String, Object> eventData) {
        Log.i(TAG, "event " + eventId + " " + new TreeMap<>(eventData));
    }

    public static String getDeviceId() {
        return deviceId;
    }
}
