/*
 * Drives the account screens end to end under Robolectric against the local StoreServer from
 * AppTest, which already holds user "demo" with password "demo1234". Each test launches
 * MainActivity or SignupActivity, types and clicks as a user would, waits with until for
 * background requests, and checks both the screens and the stored preferences. offline() sends
 * requests to a dead address to test the error paths, and S.url = server.url() restores the
 * server. Activity results are handed back with receiveResult, because Robolectric does not
 * deliver them itself.
 */
package ir.fendelin.giftgift;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import ir.fendelin.giftgift.Classes.DownloadService;
import ir.fendelin.giftgift.Classes.ObjectPurchased;
import ir.fendelin.giftgift.Classes.S;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account jobs: sign up, log in, forgotten and changed passwords, log out, account info,
 * referral, contact, update and the sign-up gate.
 */
public class AccountTest extends AppTest {

    /**
     * Clicks a MainActivity button that starts SignupActivity, whether for sign-up or log-in, and
     * creates that activity from the started intent.
     */
    private SignupActivity openSignup(MainActivity main, int button) {
        click(main, button);
        return next(main, SignupActivity.class);
    }

    @Test
    public void signUpLogsInAndShowsTheLoggedInHome() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        SignupActivity signup = openSignup(main, R.id.btn_signup);
        // With every field empty, the name is the first check to fail, and the activity stays
        // open.
        click(signup, R.id.btn_ok);
        untilToast("لطفا نام خود را وارد کنید");

        type(signup, R.id.et_fname, "مینا");
        type(signup, R.id.et_lname, "کریمی");
        type(signup, R.id.et_email, "mina@store.example");
        type(signup, R.id.et_mobile, "09125551234");
        type(signup, R.id.et_username, "mina");
        type(signup, R.id.et_password, "secret1");
        type(signup, R.id.et_password_confirm, "secret1");
        click(signup, R.id.btn_ok);
        // Waiting on isFinishing gives the background sign-up request time to return.
        until(signup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        // The stored name is the first and last names joined by one space.
        assertEquals("مینا کریمی", S.getPref(S.NAME, ""));
        assertFalse(S.getPref(S.LOGIN_TOKEN, "").isEmpty());

        // Delivers RESULT_OK for the intent that main started for a result; this is what switches
        // main to the logged-in layout and starts loading the purchases.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_info).getVisibility());
        assertEquals("مینا کریمی", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
        until(() -> server.lastRequest("getPurchasesList") != null);
        // Shows that the account exists on the server: a fresh token, then a Login with the new
        // credentials.
        String token = new JSONObject(post("{action:RequestToken}")).getString("token");
        assertEquals("success", new JSONObject(post("{action:Login,username:mina,password:secret1,token:'" + token + "'}")).getString("status"));
    }

    @Test
    public void signUpFailureShowsTheServersMessage() throws Exception {
        SignupActivity signup = launch(SignupActivity.class, new Intent().putExtra(S.ISSIGNUP, true));
        // The same address-like text fills both names, the email and both password fields, so the
        // client checks pass; the username "demo" is already taken, so the server refuses.
        for (int id : new int[]{R.id.et_fname, R.id.et_lname, R.id.et_email, R.id.et_password, R.id.et_password_confirm})
            type(signup, id, "x@y.example");
        type(signup, R.id.et_username, "demo");
        click(signup, R.id.btn_ok);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The server's message arrives in an alert dialog, and the screen stays open.
        assertEquals("این نام کاربری قبلا ثبت شده است", message(dialog()));
        assertFalse(signup.isFinishing());

        // With the server unreachable, the same click ends in the generic error toast.
        offline();
        click(signup, R.id.btn_ok);
        untilToast("خطا!");
    }

    @Test
    public void logInStoresTheAccountAndLoadsThePurchaseHistory() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        SignupActivity login = openSignup(main, R.id.btn_login);
        // The log-in variant hides the sign-up-only fields, such as the email.
        assertEquals(View.GONE, login.findViewById(R.id.et_email).getVisibility());
        type(login, R.id.et_username, "demo");
        type(login, R.id.et_password, "wrong");
        click(login, R.id.btn_ok);
        untilToast("نام کاربری یا رمز عبور اشتباه است");
        // A refused log-in leaves PREF_LOGIN false.
        assertFalse(S.getPref(S.PREF_LOGIN, false));
        offline();
        click(login, R.id.btn_ok);
        untilToast("خطا!");
        // Points the app back at the live server after the offline check.
        S.url = server.url();

        type(login, R.id.et_password, "demo1234");
        click(login, R.id.btn_ok);
        until(login::isFinishing);
        // These values come from the Login reply for the account "demo".
        assertEquals(500000, S.getPref(S.REFPOINT, 0));
        assertTrue(S.getPref("Refer_link", "").contains("u=demo"));
        assertEquals("کاربر نمونه", S.getPref(S.NAME, ""));

        // Once main gets RESULT_OK, it fetches the purchase list into the local table; that
        // account's history has one row, and its redeem code keeps the trailing newline.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        until(() -> S.purchases.getAll().size() == 1);
        ObjectPurchased row = S.purchases.getAll().get(0);
        assertEquals("P900", row.purchaseCode);
        assertEquals("480000", row.price);
        assertEquals("GPL10-4DFG-HJ6K\n", row.redeem);
    }

