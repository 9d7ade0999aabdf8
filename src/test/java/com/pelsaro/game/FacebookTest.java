package com.pelsaro.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.javascript.AppTestBase;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric tests for the static Facebook helpers, run against a local HTTP server that Graph
 * requests are pointed at through the GraphRequest.GRAPH_URL_SETTING system property. Each test
 * sets or clears the current AccessToken, triggers login, user info, sharing or purchase logging,
 * and checks the game events sent, the token left behind and the raw requests the server recorded.
 * The server answers every request with the JSON in answer, which a test sets before the call that
 * reads it.
 */
public class FacebookTest extends AppTestBase {
    /** A local Graph service: answers every request with {@link #answer} and records it. */
    private HttpServer graph;
    /**
     * volatile because the server thread reads what the test thread wrote.
     */
    private volatile String answer = "{}";
    /**
     * Filled on the server thread and drained by the test thread with poll timeouts.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();

    @Before
    public void startGraph() throws Exception {
        // Port 0 takes any free port, read back from getAddress when building the Graph URL.
        graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        graph.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            // Each entry is method, URI, a newline, then the body decoded as ISO-8859-1, one char
            // per byte, so binary uploads can be searched as text.
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                    + body.toString(StandardCharsets.ISO_8859_1));
            byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
            // The length header is the byte count of the UTF-8 reply, not its char count.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        graph.start();
        System.setProperty(GraphRequest.GRAPH_URL_SETTING, "http://127.0.0.1:" + graph.getAddress().getPort());
        // The current token is global to the SDK, so every test starts logged out.
        AccessToken.setCurrentAccessToken(null);
    }

    @After
    public void stopGraph() {
        graph.stop(0);
        // Clearing the property stops later tests from reaching the stopped server.
        System.clearProperty(GraphRequest.GRAPH_URL_SETTING);
    }

    /**
     * A negative lifetime gives an already expired token, as the failure test uses.
     */
    private static AccessToken token(long lifetimeMillis) {
        return new AccessToken("EAAB-token", "1001", Arrays.asList("public_profile", "email"),
                new Date(System.currentTimeMillis() + lifetimeMillis));
    }

