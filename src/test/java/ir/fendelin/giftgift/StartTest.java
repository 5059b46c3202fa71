/*
 * Starts MainActivity three ways: from the resolved launcher intent, as a logged-in user, and with
 * an expired token. Each test checks the preferences the start writes and the views it shows or
 * hides.
 */
package ir.fendelin.giftgift;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import ir.fendelin.giftgift.Classes.S;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start, through the manifest's application and launcher activity. */
public class StartTest extends AppTest {

    @Test
    public void launcherShowsHomeWithContactsAndOffersNewVersion() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // Version_Current at 1 makes the start offer a newer version. The dialog's message must be
        // msg_new_app, and SIGN_UP_IS_REQUIRED ends up false.
        S.Version_Current = 1;
        MainActivity main = launch(MainActivity.class, launch);

        TextView phone = (TextView) main.findViewById(R.id.tv_phone);
        // Once loaded, the phone text is also saved under "Phone_num". A logged-out start shows
        // btn_login and hides ll_info.
        until(() -> phone.getText().toString().contains("021-5550-1000"));
        assertEquals(phone.getText().toString(), S.getPref("Phone_num", ""));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_info).getVisibility());

        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.msg_new_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(S.getPref(S.SIGN_UP_IS_REQUIRED, true));
    }

    @Test
    public void checkLoginRefreshesNameAndWallet() throws Exception {
        logIn();
        // REFPOINT is zeroed first, so the later 500000 can only come from the login check. The
        // stored name and the grouped balance on screen must match it.
        S.setPref(S.REFPOINT, 0);
        MainActivity main = launch(MainActivity.class, new Intent());
        TextView ref = (TextView) main.findViewById(R.id.tv_ref_point);
        until(() -> S.getPref(S.REFPOINT, 0) == 500000);
        assertEquals("کاربر نمونه", S.getPref(S.NAME, ""));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_info).getVisibility());
        assertTrue(ref.getText().toString().contains("500,000"));
    }

    @Test
    public void failedCheckLoginLogsOut() throws Exception {
        // The "expired" token makes the login check fail. The start then clears PREF_LOGIN and the
        // token, shows btn_login and hides btn_exit.
        S.setPref(S.PREF_LOGIN, true);
        S.setPref(S.LOGIN_TOKEN, "expired");
        MainActivity main = launch(MainActivity.class, new Intent());
        until(() -> !S.getPref(S.PREF_LOGIN, true));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_exit).getVisibility());
        assertEquals("", S.getPref(S.LOGIN_TOKEN, ""));
    }
}
