/*
 * Stand-in for the engine's native side of com.pelsaro.game.GameEvent.onEvent: a Robolectric
 * shadow, named in src/test/resources/robolectric.properties, that logs each event under the tag
 * "GameEvent" instead of handing it to the script engine.
 */
package org.cocos2dx.lib;

import android.util.Log;

import com.pelsaro.game.GameEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameEvent.class)
public class ShadowGameEvent {
    @Implementation
    protected static void onEvent(String event) {
        Log.i("GameEvent", event);
    }
}
