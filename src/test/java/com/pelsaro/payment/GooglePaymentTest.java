/*
 * Tests GooglePayment's in-app purchase flow: each test makes an RSA key pair, gives init its
 * public half in base64, pays with a JSON order, and answers the store screen that the activity
 * started with purchase data signed by the private half. Outcomes are read from the events
 * AppTestBase collects and from the static getLastError and getLastReceipt. GooglePayment keeps
 * static state, so init clears bIabSetup through reflection and endPayment destroys billing and
 * clears curProductInfo after each test. The last test covers the Payment.selectPay dialog.
 */
package com.pelsaro.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.googleplay.util.IabHelper;

import org.cocos2dx.javascript.AppTestBase;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

public class GooglePaymentTest extends AppTestBase {
    /**
     * Order passed to pay: the store screen must receive its sku and payload.
     */
    private static final String GOLD = "{\"sku\":\"gold_100\",\"payload\":\"order-1\"}";
    /**
     * Purchase data the store sends back, matching GOLD; a receipt needs a signature over exactly
     * this string.
     */
    private static final String PURCHASE = "{\"productId\":\"gold_100\",\"developerPayload\":\"order-1\",\"purchaseToken\":\"t1\"}";

    private KeyPair keys;

    @Before
    public void setUpBilling() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A fresh 1024-bit pair is generated before every test, so signatures from one test mean
        // nothing in another.
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        init();
        // Setup is reported later on the UI thread, so tests pay only after idle() lets it finish.
        idle();
    }

    /** Sets billing up anew; the setup is reported later on the UI thread. */
    private void init() {
        // bIabSetup is static and is cleared before init, so a pay made before idle() finds
        // billing not set up, as the last test checks.
        ReflectionHelpers.setStaticField(GooglePayment.class, "bIabSetup", false);
        GooglePayment.init(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), "gold_100,gold_500");
    }

    @After
    public void endPayment() {
        GooglePayment.destroy();
        // Clearing curProductInfo matters because a purchase left pending would make the next
        // test's pay fail with PAYMENT_ERROR_PROCESSING.
        GooglePayment.getInstance().curProductInfo = null;
    }

    private String sign(String data) throws Exception {
        // Signs the UTF-8 bytes of the exact string with SHA1withRSA and encodes the result as
        // base64 on one line, matching how the public key was passed in.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    private ShadowActivity.IntentForResult storeScreen() {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The store screen must be started with request code 10001; any other start fails here.
        assertEquals(10001, screen.requestCode);
        return screen;
    }

    private void storeAnswers(ShadowActivity.IntentForResult screen, int resultCode, String signature) {
        // Every answer carries PURCHASE; only the result code and the signature vary between
        // tests.
        shadowOf(activity).receiveResult(screen.intent, resultCode, new Intent()
                .putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, PURCHASE)
                .putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, signature));
        idle();
    }

    @Test
    public void signedPurchaseIsConsumedAndItsReceiptKept() throws Exception {
        GooglePayment.pay(GOLD);
        ShadowActivity.IntentForResult screen = storeScreen();
        assertEquals("gold_100", screen.intent.getStringExtra(IabHelper.EXTRA_SKU));
        assertEquals("order-1", screen.intent.getStringExtra(IabHelper.EXTRA_DEVELOPER_PAYLOAD));

        storeAnswers(screen, Activity.RESULT_OK, sign(PURCHASE));

        // The receipt keeps the purchase data and its signature as they came from the store.
        assertEquals(Arrays.asList("EVT_PAYMENT_SUCCESS"), events());
        JSONObject receipt = new JSONObject(GooglePayment.getLastReceipt());
        assertEquals(PURCHASE, receipt.getString("data"));
        assertEquals(sign(PURCHASE), receipt.getString("sign"));
        assertEquals(Payment.PAYMENT_ERROR_NONE, GooglePayment.getLastError());
    }

    @Test
    public void cancelledOrBadlySignedPurchasesAreNotPaid() throws Exception {
        GooglePayment.pay(GOLD);
        // A cancelled store screen sends EVT_PAYMENT_CANCELLED and no failure.
        storeAnswers(storeScreen(), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList("EVT_PAYMENT_CANCELLED"), events());

        GooglePayment.pay(GOLD);
        // The signature covers other data, so it does not verify against PURCHASE: a failure with
        // PAYMENT_ERROR_COMMON and no receipt.
        storeAnswers(storeScreen(), Activity.RESULT_OK, sign("{\"productId\":\"gold_500\"}"));
        assertEquals(Arrays.asList("EVT_PAYMENT_CANCELLED", "EVT_PAYMENT_FAILURE"), events());
        assertEquals(Payment.PAYMENT_ERROR_COMMON, GooglePayment.getLastError());
        assertNull(GooglePayment.getLastReceipt());
    }

    @Test
    public void onePaymentAtATimeWithValidProductInfo() throws Exception {
        GooglePayment.pay(GOLD);
        ShadowActivity.IntentForResult pending = storeScreen();
        // A second pay while one is pending is refused with PAYMENT_ERROR_PROCESSING and a failure
        // event, and opens no second store screen.
        GooglePayment.pay("{\"sku\":\"gold_500\",\"payload\":\"order-2\"}");
        assertEquals(Payment.PAYMENT_ERROR_PROCESSING, GooglePayment.getLastError());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The first purchase still completes after the refused one.
        storeAnswers(pending, Activity.RESULT_OK, sign(PURCHASE));
        assertEquals(Arrays.asList("EVT_PAYMENT_FAILURE", "EVT_PAYMENT_SUCCESS"), events());

        // An empty order is an invalid product; an order without a payload fails with
        // PAYMENT_ERROR_COMMON; neither reaches the store.
        GooglePayment.pay("");
        assertEquals(Payment.PAYMENT_ERROR_INVALID_PRODUCT, GooglePayment.getLastError());
        GooglePayment.pay("{\"sku\":\"gold_100\"}");
        assertEquals(Payment.PAYMENT_ERROR_COMMON, GooglePayment.getLastError());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void billingMustBeSetUpAndIsLetGoOfOnDestroy() {
        init();
        // init ran again and idle() has not run, so billing is not set up yet and pay fails at
        // once.
        GooglePayment.pay(GOLD);
        assertEquals(Arrays.asList("EVT_PAYMENT_FAILURE"), events());
        assertEquals(Payment.PAYMENT_ERROR_COMMON, GooglePayment.getLastError());
        idle();

        GooglePayment.pay(GOLD);
        ShadowActivity.IntentForResult screen = storeScreen();
        GooglePayment.destroy();
        // After destroy, a store result for the pending screen is no longer handled.
        assertFalse(GooglePayment.onActivityResult(screen.requestCode, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void payTypeChoiceIsSent() {
        String types = "[{\"display\":\"Google Play\",\"name\":\"google\"},{\"display\":\"Bank card\",\"name\":\"unionpay\"},{\"display\":\"Later\"}]";
        // selectPay returns 1 when the JSON parses; the dialog is shown later, after idle().
        assertEquals(1, Payment.selectPay(types, "Pay with"));
        idle();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Pay with", dialog.getTitle());
        assertEquals(Arrays.asList("Google Play", "Bank card", "Later"), Arrays.asList(dialog.getItems()));
        dialog.clickOnItem(1);
        // Clicking an item reports its name, not its display text.
        assertEquals("unionpay", Payment.getLastSelectPay());

        Payment.selectPay(types, "Pay with");
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // The third entry has no name, so picking it reports "Cancel"; each pick sends
        // EVT_PAYMENT_SELECTED.
        assertEquals("Cancel", Payment.getLastSelectPay());
        assertEquals(Arrays.asList("EVT_PAYMENT_SELECTED", "EVT_PAYMENT_SELECTED"), events());
        ShadowLog.clear();

        // Text that is not JSON makes selectPay return 0.
        assertEquals(0, Payment.selectPay("not json", "Pay with"));
    }
}
