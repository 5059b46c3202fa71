/*
 * Drives the comment screen, the FAQ, push intake, the notification list, the in-app web page and
 * the home-screen shortcuts under Robolectric, against the server field that every test shares.
 * Screens start either directly through launch or from MainActivity through open, which clicks a
 * home icon and takes the activity that click started. Results are read back from three places:
 * the toasts and dialogs shown, the requests the server recorded, and the rows in S.noti and
 * S.purchases. Several screens fill themselves after a server reply, so checks on them go through
 * until or untilToast. Posted work is pushed forward by idling the main looper.
 */
package ir.fendelin.giftgift;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import ir.fendelin.giftgift.Classes.JalaliCalendar;
import ir.fendelin.giftgift.Classes.ObjectNotification;
import ir.fendelin.giftgift.Classes.ObjectPurchased;
import ir.fendelin.giftgift.Classes.S;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Comments, FAQ, push, notifications, web pages and the small jobs of the home screen. */
public class MiscTest extends AppTest {

    /**
     * Launches a fresh MainActivity with an empty intent and clicks the given view id. It then
     * returns the next started activity cast to type, so callers pass a home icon id together with
     * the screen class that icon is expected to open.
     */
    private <T extends Activity> T open(int icon, Class<T> type) {
        MainActivity main = launch(MainActivity.class, new Intent());
        click(main, icon);
        return next(main, type);
    }

    @Test
    public void commentsAreListedAndSubmitted() throws Exception {
        // Position 0 of the adapter is not a comment row, because the row named first is read at
        // position 1. The expected count of 3 therefore means two comment rows below it.
        CommentActivity comments = open(R.id.iv_comments, CommentActivity.class);
        ListView lv = (ListView) comments.findViewById(R.id.lv);
        // The list fills only after the reply arrives, so the adapter count is polled rather than
        // read once.
        until(() -> lv.getAdapter().getCount() == 3);
        View first = lv.getAdapter().getView(1, null, lv);
        assertEquals("علی رضایی", ((TextView) first.findViewById(R.id.tv_username)).getText().toString());
        // Reply visibility is checked on the parent container of tv_reply, not on the TextView.
        // The container is visible for a comment that has a reply and gone for one that has none.
        assertEquals(View.VISIBLE, ((View) first.findViewById(R.id.tv_reply).getParent()).getVisibility());
        assertEquals(View.GONE, ((View) lv.getAdapter().getView(2, null, lv).findViewById(R.id.tv_reply).getParent()).getVisibility());

        EditText et = (EditText) comments.header.findViewById(R.id.et_comment);
        // The empty-text check runs before the login check. An empty field gives the fill-in
        // toast, and text without a login gives the log-in toast instead.
        comments.header.findViewById(R.id.btn_ok).performClick();
        assertEquals("لطفا قسمت متن را پر کنید", ShadowToast.getTextOfLatestToast());
        et.setText("عالی");
        comments.header.findViewById(R.id.btn_ok).performClick();
        assertEquals("لطفا از صفحه اصلی وارد حساب کاربری خود شوید", ShadowToast.getTextOfLatestToast());

        // Once logged in, the same click leads on to dialogs instead of a toast. The rating of 2
        // set here must show up both in the second dialog's message and as the "2" rate field of
        // the SubmitComment request.
        logIn();
        ((RatingBar) comments.header.findViewById(R.id.rate)).setRating(2);
        comments.header.findViewById(R.id.btn_ok).performClick();
        // The first positive press accepts the first dialog. The message of the dialog that
        // follows has to name the chosen rating.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(message(dialog()).contains("2 ستاره"));
        press(DialogInterface.BUTTON_POSITIVE);
        untilToast("نظر شما با موفقیت ارسال شد");
        // A successful submit clears the text field, so an empty string is expected.
        assertEquals("", et.getText().toString());
        assertEquals("2", server.lastRequest("SubmitComment").get("rate").getAsString());
        // Asking the server for the user's comments shows that the new text was stored on the
        // server side, not only shown locally.
        assertTrue(post("{action:getUserComments}").contains("\"comment\":\"عالی\""));
    }

