/*
 * Runs full purchase flows from a home icon to the stored history row. The helpers compose in a
 * fixed order. shop opens a PurchaseActivity and waits until its product spinner is filled. fill
 * and select set fields and spinners. order confirms the purchase dialog and takes the
 * WebViewActivity holding the payment page. pay replays that page through browse and hands the
 * final URL back to the WebView, where the app reads the result. The tests check the JSON the app
 * sent through server.lastRequest for each action, and setBankPaid(true) makes the payment
 * succeed. After payment they check S.purchases rows and the REFPOINT preference.
 */
package ir.fendelin.giftgift;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import ir.fendelin.giftgift.Classes.ObjectPurchased;
import ir.fendelin.giftgift.Classes.S;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Shopping and payment: products, game currency, messenger services, the wallet, ordered apps and
 * the purchase history.
 */
public class ShopTest extends AppTest {

    /**
     * The spinner adapter is set only once the product list has arrived, so returning earlier
     * would let callers read an empty spinner.
     */
    private PurchaseActivity shop(int icon) throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        click(main, icon);
        PurchaseActivity shop = next(main, PurchaseActivity.class);
        Spinner products = (Spinner) shop.findViewById(R.id.sp_product);
        until(() -> products.getAdapter() != null);
        return shop;
    }

    /**
     * Arguments come in pairs of a view-id name and its text. Each name is resolved through
     * getIdentifier in the activity's own package, and an odd count fails on the last name.
     */
    private static void fill(Activity a, String... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2)
            type(a, a.getResources().getIdentifier(idsAndTexts[i], "id", a.getPackageName()), idsAndTexts[i + 1]);
    }

    /**
     * The selection listener runs from the looper, so idling makes price totals and field
     * visibility current before the next check.
     */
    private static void select(Activity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Confirms the age dialog and waits until the order opens the payment page. */
    private static WebViewActivity order(PurchaseActivity shop) throws Exception {
        // The order is sent only after the age dialog's positive press. The shop then finishes as
        // it opens the payment page, so waiting on isFinishing makes sure next finds that start.
        click(shop, R.id.btm_pur);
        press(DialogInterface.BUTTON_POSITIVE);
        until(shop::isFinishing);
        return next(shop, WebViewActivity.class);
    }

    /** Plays the browser on the payment page, then lets the app read where it ended. */
    private static ResultActivity pay(WebViewActivity web) throws Exception {
        WebView wv = (WebView) web.findViewById(R.id.wv);
        // browse follows the payment URL to its end, and a successful flow ends on a URL holding
        // the "GiftGift-Result," marker.
        String end = browse(shadowOf(wv).getLastLoadedUrl());
        assertTrue(end.contains("GiftGift-Result,"));
        // Loading the end URL lets the activity's own URL handling see it. One second of idling
        // runs what it posts.
        wv.loadUrl(end);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(web.isFinishing());
        // Besides finishing, the page must leave no pending run of its runnable on its handler.
        assertFalse(web.handler.hasCallbacks(web.runnable));
        return next(web, ResultActivity.class);
    }

    @Test
    public void itunesCardIsBoughtAndItsCodesShownAndStored() throws Exception {
        // Count position 1 means a quantity of 2, which is sent as "q":2 in the cart. 2 × 470,000
        // gives the total of 940,000.
        PurchaseActivity shop = shop(R.id.iv_itunes);
        Spinner products = (Spinner) shop.findViewById(R.id.sp_product);
        assertEquals(2, products.getAdapter().getCount());
        TextView row = (TextView) products.getAdapter().getView(0, null, products).findViewById(R.id.tv);
        assertEquals("iTunes $10 470,000 تومان", row.getText().toString());
        select(shop, R.id.sp_count, 1);
        assertEquals("940,000", ((TextView) shop.findViewById(R.id.total_price)).getText().toString());
        assertEquals("گیفت کارت ۱۰ دلاری آیتیونز آمریکا", ((TextView) shop.findViewById(R.id.tv_desc_)).getText().toString());
        // The description button opens a page of type "noti" with the product's URL in the "url"
        // extra.
        click(shop, R.id.btn_sharh_mahsul);
        Intent page = shadowOf(shop).getNextStartedActivity();
        assertEquals("http://www.prizeshop.example/itunes-gift-card", page.getStringExtra("url"));
        assertEquals("noti", page.getStringExtra("type"));

        click(shop, R.id.btm_pur);
        assertEquals("لطفا نام را وارد کنید", ShadowToast.getTextOfLatestToast());
        fill(shop, "et_first_name", "رضا", "et_last_name", "احمدی", "et_mobile", "09123334444", "et_email", "reza@mail");
        click(shop, R.id.btm_pur);
        assertEquals("لطفا ایمیل خود را به درستی وارد کنید", ShadowToast.getTextOfLatestToast());
        fill(shop, "et_email", "reza@mail.example");
        WebViewActivity web = order(shop);
        // An order not paid from the wallet sends an empty paymentgateway.
        assertEquals("", server.lastRequest("CompleteOrder").get("paymentgateway").getAsString());
        assertEquals("{\"id\":101,\"q\":2}", server.lastRequest("CompleteOrder").getAsJsonArray("cart").get(0).toString());

        server.setBankPaid(true);
        // Both codes are stored one per line with a trailing newline, the price is stored without
        // grouping, and the result dialog repeats the codes.
        ResultActivity result = pay(web);
        ObjectPurchased bought = S.purchases.getAll().get(0);
        assertEquals("iTunes $10", bought.item);
        assertEquals("ITN10-7QK2-MV4X\nITN10-3HZP-WB8D\n", bought.redeem);
        assertEquals("940000", bought.price);
        assertTrue(message(dialog()).contains("ITN10-3HZP-WB8D"));
        assertEquals(1, ((ListView) result.findViewById(R.id.lv)).getAdapter().getCount());
    }

    @Test
    public void failedOrdersAndPaymentsShowTheirMessage() throws Exception {
        PurchaseActivity shop = shop(R.id.iv_itunes);
        // The second product at a quantity of 2 exceeds the stock, so the order answers with a
        // dialog and the shop stays open.
        select(shop, R.id.sp_product, 1);
        select(shop, R.id.sp_count, 1);
        fill(shop, "et_first_name", "a", "et_last_name", "b", "et_mobile", "1", "et_email", "a@b.example");
        click(shop, R.id.btm_pur);
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && message(dialog()).equals("موجودی این محصول کافی نیست"));
        assertFalse(shop.isFinishing());
        // The buy button is disabled after that reply and enabled again about 2.6 seconds later.
        assertFalse(shop.findViewById(R.id.btm_pur).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600));
        assertTrue(shop.findViewById(R.id.btm_pur).isEnabled());

        // At a quantity of 1 the order goes through. setBankPaid is never called, so the payment
        // page ends unpaid, the failure toast appears and no row is stored.
        select(shop, R.id.sp_count, 0);
        WebView wv = (WebView) order(shop).findViewById(R.id.wv);
        wv.loadUrl(browse(shadowOf(wv).getLastLoadedUrl()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("پرداخت انجام نشد", ShadowToast.getTextOfLatestToast());
        assertTrue(S.purchases.isFirst());

        // An unknown category id gives the no-products toast and closes the screen.
        PurchaseActivity empty = launch(PurchaseActivity.class, new Intent().putExtra("id", "No-Such-Category"));
        untilToast("در حال حاضر این قسمت فاقد محصول است");
        assertTrue(empty.isFinishing());
    }

    @Test
    public void clashGemsSendTheVillageFields() throws Exception {
        PurchaseActivity shop = shop(R.id.iv_clash);
        fill(shop, "et_first_name", "a", "et_last_name", "b", "et_mobile", "1", "et_email", "a@b.example");
        click(shop, R.id.btm_pur);
        // This category also needs the village email before ordering.
        assertEquals("لطفا ایمیل متصل به دهکده را وارد کنید", ShadowToast.getTextOfLatestToast());
        fill(shop, "et_vil_email", "clan@b.example", "et_vil_name", "Qom Clan");
        // sp_os position 1 is sent as device_os "iOS", and the two village fields go under
        // usercustomfields with their own keys.
        select(shop, R.id.sp_os, 1);
        order(shop);
        JsonObject fields = server.lastRequest("CompleteOrder").getAsJsonObject("usercustomfields");
        assertEquals("{\"yourclantitle\":\"Qom Clan\",\"connected_email\":\"clan@b.example\",\"device_os\":\"iOS\"}", fields.toString());
    }

    @Test
    public void lineStickerSwitchesToTheLineFields() throws Exception {
        PurchaseActivity shop = shop(R.id.iv_messenger);
        // The line fields stay hidden for the first product and appear when product 1 is selected.
        // In this flow, mobile and email are filled without a first or last name.
        assertEquals(View.GONE, shop.findViewById(R.id.ll_line).getVisibility());
        select(shop, R.id.sp_product, 1);
        assertEquals(View.VISIBLE, shop.findViewById(R.id.ll_line).getVisibility());
        fill(shop, "et_mobile", "0912", "et_email", "a@b.example", "et_line_number", "0935", "et_line_id", "mina_l");
        // The sticker name is required. The gift message, sticker, line id and number are then
        // sent as usercustomfields in that key order.
        click(shop, R.id.btm_pur);
        assertEquals("لطفا نام استیکر مورد نظر را وارد کنید", ShadowToast.getTextOfLatestToast());
        fill(shop, "et_sticker", "Brown", "et_desc", "تولدت مبارک");
        order(shop);
        JsonObject fields = server.lastRequest("CompleteOrder").getAsJsonObject("usercustomfields");
        assertEquals("{\"giftmessage\":\"تولدت مبارک\",\"stickername\":\"Brown\",\"lineid\":\"mina_l\",\"number\":\"0935\"}", fields.toString());
    }

    @Test
    public void walletOrderIsPaidFromTheBalance() throws Exception {
        logIn();
        PurchaseActivity shop = shop(R.id.iv_google);
        CheckBox pay = (CheckBox) shop.findViewById(R.id.cb_payment);
        // At a quantity of 2 the wallet box cannot be ticked. A low-balance dialog appears and the
        // box stays unticked after confirming.
        select(shop, R.id.sp_count, 1);
        pay.performClick();
        assertEquals("موجودی شما کافی نیست", message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(pay.isChecked());

        select(shop, R.id.sp_count, 0);
        pay.performClick();
        assertTrue(pay.isChecked());
        fill(shop, "et_first_name", "a", "et_last_name", "b", "et_mobile", "1", "et_email", "demo@store.example");
        // At a quantity of 1 the wallet pays. The order sends paymentgateway "wallet", and the
        // balance preference afterwards reads 20000.
        ResultActivity result = pay(order(shop));
        assertEquals("wallet", server.lastRequest("CompleteOrder").get("paymentgateway").getAsString());
        assertEquals(20000, S.getPref(S.REFPOINT, 0));
        assertEquals("GPL10-8KJW-QE3R\n", S.purchases.getAll().get(0).redeem);
    }

    @Test
    public void orderedAppIsPricedThenSubmitted() throws Exception {
        // Without a login the screen opens a dialog whose positive action closes it. The 100 ms
        // idle lets the close run.
        OrderedAppActivity closed = launch(OrderedAppActivity.class, new Intent().putExtra("title", "برنامه"));
        press(DialogAction.POSITIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(closed.isFinishing());

        logIn();
        S.setPref(S.REFPOINT, 0);
        OrderedAppActivity app = launch(OrderedAppActivity.class, new Intent().putExtra("title", "برنامه"));
        // The balance is reset to 0 first, so reaching 500000 shows the screen refreshed it from
        // the server.
        until(() -> S.getPref(S.REFPOINT, 0) == 500000);
        // "." is not accepted as a dollar price. 10 dollars is priced at 452,000 tomans.
        fill(app, "et_price", ".");
        click(app, R.id.btn_price);
        assertEquals("لطفا مبلغ آیتم مورد نظر را به دلار وارد کنید", ShadowToast.getTextOfLatestToast());
        fill(app, "et_price", "10");
        click(app, R.id.btn_price);
        TextView total = (TextView) app.findViewById(R.id.tv_calculated_price);
        until(() -> total.getText().toString().equals("452,000 تومان"));
        CheckBox wallet = (CheckBox) app.findViewById(R.id.cb_payment);
        // Raising the count to 2 doubles the total to 904,000 and unticks the wallet, with
        // isUsingWallet false, because the total now exceeds the 500,000 balance.
        wallet.performClick();
        select(app, R.id.sp_count, 1);
        assertEquals("904,000 تومان", total.getText().toString());
        assertFalse(wallet.isChecked());
        assertFalse(app.isUsingWallet);
        wallet.performClick();
        assertEquals("موجودی شما کافی نیست!", message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(wallet.isChecked());

        // Back at a quantity of 1 the wallet box can be ticked. Re-pricing at 12 dollars gives
        // 542,000, which is over the balance, so the box is cleared again.
        select(app, R.id.sp_count, 0);
        wallet.performClick();
        fill(app, "et_price", "12");
        click(app, R.id.btn_price);
        until(() -> total.getText().toString().equals("542,000 تومان"));
        assertFalse(wallet.isChecked());
        select(app, R.id.sp_count, 1);

        // Submitting with no description gives a toast. Changing the price to 11 without pressing
        // btn_price is then refused, so the submitted price must be the one last estimated.
        click(app, R.id.btn_pur);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("برای اطلاع رسانی"));
        fill(app, "et_desc", "Some app, paid version", "et_price", ".", "et_price", "11");
        click(app, R.id.btn_pur);
        assertEquals("لطفا مبلغ درخواستی را با لمس دکمه برآورد هزینه بروز کنید", ShadowToast.getTextOfLatestToast());
        fill(app, "et_price", "12");
        // With the app made unreachable by offline, the submit ends in the error toast.
        offline();
        click(app, R.id.btn_pur);
        untilToast("خطا!");

        // The order is sent, and the user prices again before its reply is read.
        S.url = server.url();
        // S.url is pointed back at the server, and the submit uses performClick directly rather
        // than the click helper. The wait loop allows up to 500 × 10 ms for the request to reach
        // the server before btn_price is pressed.
        app.findViewById(R.id.btn_pur).performClick();
        until(() -> app.token.contains("token"));
        for (int i = 0; i < 500 && server.lastRequest("SubmitCustomizedCart") == null; i++)
            Thread.sleep(10);
        click(app, R.id.btn_price);
        until(app::isFinishing);
        assertNotNull(next(app, WebViewActivity.class));
        // Even with the re-pricing in between, the sent cart keeps a quantity of 2, the
        // description, and an empty gateway.
        JsonObject sent = server.lastRequest("SubmitCustomizedCart");
        assertEquals(2, sent.get("quantity").getAsInt());
        assertEquals("Some app, paid version", sent.get("comment").getAsString());
        assertEquals("", sent.get("paymentgateway").getAsString());
    }

    @Test
    public void walletIsChargedThroughThePaymentPage() throws Exception {
        logIn();
        MainActivity main = launch(MainActivity.class, new Intent());
        click(main, R.id.iv_wallet);
        WalletActivity wallet = next(main, WalletActivity.class);
        until(() -> ((TextView) wallet.findViewById(R.id.tv_mojudi)).getText().toString().contains("500,000"));
        click(wallet, R.id.btn_ok);
        assertEquals("لطفا مبلغ مورد نظر را به تومان وارد کنید", ShadowToast.getTextOfLatestToast());
        // The watcher groups the typed amount to "50,000". An empty field gives the amount toast.
        fill(wallet, "et", "50000");
        assertEquals("50,000", ((TextView) wallet.findViewById(R.id.et)).getText().toString());
        click(wallet, R.id.btn_ok);
        press(DialogAction.POSITIVE);
        until(wallet::isFinishing);
        WebViewActivity web = next(wallet, WebViewActivity.class);
        server.setBankPaid(true);
        pay(web);
        // Starting from the 500,000 balance, the 50,000 charge brings it to 550,000. The stored
        // row is flagged isWallet with the ungrouped price.
        assertEquals(550000, S.getPref(S.REFPOINT, 0));
        ObjectPurchased charge = S.purchases.getAll().get(0);
        assertEquals("50000", charge.price);
        assertTrue(charge.isWallet);
        assertTrue(message(dialog()).contains("افزایش موجودی"));
    }

    @Test
    public void historyListsPurchasesAndShowsDetails() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        // With no rows, history shows its empty toast and finishes after the 500 ms idle.
        click(main, R.id.iv_purchased);
        ResultActivity empty = next(main, ResultActivity.class);
        untilToast("لیست خریدهای اخیر خالیست");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(empty.isFinishing());

        // This row has no date, so its list text reads "500 Gems - null - 250,000", with the price
        // grouped.
        ObjectPurchased o = new ObjectPurchased();
        o.item = "500 Gems";
        o.price = "250000";
        o.purchaseCode = "P5";
        o.text = "sent to Qom Clan";
        S.purchases.insert(o);
        click(main, R.id.iv_purchased);
        ResultActivity history = next(main, ResultActivity.class);
        ListView lv = (ListView) history.findViewById(R.id.lv);
        assertTrue(((TextView) lv.getAdapter().getView(0, null, lv)).getText().toString().startsWith("500 Gems - null - 250,000"));
        // The row's dialog shows its text, and the positive press opens ContactUs.
        lv.performItemClick(null, 0, 0);
        assertTrue(message(dialog()).contains("sent to Qom Clan"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(next(history, ContactUs.class));
    }
}
