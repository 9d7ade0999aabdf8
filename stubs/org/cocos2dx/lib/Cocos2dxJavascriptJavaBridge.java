/*
 * Stand-in for the cocos2d-x engine's bridge into its JavaScript engine. There is no script engine
 * here: each script it is given is logged under the tag "Cocos2dxJavascriptJavaBridge".
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