    /**
     * On load, group 0 is expanded and group 1 stays collapsed. After server.stop, a fresh
     * FAQActivity shows the error toast and finishes instead of showing an empty list.
     */
    @Test
    public void faqOpensTheFirstAnswerOrClosesOnError() throws Exception {
        FAQActivity faq = open(R.id.iv_FAQ, FAQActivity.class);
        ExpandableListView ex = (ExpandableListView) faq.findViewById(R.id.ex);
        // The expandable list stays hidden until its data arrives, so its visibility marks the end
        // of loading.
        until(() -> ex.getVisibility() == View.VISIBLE);
        assertEquals(2, ex.getExpandableListAdapter().getGroupCount());
        assertTrue(ex.isGroupExpanded(0));
        assertFalse(ex.isGroupExpanded(1));

        server.stop();
        FAQActivity failed = launch(FAQActivity.class, new Intent());
        untilToast("خطا!");
        assertTrue(failed.isFinishing());
    }

    /**
     * Sends the push receive broadcast with the JSON in the data extra. It then idles the main
     * looper so the receiver's posted work has run before the caller asserts.
     */
    private void push(String json) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", json));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushIsStoredAndItsNotificationOpensIt() throws Exception {
        // This push has a type other than message and must not be stored, which is why the table
        // holds exactly one row after both pushes.
        push("{type:'other',message:'x',url:'u',header:'h'}");
        // The image URL points at the test server, so the dialog shown later can really fetch a
        // picture.
        push("{type:message,message:'تخفیف ویژه',url:'http://store.example/off',header:'خبر',image:'" + server.url() + "?m=image&name=banner'}");
        assertEquals(1, S.noti.getAll().size());
        ObjectNotification stored = S.noti.getAll().get(0);
        assertEquals("تخفیف ویژه", stored.noti);
        // The stored date is today's date as JalaliCalendar formats it, not the push's own data.
        assertEquals(new JalaliCalendar().getJalaliDate(new Date()), stored.date);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted at index 0 carries the stored row's id as the "id" extra.
        // Launching NotificationActivity with that saved intent shows the row's text in a
        // MaterialDialog.
        Intent open = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(stored.id, open.getIntExtra("id", -1));
        NotificationActivity activity = launch(NotificationActivity.class, open);
        MaterialDialog shown = (MaterialDialog) dialog();
        assertEquals("تخفیف ویژه", ((TextView) shown.getCustomView().findViewById(R.id.tv)).getText().toString());
        ImageView image = (ImageView) shown.getCustomView().findViewById(R.id.iv);
        // The picture loads after the dialog appears, so its drawable is polled.
        until(() -> image.getDrawable() != null);
    }

    @Test
    public void notificationsListNewestFirstAndOpenTheirLinks() throws Exception {
        // With an empty table the screen shows the empty-list toast and finishes. Idling 500 ms
        // lets that delayed finish run.
        NotificationActivity empty = open(R.id.iv_noti, NotificationActivity.class);
        untilToast("لیست اعلانات خالیست");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(empty.isFinishing());

        // An install at schema version 6 already has the image column.
        S.noti.getWritableDatabase().setVersion(6);
        // Closing the helper drops the open connection, so the next insert reopens the file with
        // the version set just above.
        S.noti.close();
        // Two rows go in, in this order. Each header equals its URL so the rows can be told apart.
        for (String url : new String[]{"http://store.example/a", "market://details?id=app"}) {
            ObjectNotification o = new ObjectNotification();
            o.header = url;
            o.noti = "text";
            o.url = url;
            o.date = "1394/01/01";
            o.image = "";
            S.noti.insert(o);
        }
        NotificationActivity list = open(R.id.iv_noti, NotificationActivity.class);
        ListView lv = (ListView) list.findViewById(R.id.lv);
        // Rows are listed newest first, so the market row inserted last sits at position 0. Each
        // row reads "date - header".
        assertEquals("1394/01/01 - market://details?id=app", ((TextView) lv.getAdapter().getView(0, null, lv)).getText().toString());
        // After confirmation a market: URL is handed off as an ACTION_VIEW intent, while the http
        // URL at position 1 opens WebViewActivity with that page loaded.
        lv.performItemClick(null, 0, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=app", market.getDataString());
        lv.performItemClick(null, 1, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        WebViewActivity web = next(list, WebViewActivity.class);
        assertEquals("http://store.example/a", shadowOf((WebView) web.findViewById(R.id.wv)).getLastLoadedUrl());
    }

    @Test
    public void webPagesLoadAndTheAddressBarLoadsTypedUrls() throws Exception {
        // Each type extra maps to a fixed page, and the page's URL must match exactly, non-ASCII
        // path included.
        String[][] pages = {{"winner", "http://www.prizeshop.example/Winners/برندگان"}, {"enamad", "http://www.prizeshop.example/"},
                {"behpardakht", "http://www.prizeshop.example/how-to-solve-ssl-error/آموزش-رفع-مشکل-خرید-از-درگاه-بانکی"}};
        for (String[] page : pages) {
            WebViewActivity web = launch(WebViewActivity.class, new Intent().putExtra("type", page[0]));
            assertEquals(page[1], shadowOf((WebView) web.findViewById(R.id.wv)).getLastLoadedUrl());
        }
        // Type "noti" takes its page from the "url" extra instead of a fixed address.
        WebViewActivity web = launch(WebViewActivity.class, new Intent().putExtra("type", "noti").putExtra("url", "http://store.example/n"));
        WebView wv = (WebView) web.findViewById(R.id.wv);
        assertEquals("http://store.example/n", shadowOf(wv).getLastLoadedUrl());
        EditText bar = (EditText) web.findViewById(R.id.et);
        bar.setText("http://store.example/typed");
        // A typed address loads both on the IME GO action and on the btn click.
        bar.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("http://store.example/typed", shadowOf(wv).getLastLoadedUrl());
        bar.setText("http://store.example/button");
        click(web, R.id.btn);
        assertEquals("http://store.example/button", shadowOf(wv).getLastLoadedUrl());

        // Back does not leave at once. It opens a dialog, and only its positive press finishes the
        // activity.
        web.onBackPressed();
        assertFalse(web.isFinishing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(web.isFinishing());
    }

    @Test
    public void smallJobsOnTheHomeScreen() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        // The store and social icons start activities whose data URIs are fixed addresses. The
        // wallet icon with no login shows a toast instead of opening anything.
        click(main, R.id.iv_google_play);
        assertEquals("market://details?id=ir.fendelin.giftgift", shadowOf(main).getNextStartedActivity().getDataString());
        click(main, R.id.iv_instagram);
        assertEquals("http://instagram.com/_u/sample_store/", shadowOf(main).getNextStartedActivity().getDataString());
        click(main, R.id.iv_wallet);
        assertEquals(main.getString(R.string.t_err_wallrt_login), ShadowToast.getTextOfLatestToast());

        // The first back press only shows the exit toast. The second, with no other step in
        // between, finishes the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.t_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // One purchase row is stored so that the database file copied by the menu key is not
        // empty.
        ObjectPurchased o = new ObjectPurchased();
        o.purchaseCode = "P1";
        S.purchases.insert(o);
        // A symbolic link is placed at the path under the data directory where the app's databases
        // folder would sit, pointing at the file getDatabasePath reports. That way a copy made
        // from that fixed path reads the real database.
        Path onDevice = Environment.getDataDirectory().toPath().resolve("data/ir.fendelin.giftgift/databases/db_purchased");
        Files.createDirectories(onDevice.getParent());
        Files.deleteIfExists(onDevice);
        Files.createSymbolicLink(onDevice, main.getDatabasePath("db_purchased").toPath());
        // The menu key must write the backup into getFilesDir and not onto external storage. Equal
        // lengths show the whole database file was copied.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "backupname.db").exists());
        File backup = new File(main.getFilesDir(), "backupname.db");
        assertEquals(main.getDatabasePath("db_purchased").length(), backup.length());

        // With no active network, the login click shows the connection error toast and starts no
        // activity.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        click(main, R.id.btn_login);
        assertEquals(main.getString(R.string.t_err_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