    /**
     * Opens the forgotten-password choice and picks a method by its button: POSITIVE for email and
     * NEUTRAL for mobile in these tests. It fills the form's first field and, when et2 is given,
     * its second field, then submits.
     */
    private void forgot(SignupActivity login, DialogAction method, String et, String et2) throws Exception {
        click(login, R.id.tv_forget_pass);
        press(method);
        MaterialDialog form = (MaterialDialog) dialog();
        ((EditText) form.getCustomView().findViewById(R.id.et)).setText(et);
        if (et2 != null)
            ((EditText) form.getCustomView().findViewById(R.id.et2)).setText(et2);
        press(DialogAction.POSITIVE);
    }

    @Test
    public void forgotPasswordByEmailOrMobile() throws Exception {
        SignupActivity login = launch(SignupActivity.class, new Intent().putExtra(S.ISSIGNUP, false));
        forgot(login, DialogAction.POSITIVE, "", null);
        // An empty email only shows a toast, and the form stays open, as the next line checks.
        assertTrue(ShadowToast.showedToast("لطفا ایمیل خود را وارد کنید"));
        assertNotNull(((MaterialDialog) dialog()).getCustomView().findViewById(R.id.et));
        forgot(login, DialogAction.POSITIVE, "demo@store.example", null);
        untilReply("رمز عبور جدید برای شما ارسال شد");
        // The server's outbox records each message as "recipient: text", in order: the email first
        // and the mobile message second.
        assertTrue(server.outbox().get(0).startsWith("demo@store.example: "));

        forgot(login, DialogAction.NEUTRAL, "demo", "");
        assertTrue(ShadowToast.showedToast("لطفا هر دو فیلد را پر کنید"));
        forgot(login, DialogAction.NEUTRAL, "demo", "09120000000");
        untilReply("رمز عبور جدید برای شما ارسال شد");
        assertTrue(server.outbox().get(1).startsWith("09120000000: "));
        // A mobile number that does not match the user gets the server's not-found reply.
        forgot(login, DialogAction.NEUTRAL, "demo", "09999999999");
        untilReply("کاربری با این مشخصات پیدا نشد");
    }

    /**
     * Waits until the reply dialog shows exactly this text, then closes it so that the next forgot
     * call starts from the login screen again.
     */
    private static void untilReply(String message) throws Exception {
        until(() -> ((MaterialDialog) dialog()).getContentView() != null
                && message.equals(((MaterialDialog) dialog()).getContentView().getText().toString()));
        press(DialogAction.POSITIVE);
    }

