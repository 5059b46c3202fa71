/*
 * Holds the app-wide statics that the screens share. initS must run first, because it sets the
 * Context, the default preferences, the two local table helpers and the Yekan font, and the other
 * helpers read these. The preference setters commit synchronously, so a value can be read as soon
 * as it is set. The formatting helpers always group amounts with a US comma, whatever the device
 * locale, and the network, device and analytics helpers all go through the stored Context.
 */
package ir.fendelin.giftgift.Classes;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import ir.fendelin.giftgift.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * State and helpers shared by every screen: preferences, the two local databases, the font and the
 * store server's address.
 */
public class S {

    /** The store server; the system property "giftgift.url" points it elsewhere, as at the start and in tests. */
    public static String url = System.getProperty("giftgift.url", "http://api.prizeshop.example/");
    public static final String DB_Name = "db_gift";

    /**
     * Preference keys of the login state; clearLogedIn removes all of them except PREF_LOGIN,
     * which it sets to false.
     */
    public static final String PREF_LOGIN = "isLogin";
    public static final String LOGIN_TOKEN = "loginToken";
    public static final String REFPOINT = "refPoint";
    public static final String NAME = "name";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    /** A preference key, and the key of the flag in the CheckVersion reply. */
    public static final String SIGN_UP_IS_REQUIRED = "signUpIsRequired";
    public static final String ISSIGNUP = "isSignUp";
    public static final String ISGAME = "isGame";
    public static final String IS_WALLET = "isWallet";

    public static final String GOOGLE_ID = "Google-Gift-Card";
    public static final String ITUNES_ID = "iTunes-Gift-Card";
    public static final String CLASH_ID = "Gem-Clash-Of-Clans";
    public static final String BOOM_BEACH_ID = "Diamond-Boom-Beach";

    public static int Version_Current = 1;
    public static boolean activeMain = false;
    /**
     * Created elsewhere; DownloadReceiver moves it and dismisses it as download results arrive.
     */
    public static ProgressDialog mProgressDialog;
    public static ClassNotifiication noti;
    public static ClassPurchased purchases;
    public static Typeface yekan;

    /**
     * Set only by initS; every helper below that reaches the system or the preferences needs it.
     */
    static Context context;
    static SharedPreferences pref;

    public static void initS(Context c) {
        context = c;
        pref = PreferenceManager.getDefaultSharedPreferences(c);
        noti = new ClassNotifiication(c);
        purchases = new ClassPurchased(c);
        yekan = Typeface.createFromAsset(c.getAssets(), "fonts/yekan.ttf");
    }

    public static String getPref(String key, String def) {
        return pref.getString(key, def);
    }

    public static boolean getPref(String key, boolean def) {
        return pref.getBoolean(key, def);
    }

    public static int getPref(String key, int def) {
        return pref.getInt(key, def);
    }

    public static void setPref(String key, String value) {
        // commit writes synchronously, so a getPref that follows at once sees the new value.
        pref.edit().putString(key, value).commit();
    }

    public static void setPref(String key, boolean value) {
        pref.edit().putBoolean(key, value).commit();
    }

    public static void setPref(String key, int value) {
        pref.edit().putInt(key, value).commit();
    }

    /** Logs out: the login preferences and the local purchase history go. */
    public static void clearLogedIn() {
        pref.edit().putBoolean(PREF_LOGIN, false).remove(LOGIN_TOKEN).remove(REFPOINT).remove(NAME)
                .remove(USERNAME).remove(PASSWORD).remove("Refer_link").commit();
        // The local purchase rows are wiped as well, so the next account starts with an empty
        // history.
        purchases.deleteAll();
    }

    /** Groups the digits by thousands, e.g. "1234567", or "1,234567" as CurrencyTextWatcher leaves it mid-typing, gives "1,234,567"; other text comes back as it is. */
    public static String getdecformat(String s) {
        try {
            // Commas are removed before parsing; text that BigDecimal cannot parse, such as "" or
            // "abc", lands in the catch and comes back unchanged.
            return getdecformat(new BigDecimal(s.replace(",", "")));
        } catch (Exception e) {
            return s;
        }
    }

    public static String getdecformat(BigDecimal d) {
        // Keeps at most two fraction digits, rounded half-even: 1234.567 gives "1,234.57" and
        // 1234.50 gives "1,234.5". The US symbols make the separator a comma on every device.
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(d);
    }

    public static String setTvRef(String amount) {
        // The grouped amount fills the wallet_amount string's format argument; text that is not a
        // number goes in as it was given.
        return String.format(context.getString(R.string.wallet_amount), getdecformat(amount));
    }

    public static void setTypeFace(View v) {
        // A null view, such as a failed findViewById gives, fails instanceof and is skipped;
        // before initS the font is null and nothing changes.
        if (v instanceof TextView && yekan != null)
            ((TextView) v).setTypeface(yekan);
    }

    public static void SetFontViewGroup(ViewGroup g) {
        // Walks the descendants depth-first; only leaf TextViews, which include buttons and edit
        // fields, get the typeface, and the groups themselves get none.
        for (int i = 0; i < g.getChildCount(); i++) {
            View v = g.getChildAt(i);
            if (v instanceof ViewGroup)
                SetFontViewGroup((ViewGroup) v);
            else
                setTypeFace(v);
        }
    }

    public static void showCustomAlertDialog(Dialog d) {
        // The dialog is shown first, because an AlertDialog builds its message view only when it
        // is shown.
        d.show();
        setTypeFace(d.findViewById(android.R.id.message));
    }

    public static boolean isConnected() {
        return AppStatus.getInstance(context).isOnline();
    }

    public static String getIMEI() {
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    public static boolean isEmailValid(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String convertInputStreamToString(InputStream in) throws IOException {
        // readLine strips the line breaks and the lines are joined without them, so "a\nb" comes
        // back as "ab".
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder result = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
            result.append(line);
        in.close();
        return result.toString();
    }

    public static void sendEvent(String category, String action, String label) {
        // One analytics event with the keys category, action and label, sent through EasyTracker
        // for the stored Context.
        Map<String, String> event = new HashMap<>();
        event.put("category", category);
        event.put("action", action);
        event.put("label", label);
        EasyTracker.getInstance(context).send(event);
    }
}
