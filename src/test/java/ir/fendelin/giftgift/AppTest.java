/*
 * Test base for the Robolectric tests. Before each test it starts a new StoreServer, points the
 * app at it and resets MainActivity's static flags; after each test it stops the server and resets
 * Parse. The helpers drive the UI as a user would, with each click or press idling the main looper
 * so that posted work runs, and until polls a condition while background requests finish. post and
 * logIn talk to the server directly, without going through the app.
 */
package ir.fendelin.giftgift;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import ir.fendelin.giftgift.Classes.S;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import storeserver.StoreServer;

/** Runs the app under Robolectric against a fresh store server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * A new server for each test, so no account or message carries over from another test.
     */
    protected StoreServer server;

    @Before
    public void startServer() throws Exception {
        server = StoreServer.start();
        S.url = server.url();
        // Static fields outlive a test in the same JVM, so each is set here; version 2 keeps the
        // update offer away unless a test lowers it.
        S.Version_Current = 2;
        MainActivity.isNoti = false;
        MainActivity.doubleBackToExitPressedOnce = false;
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // The application is created again for each test: Parse's own reset lets it initialize again.
        Method destroy = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }

    /** Takes the network away: the app's requests then fail, and S.url = server.url() gives it back. */
    protected static void offline() throws Exception {
        // The stopped server's address refuses connections, which the app sees as no network.
        StoreServer gone = StoreServer.start();
        S.url = gone.url();
        gone.stop();
    }

    /** Lets background tasks finish and the main looper run until the condition holds. */
    protected static void until(Callable<Boolean> condition) throws Exception {
        // Fails the test after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the work posted to the main thread, such as request results, before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // A short pause, so that background threads make progress between checks.
            Thread.sleep(10);
        }
    }

    protected static void untilToast(String text) throws Exception {
        until(() -> ShadowToast.showedToast(text));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, so the activity that comes back is on screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the activity that the given one started last, as Android would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the last started intent targets the given type.
        assertTrue("started " + intent, intent != null && intent.getComponent().getClassName().equals(type.getName()));
        return launch(type, intent);
    }

    /** Types into a field, which takes the focus as it does under a finger. */
    protected static void type(Activity a, int id, String text) {
        a.findViewById(id).requestFocus();
        // The shadow's current focus is set as well, so that code asking the activity for its
        // focused view finds this field.
        shadowOf(a).setCurrentFocus(a.findViewById(id));
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs what the click posted, such as dialogs shown from handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String message(Dialog d) {
        // Works only for a platform AlertDialog; a MaterialDialog fails the cast.
        return shadowOf((AlertDialog) d).getMessage().toString();
    }

    protected static void press(DialogAction which) {
        ((MaterialDialog) dialog()).getActionButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void press(int which) {
        ((AlertDialog) dialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts one request to the store server as the app does, e.g. to log in before a screen opens. */
    protected String post(String json) throws Exception {
        // Always uses the live server's address, not S.url, so it still works after offline().
        HttpURLConnection c = (HttpURLConnection) new URL(server.url()).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes("UTF-8"));
        // Returns the reply as one string, with its line breaks dropped.
        return S.convertInputStreamToString(c.getInputStream());
    }

    /** Logs the seeded user in, as SignupActivity leaves the preferences. */
    protected String logIn() throws Exception {
        String token = new JSONObject(post("{action:RequestToken}")).getString("token");
        JSONObject info = new JSONObject(post("{action:Login,username:demo,password:demo1234,token:'" + token + "'}")).getJSONObject("userinfo");
        S.setPref(S.LOGIN_TOKEN, info.getString("logintoken"));
        S.setPref(S.PREF_LOGIN, true);
        // REFPOINT gets a tenth of the wallet value in the reply.
        S.setPref(S.REFPOINT, info.getInt("wallet") / 10);
        return info.getString("logintoken");
    }

    /** Plays the browser: follows the page the WebView was given to where it ends. */
    protected static String browse(String url) throws Exception {
        // HttpURLConnection follows same-protocol redirects by default, and after getResponseCode,
        // getURL gives the address where it ended.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.getResponseCode();
        String end = c.getURL().toString();
        c.disconnect();
        return end;
    }
}