    /** Answers the Facebook login screen that login() started. */
    private void answerLogin(int resultCode, Intent data) {
        // Checks that login opened the login screen with the public_profile and email permissions,
        // then feeds the result back through the activity's result path.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginManager.ACTION_LOGIN, screen.intent.getAction());
        assertEquals(Arrays.asList("public_profile", "email"), screen.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        idle();
    }

    @Test
    public void loginUsesTheCachedTokenOrTheLoginScreen() {
        // A valid cached token logs in without starting any screen.
        AccessToken.setCurrentAccessToken(token(60_000));
        Facebook.login();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList(GameEvent.SNS_LOGIN_OK), events());

        Facebook.logout();
        assertNull(AccessToken.getCurrentAccessToken());
        // After logout the login screen is used, and the token it returns becomes current.
        Facebook.login();
        answerLogin(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "EAAB-new")
                .putExtra(LoginManager.EXTRA_USER_ID, "1001").putExtra(LoginManager.EXTRA_EXPIRES_IN, 3600L));
        assertEquals(Arrays.asList(GameEvent.SNS_LOGIN_OK, GameEvent.SNS_LOGIN_OK), events());
        assertEquals("EAAB-new", AccessToken.getCurrentAccessToken().getToken());
    }

    @Test
    public void loginScreenCancelAndErrorAreSent() {
        // Cancel maps to SNS_LOGIN_CANCEL and an OK result with an error extra to
        // SNS_LOGIN_FAILED; neither sets a token.
        Facebook.login();
        answerLogin(Activity.RESULT_CANCELED, null);
        Facebook.login();
        answerLogin(Activity.RESULT_OK, new Intent().putExtra(LoginManager.EXTRA_ERROR, "network"));
        assertEquals(Arrays.asList(GameEvent.SNS_LOGIN_CANCEL, GameEvent.SNS_LOGIN_FAILED), events());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    private List<String> getUserInfo(String reply) throws Exception {
        answer = reply;
        Facebook.sendGetUserInfo();
        // The request finishes off the test thread, so the test waits for either outcome event.
        await(() -> events().contains(GameEvent.SNS_REQUEST_SUCCESS) || events().contains(GameEvent.SNS_REQUEST_FAILED));
        return events();
    }

    @Test
    public void userInfoComesFromTheGraphService() throws Exception {
        AccessToken.setCurrentAccessToken(token(60_000));

        assertEquals(Arrays.asList(GameEvent.SNS_REQUEST_SUCCESS),
                getUserInfo("{\"id\":\"1001\",\"name\":\"Ana Lim\",\"gender\":\"female\",\"email\":\"ana@example.com\"}"));

        // Expects a GET of /me with the token and the field list id,name,email,gender,
        // URL-encoded.
        String request = requests.poll(5, TimeUnit.SECONDS);
        assertTrue(request, request.startsWith("GET /me?"));
        assertTrue(request, request.contains("access_token=EAAB-token"));
        assertTrue(request, request.contains("fields=id%2Cname%2Cemail%2Cgender"));
        // The uid is the id prefixed with fb, female maps to sex 1, and without a picture the
        // avatar URL is empty.
        assertEquals("fb1001", Facebook.getUID());
        assertEquals("Ana Lim", Facebook.getName());
        assertEquals(1, Facebook.getSex());
        assertEquals("ana@example.com", Facebook.getEmail());
        assertEquals("", Facebook.getAvatarURL());

        // A user who grants no email gets none, not the last user's.
        ShadowLog.clear();
        getUserInfo("{\"id\":\"1002\",\"name\":\"Bo\"}");
        assertEquals("", Facebook.getEmail());
    }

    @Test
    public void genderMapsToSex() throws Exception {
        AccessToken.setCurrentAccessToken(token(60_000));
        // male and a missing gender both give 0, any other value 2.
        String[] genders = {",\"gender\":\"male\"", "", ",\"gender\":\"custom\""};
        int[] sexes = {0, 0, 2};
        for (int i = 0; i < genders.length; i++) {
            getUserInfo("{\"id\":\"7\",\"name\":\"Bo\"" + genders[i] + "}");
            assertEquals(genders[i], sexes[i], Facebook.getSex());
            ShadowLog.clear();
        }
    }

    @Test
    public void userInfoFailsWithoutAValidTokenOrAnIdAndName() throws Exception {
        // With no token at all the request fails.
        assertEquals(Arrays.asList(GameEvent.SNS_REQUEST_FAILED), getUserInfo("{\"id\":\"1\",\"name\":\"A\"}"));
        ShadowLog.clear();

        AccessToken.setCurrentAccessToken(token(-1_000));
        assertEquals(Arrays.asList(GameEvent.SNS_REQUEST_FAILED), getUserInfo("{\"id\":\"1\",\"name\":\"A\"}"));
        // Neither the missing nor the expired token reaches the server.
        assertTrue(requests.isEmpty());
        ShadowLog.clear();

        AccessToken.setCurrentAccessToken(token(60_000));
        // A reply with an id but no name fails too.
        assertEquals(Arrays.asList(GameEvent.SNS_REQUEST_FAILED), getUserInfo("{\"id\":\"1\"}"));
    }

    @Test
    public void shareSendsTheTextWithOrWithoutTheScreen() throws Exception {
        Facebook facebook = new Facebook();
        // Without a token nothing is sent, as the empty queue at the end confirms.
        facebook.share("no token");
        idle();

        AccessToken.setCurrentAccessToken(token(60_000));
        // While share_screen.png exists in the cache folder, share posts a multipart upload to
        // /me/photos with the text as message and the PNG as picture.
        facebook.captureScreenForShare();
        File shot = new File(activity.getCacheDir(), "share_screen.png");
        assertTrue(shot.length() > 0);
        facebook.share("Big win!");
        idle();
        String photo = requests.poll(5, TimeUnit.SECONDS);
        assertTrue(photo, photo.startsWith("POST /me/photos\n"));
        assertTrue(photo, photo.contains("name=\"message\"\r\n\r\nBig win!\r\n"));
        assertTrue(photo, photo.contains("filename=\"picture\"\r\nContent-Type: application/octet-stream\r\n\r\n\u0089PNG"));

        // Releasing deletes the file, so share then posts plain text to /me/feed.
        facebook.releaseScreenShot();
        assertFalse(shot.exists());
        facebook.share("Again");
        idle();
        String feed = requests.poll(5, TimeUnit.SECONDS);
        assertTrue(feed, feed.startsWith("POST /me/feed\n"));
        assertFalse(feed, feed.contains("picture"));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void purchasesAreLoggedAndTheAppIsLookedUp() {
        // The purchase is expected to be logged as package, purchase, amount and currency under
        // AppEventsLogger.
        Facebook.logPurchase("USD", 0.99f);
        assertEquals(Collections.singletonList("com.selnevex.macau.sea purchase 0.99 USD"), logs("AppEventsLogger"));

        // isInstalled follows whether the Facebook app package is installed.
        assertFalse(Facebook.isInstalled());
        PackageInfo katana = new PackageInfo();
        katana.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(katana);
        assertTrue(Facebook.isInstalled());
    }
}
