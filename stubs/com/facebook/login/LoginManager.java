/*
 * Stand-in for the Facebook SDK's LoginManager (the sign-in service is not part of this project).
 * It starts the Facebook login screen (action ACTION_LOGIN) for a result under REQUEST_CODE. The
 * screen answers RESULT_OK with EXTRA_ACCESS_TOKEN, EXTRA_USER_ID and EXTRA_EXPIRES_IN (seconds)
 * for a sign-in, RESULT_OK with EXTRA_ERROR for a failure, anything else for a cancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class LoginManager {
    public static final int REQUEST_CODE = 0xface;
    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_BEHAVIOR = "login_behavior";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EXPIRES_IN = "expires_in";
    public static final String EXTRA_ERROR = "error";

    private static LoginManager instance;

    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private List<String> requestedPermissions = new ArrayList<>();

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requestedPermissions = new ArrayList<>(permissions);
        Intent intent = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions))
                .putExtra(EXTRA_BEHAVIOR, loginBehavior.name());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_ACCESS_TOKEN)) {
                    long expiresIn = data.getLongExtra(EXTRA_EXPIRES_IN, 0);
                    // Every requested permission counts as granted here, whereas the real SDK
                    // takes the granted and declined permissions from the login answer.
                    AccessToken token = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN),
                            data.getStringExtra(EXTRA_USER_ID), requestedPermissions,
                            new Date(System.currentTimeMillis() + expiresIn * 1000));
                    // The token is not made the current AccessToken here, whereas the real
                    // LoginManager sets it before calling onSuccess.
                    callback.onSuccess(new LoginResult(token));
                } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
