/*
 * Carries named events from Java to native code: send wraps each name in a Runnable posted to the
 * activity's GL thread, where the native onEvent receives it. When AppActivity.activity is null
 * the event is neither posted nor queued, so it is lost.
 */
package com.pelsaro.game;

import org.cocos2dx.javascript.AppActivity;

public class GameEvent
{
    public static String IMAGE_PICKER_CANCELED = "IMAGE_PICKER_CANCELED";
    public static String IMAGE_PICKER_DONE = "IMAGE_PICKER_DONE";
    public static String SNS_LOGIN_OK = "EVT_SNS_LOGIN_SUCCESS";
    public static String SNS_REQUEST_FAILED = "EVT_SNS_REQUEST_FAILED";
    public static String SNS_SHARE_OK = "EVT_SNS_SHARE_OK";
    public static String SNS_REQUEST_SUCCESS = "EVT_SNS_REQUEST_SUCCESS";
    public static String SNS_LOGIN_CANCEL = "EVT_SNS_LOGIN_CANCEL";
    public static String SNS_LOGIN_FAILED = "EVT_SNS_LOGIN_FAILED";

    public static final String KEYBOARD_FRAME_WILL_CHANGE = "EVT_SYSTEM_KEYBOARD_FRAME_WILL_CHANGE";
	public static final String CONFIRM_BOX_CONFIRM = "EVT_SYS_CONFIRM_BOX_CONFIRM";
	public static final String CONFIRM_BOX_CANCEL = "EVT_SYS_CONFIRM_BOX_CANCEL";

    public static void send(final String event)
    {
        if(AppActivity.activity != null)
        {
            AppActivity.activity.runOnGLThread(new Runnable()
            {
                @Override
                public void run()
                {
                    onEvent(event);
                }
            });
        }
    }

    /**
     * Native entry point, reached only from the GL-thread Runnable that send posts.
     */
    private native static void onEvent(String event);
}
