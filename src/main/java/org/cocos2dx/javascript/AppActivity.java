package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.pelsaro.game.Application;
import com.pelsaro.game.Facebook;
import com.pelsaro.game.GameEvent;
import com.pelsaro.payment.GooglePayment;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity. The static helpers in com.pelsaro.* reach the app through activity and
 * context, which are set as soon as it is created.
 */
public class AppActivity extends Cocos2dxActivity
{
    public static AppActivity activity;
    public static Context context;

    /**
     * Receives the result of an intent started through requestIntent.
     */
    public interface IntentRequestHandler
    {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    private Handler handler;
    private final SparseArray<IntentRequestHandler> requestHandlers = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        activity = this;
        context = this;
        handler = new Handler(getMainLooper());

        // The soft keyboard covers the bottom of the window: its height is the part of the root
        // view below the visible frame.
        final View root = getFrameLayout().getRootView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int height = Math.max(0, root.getHeight() - visible.bottom);

                if(height != Application.mKeyBoardHeight)
                {
                    Application.mKeyBoardHeight = height;
                    GameEvent.send(GameEvent.KEYBOARD_FRAME_WILL_CHANGE);
                }
            }
        });
    }

    public Handler getHandler()
    {
        return handler;
    }

    public FrameLayout getFrameLayout()
    {
        return mFrameLayout;
    }

    /**
     * Starts the intent for a result; the result goes to the handler given for that request code.
     */
    public void requestIntent(Intent intent, int requestCode, IntentRequestHandler requestHandler)
    {
        requestHandlers.put(requestCode, requestHandler);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        IntentRequestHandler requestHandler = requestHandlers.get(requestCode);
        if(requestHandler != null)
        {
            requestHandlers.remove(requestCode);
            requestHandler.onActivityResult(requestCode, resultCode, data);
        }

        Facebook.handleActivityResult(requestCode, resultCode, data);
        GooglePayment.onActivityResult(requestCode, resultCode, data);
    }
}
