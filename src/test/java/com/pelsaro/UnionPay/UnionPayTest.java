/*
 * Robolectric tests that drive the UnionPay pay flow through UnionPayHelper's static entry points.
 * They check the pages stacked in a ViewFlipper inside the activity's frame layout, the scripts
 * recorded by scripts(), the loading dialog and the alert messages. Each test feeds JSON answers
 * the way the game would, then settles the main looper so layouts, slides and posted work finish
 * before the next assertion. Payment icons are real PNG files in a temporary folder whose URI
 * serves as baseUrl, so icons load from disk with no network.
 */
package com.pelsaro.UnionPay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.selnevex.macau.sea.R;

import org.cocos2dx.javascript.AppTestBase;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class UnionPayTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String baseUrl;

    /**
     * Writes two 8x8 green PNGs named after icons the answers refer to; tng.png is never written,
     * so only the card and bca icons exist.
     */
    @Before
    public void writeIcons() throws Exception {
        for (String name : new String[] {"card.png", "bca.png"}) {
            Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
            icon.eraseColor(Color.GREEN);
            try (FileOutputStream out = new FileOutputStream(folder.newFile(name))) {
                icon.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // File.toURI of an existing directory ends in a slash, so baseUrl plus an icon name
        // addresses a written file, as the special-flow test checks with baseUrl + "bca.png".
        baseUrl = folder.getRoot().toURI().toString();
    }

    /**
     * The loading dialog lives in a static field of UnionPayHelper, so one left open by a test
     * would otherwise still be showing in the next.
     */
    @After
    public void endFlow() {
        UnionPayHelper.hideLoading();
    }

    /** Runs the UI thread until layouts and slides are done. */
    private static void settle() {
        // Advances the main looper by one second, running everything posted within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Robolectric's ViewFlipper changes pages without a slide: play it as Android does. */
    private void slide() {
        flipper().getCurrentView().startAnimation(flipper().getInAnimation());
        settle();
    }

    private ViewFlipper flipper() {
        // The flipper is expected as the first child of the frame layout; once the flow quits, the
        // layout is empty and this returns null.
        return (ViewFlipper) activity.getFrameLayout().getChildAt(0);
    }

    private RecyclerView list() {
        // Every page's list uses the id ll_setting_listview, so this reads whichever page is
        // showing.
        return flipper().getCurrentView().findViewById(R.id.ll_setting_listview);
    }

    private String text(int row, int id) {
        // Rows are list children in layout order, e.g. on the method page rows 0 and 1 are the two
        // methods and row 2 is the tips row.
        return ((TextView) list().getChildAt(row).findViewById(id)).getText().toString();
    }

    private String lastScript() {
        List<String> scripts = scripts();
        return scripts.get(scripts.size() - 1);
    }

    /** Clicks the view and reads the arguments of the createPayUrl script it asks for. */
    private JSONObject pay(View clicked) throws Exception {
        clicked.performClick();
        settle();
        // The script is "UnionPay.createPayUrl(" + JSON + ");", so dropping the prefix and the
        // last two characters leaves the JSON argument.
        String script = lastScript();
        assertTrue(script, script.startsWith("UnionPay.createPayUrl("));
        return new JSONObject(script.substring("UnionPay.createPayUrl(".length(), script.length() - 2));
    }

    private String methods() {
        // The card method has more 0.125, shown as "13% More" (12.5 rounded up), and the wallet
        // method has more 0, whose chip is hidden.
        return "{\"currency\":\"MYR\",\"baseUrl\":\"" + baseUrl + "\",\"tips\":\"Pay safely\","
                + "\"regions\":[{\"name\":\"Malaysia\",\"code\":\"MY\"},{\"name\":\"Indonesia\",\"code\":\"ID\"}],\"list\":["
                + "{\"mainChannel\":\"card\",\"name\":\"Bank Card\",\"more\":0.125,\"subChannel\":\"visa\",\"icon\":\"card.png\"},"
                + "{\"mainChannel\":\"wallet\",\"name\":\"E-Wallet\",\"more\":0,\"subChannel\":\"tng\",\"icon\":\"tng.png\"}]}";
    }

    private void chooseCountry(String... expected) {
        // Opens the country list from the right title button, checks its labels in order and picks
        // the first, Malaysia with code MY in these answers.
        flipper().getCurrentView().findViewById(R.id.ll_right_activity_btn).performClick();
        settle();
        ShadowAlertDialog countries = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList(expected), Arrays.asList(countries.getItems()));
        countries.clickOnItem(0);
        settle();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static boolean loading() {
        // The dialog is read straight from UnionPayHelper's static field; null counts as not
        // loading.
        return UnionPayHelper.dialog != null && UnionPayHelper.dialog.isShowing();
    }

    private void awaitIcon(ImageView view) throws InterruptedException {
        // The icon is set from a worker thread's result, so the test polls until a drawable
        // appears instead of settling once.
        await(() -> view.getDrawable() != null);
    }

    @Test
    public void methodItemAndWebPagesLeadToThePayUrl() throws Exception {
        // The nation passed is VN, yet methods are asked for in MY, so an unknown nation is
        // expected to fall back to MY.
        UnionPayHelper.start("VN", "gold");
        settle();
        assertTrue(loading());
        assertEquals(Arrays.asList("UnionPay.queryMethod(\"MY\",\"gold\");"), scripts());

        UnionPayHelper.onMethodDataReceived(methods());
        settle();
        assertFalse(loading());
        assertEquals("Bank Card", text(0, R.id.tv_pay_method_name));
        assertEquals("13% More", text(0, R.id.tv_pay_more_chip));
        // A method with more 0 keeps its chip INVISIBLE.
        assertEquals(View.INVISIBLE, list().getChildAt(1).findViewById(R.id.tv_pay_more_chip).getVisibility());
        assertEquals("Pay safely", text(2, R.id.text_pay_tips));
        awaitIcon((ImageView) list().getChildAt(0).findViewById(R.id.iv_pay_method_icon));

        // Clicking a method slides to page 1, titled with the method name, which asks for items
        // with the currency from the method answer and the method's main and sub channels.
        list().getChildAt(0).performClick();
        slide();
        assertEquals(1, flipper().getDisplayedChild());
        assertEquals("Bank Card", ((TextView) flipper().getCurrentView().findViewById(R.id.tv_center_activity_msg)).getText());
        assertEquals("UnionPay.queryItem(\"MYR\",\"card\", \"visa\");", lastScript());

        // On the item page the chip shows the item's priceTxt and the tips row follows the single
        // item.
        UnionPayHelper.onItemDataReceived("{\"region\":\"MY\",\"tips\":\"Gold arrives at once\",\"list\":["
                + "{\"itemId\":\"g1\",\"price\":\"10\",\"name\":\"1000 Gold\",\"priceTxt\":\"RM 10\"}]}");
        settle();
        assertEquals("1000 Gold", text(0, R.id.tv_pay_type_name));
        assertEquals("RM 10", text(0, R.id.tv_pay_more_chip));
        assertEquals("Gold arrives at once", text(1, R.id.text_pay_tips));

        // Clicking an item asks for a pay URL with the item, the method's channel, the answer's
        // currency and the region.
        JSONObject pay = pay(list().getChildAt(0));
        assertEquals("g1", pay.getString("itemId"));
        assertEquals("card", pay.getString("mainChannel"));
        assertEquals("MYR", pay.getString("currency"));
        assertEquals("MY", pay.getString("region"));

        // The pay address opens page 2 with loading still showing, until the WebView's client
        // reports the page finished.
        UnionPayHelper.onPayUrlReceived("https://pay.example.com/order/1");
        slide();
        assertEquals(2, flipper().getDisplayedChild());
        WebView web = flipper().getCurrentView().findViewById(R.id.wv_pay);
        assertEquals("https://pay.example.com/order/1", shadowOf(web).getLastLoadedUrl());
        assertTrue(loading());
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://pay.example.com/order/1");
        assertFalse(loading());

        // A failure answer's display text is shown in an alert, even while the web page is
        // showing.
        UnionPayHelper.onPayUrlFailed("{\"display\":\"Card declined\"}");
        settle();
        assertEquals("Card declined", message());

        // Each back click pops one page, 2 then 1 then 0; popping the last removes the flipper and
        // asks the game to quit.
        for (int page = 2; page >= 0; page--) {
            assertEquals(page, flipper().getDisplayedChild());
            flipper().getCurrentView().findViewById(R.id.rl_left_activity).performClick();
            settle();
        }
        assertEquals(0, activity.getFrameLayout().getChildCount());
        assertEquals("UnionPay.quit()", lastScript());
    }

    @Test
    public void countryChoiceAndErrorAnswersOnTheMethodPage() {
        // A quote in the goods name is escaped as \" inside the script's string literal.
        UnionPayHelper.start("ID", "VIP \"gold\"");
        settle();
        assertEquals("UnionPay.queryMethod(\"ID\",\"VIP \\\"gold\\\"\");", lastScript());
        UnionPayHelper.onMethodDataReceived(methods());
        settle();

        // Choosing Malaysia asks again with code MY and the same goods name.
        chooseCountry("Malaysia", "Indonesia");
        assertEquals("UnionPay.queryMethod(\"MY\",\"VIP \\\"gold\\\"\");", lastScript());

        // An error answer only raises an alert: the list keeps the three rows from the earlier
        // answer.
        UnionPayHelper.onMethodDataReceived("{\"display\":\"Service busy\"}");
        settle();
        assertEquals("Service busy", message());
        assertEquals(3, list().getChildCount());
    }

    @Test
    public void prepaidCardItemsPayOnlyThroughThePayNowButton() throws Exception {
        UnionPayHelper.start("MY", "gold");
        UnionPayHelper.onMethodDataReceived(methods());
        settle();
        // Row 1 is the wallet method, which opens its item page.
        list().getChildAt(1).performClick();
        slide();
        UnionPayHelper.onItemDataReceived("{\"region\":\"MY\",\"prepaidcard\":true,\"list\":["
                + "{\"itemId\":\"g1\",\"price\":\"10\",\"name\":\"1000 Gold\",\"priceTxt\":\"RM 10\"}]}");
        settle();

        // With prepaidcard set, a row click sends no script: the count of scripts stays the same.
        int asked = scripts().size();
        list().getChildAt(0).performClick();
        settle();
        assertEquals(asked, scripts().size());

        // The pay-now button sits in row 1, after the single item row, and its arguments carry no
        // itemId; the keys are sorted because JSONObject key order is not fixed.
        JSONObject pay = pay(list().getChildAt(1).findViewById(R.id.tv_pay_now));
        assertEquals(Arrays.asList("currency", "mainChannel", "region", "subChannel"), sortedKeys(pay));
        assertEquals("wallet", pay.getString("mainChannel"));

        // Error answers on the item page are shown as alerts too.
        UnionPayHelper.onItemDataReceived("{\"display\":\"Out of stock\"}");
        settle();
        assertEquals("Out of stock", message());
    }

    private static List<String> sortedKeys(JSONObject json) {
        List<String> keys = new java.util.ArrayList<>();
        json.keys().forEachRemaining(keys::add);
        java.util.Collections.sort(keys);
        return keys;
    }

    @Test
    public void specialFlowShowsIconsAndRegions() throws Exception {
        // The special flow asks for items at once, with the nation as given, on a page titled
        // Payment Method.
        UnionPayHelper.startSpecial("ID", "gold");
        settle();
        assertEquals(Arrays.asList("UnionPay.querySpecialItem(\"ID\",\"gold\");"), scripts());
        assertEquals("Payment Method", ((TextView) flipper().getCurrentView().findViewById(R.id.tv_center_activity_msg)).getText());

        String items = "{\"baseUrl\":\"" + baseUrl + "\",\"currency\":\"IDR\","
                + "\"regions\":[{\"name\":\"Malaysia\",\"code\":\"MY\"},{\"name\":\"Indonesia\",\"code\":\"ID\"}],\"list\":["
                + "{\"mainChannel\":\"bank\",\"subChannel\":\"bca\",\"icon\":\"bca.png\",\"itemId\":\"g2\","
                + "\"price\":\"50000\",\"name\":\"500 Gold\",\"priceTxt\":\"Rp 50.000\"}]}";
        // Special items carry their own channels and icons; the right title text stays visible
        // here for the country choice.
        UnionPayHelper.onSpecialItemDataReceived(items);
        settle();
        assertFalse(loading());
        assertEquals("500 Gold", text(0, R.id.tv_pay_type_name));
        assertEquals("Rp 50.000", text(0, R.id.tv_pay_more_chip));
        assertEquals(View.VISIBLE, flipper().getCurrentView().findViewById(R.id.tv_right_activity_msg).getVisibility());
        awaitIcon((ImageView) list().getChildAt(0).findViewById(R.id.iv_pay_type_icon));

        // The pay arguments carry the name passed to startSpecial, the answer's currency, and the
        // icon as baseUrl joined with the icon file name.
        JSONObject pay = pay(list().getChildAt(0));
        assertEquals("ID", pay.getString("region"));
        assertEquals("gold", pay.getString("name"));
        assertEquals("IDR", pay.getString("currency"));
        assertEquals("bca", pay.getString("subChannel"));
        assertEquals(baseUrl + "bca.png", pay.getString("icon"));

        // Regions without the nation's: the first one is paid in.
        UnionPayHelper.onSpecialItemDataReceived(items.replace("ID\"}]", "PH\"}]"));
        settle();
        assertEquals("MY", pay(list().getChildAt(0)).getString("region"));
        // Restoring the answer brings Indonesia back for the country list checked next.
        UnionPayHelper.onSpecialItemDataReceived(items);
        settle();

        // Picking Malaysia asks for special items again with MY and the same name.
        chooseCountry("Malaysia", "Indonesia");
        assertEquals("UnionPay.querySpecialItem(\"MY\",\"gold\");", lastScript());
    }
}