    @Test
    public void logOutClearsTheAccountAndHistory() throws Exception {
        // Logged in before MainActivity starts, so main opens in the logged-in state.
        logIn();
        // A local row that must disappear with the log-out.
        ObjectPurchased o = new ObjectPurchased();
        o.purchaseCode = "P1";
        S.purchases.insert(o);
        MainActivity main = launch(MainActivity.class, new Intent());
        click(main, R.id.btn_exit);
        // Confirms the exit dialog, which runs the log-out.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(S.getPref(S.PREF_LOGIN, true));
        assertEquals("", S.getPref(S.LOGIN_TOKEN, ""));
        assertEquals(0, S.purchases.getAll().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ll_info).getVisibility());
    }

    @Test
    public void accountInfoAndChangePassword() throws Exception {
        logIn();
        MainActivity main = launch(MainActivity.class, new Intent());
        click(main, R.id.ll_info);
        // The info dialog is filled only after its request returns, hence the wait for its custom
        // view.
        until(() -> dialog() instanceof MaterialDialog && ((MaterialDialog) dialog()).getCustomView() != null);
        View info = ((MaterialDialog) dialog()).getCustomView();
        assertEquals("demo", ((TextView) info.findViewById(R.id.tv_username)).getText().toString());
        assertEquals("demo@store.example", ((TextView) info.findViewById(R.id.tv_email)).getText().toString());
        // The wallet is shown grouped by thousands.
        assertEquals("500,000", ((TextView) info.findViewById(R.id.tv_wallet)).getText().toString());
        assertEquals("2", ((TextView) info.findViewById(R.id.tv_invitedusers)).getText().toString());
        offline();
        // Offline, opening the info dialog fails with the connection toast.
        click(main, R.id.ll_info);
        untilToast(main.getString(R.string.t_err_connection));
        S.url = server.url();

        // The info dialog's neutral button opens the change-password dialog.
        press(DialogAction.NEUTRAL);
        AlertDialog change = (AlertDialog) dialog();
        // Each row holds the old password, the new one, the confirmation and the expected toast: a
        // missing old password, a new one that is too short, and a mismatch. The dialog must stay
        // open after each.
        String[][] checks = {{"", "abc", "abc", main.getString(R.string.t_err_pass_enter_pre_pass)},
                {"demo1234", "ab", "ab", main.getString(R.string.t_ett_pass_min_length)},
                {"demo1234", "abcd", "abce", main.getString(R.string.t_err_pass_not_same)}};
        for (String[] c : checks) {
            ((EditText) change.findViewById(R.id.et_pass_old)).setText(c[0]);
            ((EditText) change.findViewById(R.id.et_pass_new)).setText(c[1]);
            ((EditText) change.findViewById(R.id.et_pass_new_confirm)).setText(c[2]);
            change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertTrue(change.isShowing());
        }
        ((EditText) change.findViewById(R.id.et_pass_new_confirm)).setText("abcd");
        // The last row left old "demo1234" and new "abcd", so a matching confirmation makes the
        // request valid.
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        untilToast(main.getString(R.string.t_pass_changed_login_again));
        // The new password reaches the server as its MD5 hex digest.
        assertEquals(DigestUtils.md5Hex("abcd"), server.lastRequest("ChangePassword").get("newPassword").getAsString());
        Intent relogin = shadowOf(main).getNextStartedActivityForResult().intent;
        // After the change, main opens the log-in screen, not the sign-up screen.
        assertFalse(relogin.getBooleanExtra(S.ISSIGNUP, true));
    }

    @Test
    public void referShowsAndSharesTheStoredLink() throws Exception {
        logIn();
        MainActivity main = launch(MainActivity.class, new Intent());
        // main stores the link after its own request, so the test waits for it.
        until(() -> S.getPref("Refer_link", "").endsWith("u=demo"));
        String link = S.getPref("Refer_link", "");
        click(main, R.id.iv_refer);
        ReferActivity refer = next(main, ReferActivity.class);
        assertEquals(link, ((TextView) refer.findViewById(R.id.tv)).getText().toString());
        click(refer, R.id.btn_share);
        // The share goes through a chooser, so the share intent is read from the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(refer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(link, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactAndAboutUsShowTheStoredNumbers() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent());
        // main stores the numbers after its startup request, which the wait covers.
        until(() -> S.getPref("Phone_num", "").contains("0912-555-2000"));
        // The contact and about icons both open ContactUs.
        for (int icon : new int[]{R.id.iv_contact_us, R.id.iv_about_us}) {
            click(main, icon);
            ContactUs contact = next(main, ContactUs.class);
            assertEquals(S.getPref("Phone_num", ""), ((TextView) contact.findViewById(R.id.tv_phone)).getText().toString());
        }
    }

    @Test
    public void updateDownloadsWithProgressAndOpensTheInstaller() throws Exception {
        // A version below the server's makes main offer the update.
        S.Version_Current = 1;
        MainActivity main = launch(MainActivity.class, new Intent());
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(S.mProgressDialog.isShowing());
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // Robolectric records the services that are started without running them, so this one is
        // built and started here.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        // An array, so that the lambda can store the intent it finds.
        Intent[] install = new Intent[1];
        until(() -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The final 100 report has closed the progress dialog before the installer starts.
        assertFalse(S.mProgressDialog.isShowing());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        String apk = new String(Files.readAllBytes(new File(install[0].getData().getPath()).toPath()), "UTF-8");
        // The downloaded file holds the server's update body.
        assertTrue(apk.contains("version 2"));
    }

    @Test
    public void signUpGateAsksLoggedOutUsersToSignUp() throws Exception {
        // The server's CheckVersion reply now demands sign-up, and main stores that flag.
        server.setSignUpRequired(true);
        MainActivity main = launch(MainActivity.class, new Intent());
        until(() -> S.getPref(S.SIGN_UP_IS_REQUIRED, false));
        click(main, R.id.iv_itunes);
        // A logged-out user who taps a product gets a dialog instead of a new screen; its positive
        // button opens the sign-up form.
        assertNull(shadowOf(main).getNextStartedActivity());
        press(DialogAction.POSITIVE);
        assertTrue(shadowOf(main).getNextStartedActivityForResult().intent.getBooleanExtra(S.ISSIGNUP, false));
    }
}
