/*
 * Wraps the Facebook SDK for login, profile lookup, screenshot sharing and purchase logging,
 * reporting outcomes as GameEvent names rather than return values. Login registers its callback on
 * a lazily created CallbackManager, so activity results must be passed through
 * handleActivityResult for that callback to fire. sendGetUserInfo runs a Graph request for the
 * profile, stores id, name, sex and email in static fields, then starts AvatarUrlGet, whose
 * onPostExecute stores the avatar URL and sends SNS_REQUEST_SUCCESS; the getters read these
 * fields. share posts text to the feed, or text plus image to photos when captureScreenForShare
 * has saved a PNG.
 */
package com.pelsaro.game;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

public class Facebook
{
    // Callback manager for the login request.
    private static CallbackManager callbackManager = null;
    private static final String TAG = "FaceBook";
    private static String uid = "";
    private static String name = "";
    /**
     * 0 for male or missing gender, 1 for female, 2 for any other value.
     */
    private static int sex = 0;
    private static String avatarUrl = "";
    private static String email ="";
    /**
     * Instance field, so share and releaseScreenShot see a capture only when called on the same
     * instance that ran captureScreenForShare.
     */
    private String screenImageFile = null;
    /**
     * Set by the constructor or lazily by logPurchase, whichever runs first.
     */
    private static AppEventsLogger logger;

    /**
     * Looks up the profile picture URL off the main thread; with redirect=false the Graph endpoint
     * answers with JSON, and data.url is read from it instead of the image itself.
     */
    private static class AvatarUrlGet extends AsyncTask<String, Integer, String> {

       @Override
        protected String doInBackground(String... params) {
            String uid = params[0];

            // https://graph.facebook.com/<uid>/picture?type=large&redirect=false
            String url = "https://graph.facebook.com/" + uid + "/picture?type=large&redirect=false";

            HttpGet getRequest = new HttpGet(url);

            DefaultHttpClient client = new DefaultHttpClient();
            try
            {
                HttpResponse r = client.execute(getRequest);
                String res = EntityUtils.toString(r.getEntity());

                Log.i(TAG, "result:" + res);

                JSONObject json = new JSONObject(res);
                JSONObject data = json.getJSONObject("data");

                return data.getString("url");
            }
            catch (Exception e)
            {
                Log.e(TAG, "Get avatar url exception:", e);
                // Any failure yields "", and onPostExecute still stores it and sends the success
                // event, so callers get an empty avatar URL rather than a failure event.
                return "";
            }
            finally
            {
                // Runs on both the success and failure paths, closing the client's connections.
                client.getConnectionManager().shutdown();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Facebook.avatarUrl = result;

            GameEvent.send(GameEvent.SNS_REQUEST_SUCCESS);
        }
    }


    public Facebook()
    {
        logger = AppEventsLogger.newLogger(AppActivity.activity);
    }

