package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Launches AppActivity as Android does, and reads what reaches the engine's stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AppActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        idle();
        ShadowLog.clear();
    }

    /** Runs the UI thread's queue, which also stands in for the GL thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static List<String> logs(String tag) {
        idle();
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** The events GameEvent handed to the native side so far. */
    protected static List<String> events() {
        return logs("GameEvent");
    }

    /** The scripts handed to the script engine so far. */
    protected static List<String> scripts() {
        return logs(Cocos2dxJavascriptJavaBridge.TAG);
    }

    /** Waits for work on other threads until the event reaches the native side. */
    protected static List<String> awaitEvent(String event) throws InterruptedException {
        for (int i = 0; i < 500 && !events().contains(event); i++) {
            Thread.sleep(20);
        }
        return events();
    }
}