    /**
     * Logs in with Facebook, or reports success directly if a valid access token exists.
     */
    public static void login()
    {
        AccessToken a = AccessToken.getCurrentAccessToken();

        // A token that is still valid short-circuits to SNS_LOGIN_OK without showing any login UI.
        if(a != null && !a.isExpired())
        {
            GameEvent.send(GameEvent.SNS_LOGIN_OK);
        }
        else
        {
            // Set the permissions for the request.
            List<String> permissionNeeds = new ArrayList<>();
            permissionNeeds.add("public_profile");
            permissionNeeds.add("email");

            // Send request for permissions
            LoginManager loginManager = LoginManager.getInstance();

            loginManager.logInWithReadPermissions(AppActivity.activity, permissionNeeds);
            loginManager.setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);

            // Created once and reused across logins; handleActivityResult forwards results only
            // after this point.
            if (null == callbackManager)
            {
                callbackManager = CallbackManager.Factory.create();
            }

            // Register a callback to respond to the user
            loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
            {
                @Override
                public void onSuccess(LoginResult loginResult)
                {
                    Log.i(TAG, "Login facebook success with permissions:" + loginResult.getRecentlyGrantedPermissions());

                    AccessToken token = loginResult.getAccessToken();

                    // Storing the token lets later calls find it through getCurrentAccessToken.
                    AccessToken.setCurrentAccessToken(token);

                    GameEvent.send(GameEvent.SNS_LOGIN_OK);
                }

                @Override
                public void onError(FacebookException exception)
                {
                    Log.e(TAG, "Login facebook error:" + exception.getLocalizedMessage());

                    GameEvent.send(GameEvent.SNS_LOGIN_FAILED);
                }

                @Override
                public void onCancel()
                {
                    Log.i(TAG, "Login facebook cancelled.");

                    GameEvent.send(GameEvent.SNS_LOGIN_CANCEL);
                }
            });
        }
    }

    /**
     * This method log out current user.
     */
    public static void logout()
    {
        LoginManager.getInstance().logOut();
        // Clearing the current token makes login, sendGetUserInfo and share all treat the user as
        // logged out.
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * callback for the activity result of the login request.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns false when no login has created the manager yet, meaning the result was not
        // consumed here.
        if(callbackManager != null)
            return callbackManager.onActivityResult(requestCode, resultCode, data);

        return false;
    }

    public static void sendGetUserInfo()
    {
        AppActivity.activity.getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                AccessToken facebookAccessToken = AccessToken.getCurrentAccessToken();

                // An absent or expired token sends SNS_REQUEST_FAILED at once and no request is
                // made.
                if (null == facebookAccessToken || facebookAccessToken.isExpired())
                {
                    // NOTICE: We need to login again because the access token is out of date or null
                    Log.e(TAG, "accesstoken error!");

                    GameEvent.send(GameEvent.SNS_REQUEST_FAILED);
                }
                else
                {
                    // Post a request to get the current user info
                    Bundle params = new Bundle();
                    // Email and gender may be absent, so they are read with has and optString,
                    // while id and name use getString, which throws into the catch below when
                    // missing.
                    params.putString("fields", "id,name,email,gender");
                    GraphRequest request= new GraphRequest(facebookAccessToken, "me", null, HttpMethod.GET, new GraphRequest.Callback()
                    {
                        @Override
                        public void onCompleted(GraphResponse response)
                        {
                            Log.i(TAG, "Get user info success.");

                            try
                            {
                                JSONObject info = response.getJSONObject();

                                uid = info.getString("id");
                                name = info.getString("name");

                                String sex_str = info.optString("gender", null);
                                // Gender matching ignores case: "Female" gives 1, no gender gives
                                // 0, and a value such as "custom" gives 2.
                                if (null == sex_str || sex_str.equalsIgnoreCase("male")) {
                                    sex = 0;
                                } else if (sex_str.equalsIgnoreCase("female")) {
                                    sex = 1;
                                } else {
                                    sex = 2;
                                }

                                if(info.has("email"))
                                {
                                    email = info.getString("email");
                                }
                                else
                                {
                                    email = "";
                                }

                                // Success is not sent here; AvatarUrlGet.onPostExecute sends
                                // SNS_REQUEST_SUCCESS once the avatar lookup finishes.
                                new AvatarUrlGet().execute(uid);
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "Parse user info error, content:" + response.getRawResponse());

                                GameEvent.send(GameEvent.SNS_REQUEST_FAILED);
                            }
                        }
                    });
                    request.setParameters(params);
                    request.executeAsync();
                }
            }
        });
    }

    public void captureScreenForShare()
    {
        View view = AppActivity.activity.getWindow().getDecorView();
        // Draws the window's decor view into a full-size ARGB bitmap; the view must already be
        // laid out, since a zero width or height makes createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));

        // The same cache file is overwritten on each capture; screenImageFile is set only once
        // compression completes without an exception.
        File file = new File(AppActivity.activity.getCacheDir(), "share_screen.png");
        try(FileOutputStream out = new FileOutputStream(file))
        {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            screenImageFile = file.getAbsolutePath();
        }
        catch(Exception e)
        {
            Log.e(TAG, "Capture screen exception:", e);
        }
    }

    public void releaseScreenShot()
    {
        if(null != screenImageFile)
        {
            // Deletes the cached PNG and clears the path, so the next share posts text only.
            new File(screenImageFile).delete();
            screenImageFile = null;
        }
    }

    /**
     * Posts the text to the user's feed, or with the screen shot to the user's photos.
     */
    public void share(String text)
    {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // Without a valid token the share is dropped with no event sent.
        if(null == accessToken || accessToken.isExpired())
        {
            // NOTICE: We might inform user to login fb for sharing or just skip it directly.
            return;
        }

        Bundle params = new Bundle();

        params.putString("message", text);

        if(null != screenImageFile)
        {
            // read the image file into a byte-array
            try
            {
                File f = new File(screenImageFile);
                FileInputStream fs = new FileInputStream(f);
                // The buffer is sized to the whole file so the PNG is sent as one byte array under
                // "picture".
                byte imageData[] = new byte[(int) f.length()];

                fs.read(imageData);
                fs.close();

                params.putByteArray("picture", imageData);
            }
            catch(Exception e)
            {
                Log.e(TAG, "Read screen shot file exception:", e);

                // On read failure the screenshot is deleted and its path cleared, so the check
                // below falls back to a text-only post to me/feed.
                releaseScreenShot();
            }
        }

        String api_id = "me/feed";
        if(null != screenImageFile)
        {
            api_id = "me/photos";
        }

        final GraphRequest request = new GraphRequest(accessToken, api_id, params, HttpMethod.POST, new GraphRequest.Callback()
        {
            @Override
            public void onCompleted(GraphResponse response)
            {
                Log.i(TAG, "Share result:"+ response.getRawResponse());
            }
        });

        // The request is executed from the activity's handler; its callback only logs the raw
        // response and sends no event.
        AppActivity.activity.getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                request.executeAsync();
            }
        });
    }

    public static void logPurchase(String cName, float price)
    {
        // Covers calls made before any Facebook instance was constructed.
        if(logger == null)
        {
            logger = AppEventsLogger.newLogger(AppActivity.activity);
        }

        // cName must be an ISO 4217 code such as "USD", or Currency.getInstance throws. The float's
        // own decimal form is kept, so 0.99f is logged as 0.99.
        logger.logPurchase(new BigDecimal(Float.toString(price)), Currency.getInstance(cName));
    }

    // User info getters
    public static String getUID()
    {
        // E.g. a stored id "123" yields "fb123"; before any profile load the result is just "fb".
        return "fb" + uid;
    }

    public static String getName()
    {
        return name;
    }

    public static int getSex()
    {
        return sex;
    }

    public static String getAvatarURL()
    {
        return avatarUrl;
    }

    public static String getEmail()
    {
        return email;
    }

    public static boolean isInstalled()
    {
        return isAppInstalled("com.facebook.katana");
    }

    private static boolean isAppInstalled(String uri)
    {
        PackageManager pm = AppActivity.activity.getPackageManager();
        boolean installed = false;

        try
        {
            // Only NameNotFoundException counts as not installed; a successful lookup means
            // installed.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            installed = false;
        }

        return installed;
    }

}
