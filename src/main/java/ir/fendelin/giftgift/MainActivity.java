/*
 * Drives the home screen: it wires the product tiles, shows a logged-in or logged-out header from
 * stored preferences, and exchanges JSON POST requests with S.url on background tasks. Each
 * request has a number that selects the action in post() and, once the task finishes, the handler
 * in PostTask.onPostExecute. The static NO mirrors that number because onPreExecute cannot see the
 * task's arguments. On a normal launch the contact-number and version requests run first. The
 * version result then triggers one login check, whose success stores the profile and fetches the
 * purchase list.
 */
package ir.fendelin.giftgift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.plus.PlusOneButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import ir.fendelin.giftgift.Classes.DownloadReceiver;
import ir.fendelin.giftgift.Classes.DownloadService;
import ir.fendelin.giftgift.Classes.GsonCommonResponce;
import ir.fendelin.giftgift.Classes.GsonLoginResponse;
import ir.fendelin.giftgift.Classes.GsonNumbers;
import ir.fendelin.giftgift.Classes.GsonPurchaseHistory;
import ir.fendelin.giftgift.Classes.GsonUserInfo;
import ir.fendelin.giftgift.Classes.S;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import net.steamcrafted.loadtoast.LoadToast;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {

    /**
     * Request code passed to the +1 button in onResume; onActivityResult has no case for this
     * value.
     */
    private static final int REQUEST_CODE = 0;
    /**
     * Request number for the account-information call. It is private but used exactly like the
     * public numbers below: as the PostTask argument, and as the value of NO that makes
     * onPreExecute show the wait toast.
     */
    private static final int NO_GET_USER_INFO = 55;

    /**
     * Static copy of the most recently started request number. Callers set it before execute() so
     * PostTask.onPreExecute, which has no access to the arguments, can tell which request is
     * starting. Because it is static and shared, it reflects only the latest call when tasks
     * overlap.
     */
    public static int NO = 0;
    public static int NO_CHECK_VERSION = 0;
    public static int NO_CHECK_LOGIN = 1;
    public static int NO_GET_PURCHASES = 2;
    public static int NO_GET_PHONE = 3;
    public static int NO_CHANGE_PASS = 5;

    /**
     * Address handed to the +1 button as the page being recommended.
     */
    private static final String APPURL = "http://www.store.example";
    ImageView ivItunes, ivXbox, ivGoogle, ivMellat, ivAboutUs, ivContactUs, ivEnamad, ivPs, ivPurchases, ivFAQ, ivStore, ivClash, ivBoomBeach, ivLogin, ivSignOut, ivSignUp;
    /**
     * Static flag for the two-press exit: the first back press sets it and a delayed runnable
     * clears it 2000 ms later.
     */
    public static boolean doubleBackToExitPressedOnce = false;
    Button btnExit, btnLogin, btnSignup;
    TextView tvPhone, tvName, tvRef, tvUserName, tvFName, tvLName, tvEmail, tvMobile, tvInvited, tvWallet, tvUserGroup;
    WebView smallWebView;
    AlertDialog changePassDialog;
    LoadToast loadToast;

    /**
     * Set outside this class when the activity is opened from a notification; while true, init
     * shows the notification dialog in place of the normal startup requests.
     */
    public static boolean isNoti = false;
    ImageView ivComments, ivNoti, iv_instagram, ivRefer, iv_winner, ivWallet, ivMessenger, ivAntiVirus, ivOGame, ivOApp;
    HorizontalScrollView horizontalScroll;
    EditText etPassOld, etPassNew, etPassConfirm;

    /**
     * Assigned in init, but every request builds a fresh PostTask because an AsyncTask instance
     * can be executed only once.
     */
    PostTask post;

    boolean wvSVisibility;
    @InjectView(R.id.ll_info) LinearLayout llInfo;
    PlusOneButton plusOneButton;

    /**
     * Guards the chained login check so a version reply triggers it at most once per activity
     * instance.
     */
    boolean isLoginChecked = false;
    /**
     * Plaintext passwords copied from the change-password dialog. post() replaces both with their
     * MD5 hex on the background thread before sending, so after a change-password request has run
     * they hold hashes.
     */
    public String oldPass = "", newPass = "";

    /**
     * Sets up the screen in a fixed order. The content view must exist before ButterKnife injects
     * llInfo and before define() looks up views, and init() needs both because it attaches
     * listeners and reads text views. The open event and the connectivity state are then logged
     * through S.sendEvent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Fills llInfo through MainActivity$$ViewInjector; init() sets a click listener on it, so
        // this call must come first.
        ButterKnife.inject(this);

        // Marks the activity as active in shared static state; onResume sets it again and onStop
        // clears it.
        S.activeMain = true;

        define();
        init();

        S.sendEvent("activity", "Opened", "MainActivity");
        if (S.isConnected())
            S.sendEvent("status", "internet connection", "Connected");
        else
            S.sendEvent("status", "internet connection", "DISConnected");


        // Looked up here and initialized in onResume, which the lifecycle runs after onCreate, so
        // the field is set by then.
        plusOneButton = (PlusOneButton) findViewById(R.id.plus_one_button);

    }

    /**
     * Looks up every home-screen view by id. findViewById returns null for an id missing from
     * activity_main, which would surface as a NullPointerException in init().
     */
    private void define() {

        ivXbox = (ImageView) findViewById(R.id.iv_xbox);
        ivBoomBeach = (ImageView) findViewById(R.id.iv_boom_beach);
        ivClash = (ImageView) findViewById(R.id.iv_clash);
        ivGoogle = (ImageView) findViewById(R.id.iv_google);
        ivItunes = (ImageView) findViewById(R.id.iv_itunes);
        ivPs = (ImageView) findViewById(R.id.iv_ps);
        ivMellat = (ImageView) findViewById(R.id.iv_mellat);
        ivAboutUs = (ImageView) findViewById(R.id.iv_about_us);
        ivContactUs = (ImageView) findViewById(R.id.iv_contact_us);
        ivEnamad = (ImageView) findViewById(R.id.iv_enamad);
        ivPurchases = (ImageView) findViewById(R.id.iv_purchased);
        btnExit = (Button) findViewById(R.id.btn_exit);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnSignup = (Button) findViewById(R.id.btn_signup);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvRef = (TextView) findViewById(R.id.tv_ref_point);
        ivComments = (ImageView) findViewById(R.id.iv_comments);
        ivNoti = (ImageView) findViewById(R.id.iv_noti);
        iv_instagram = (ImageView) findViewById(R.id.iv_instagram);
        iv_winner = (ImageView) findViewById(R.id.iv_winner);
        ivStore = (ImageView) findViewById(R.id.iv_google_play);
        horizontalScroll = (HorizontalScrollView) findViewById(R.id.hs);
        ivRefer = (ImageView) findViewById(R.id.iv_refer);
        ivFAQ = (ImageView) findViewById(R.id.iv_FAQ);
        ivWallet = (ImageView) findViewById(R.id.iv_wallet);
        ivMessenger = (ImageView) findViewById(R.id.iv_messenger);
        tvPhone = (TextView) findViewById(R.id.tv_phone);
        ivAntiVirus = (ImageView) findViewById(R.id.iv_antivirus);
        ivOApp = (ImageView) findViewById(R.id.iv_other_app);
        ivOGame = (ImageView) findViewById(R.id.iv_other_game);

        smallWebView = (WebView) findViewById(R.id.wv_small);
    }

    /**
     * Configures the web view, typefaces and listeners, then starts the launch requests. Cached
     * contact text is shown before any network call so the screen has content at once; the
     * PhoneTask result later replaces it.
     */
    @SuppressLint("NewApi")
    private void init() {
        tvPhone.setText(S.getPref("Phone_num", "support@store.example"));
        smallWebView.setWebViewClient(new myWebViewClient());
        smallWebView.loadUrl("http://store.example/");
        smallWebView.getSettings().setJavaScriptEnabled(true);
        smallWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        smallWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap
                    favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        S.setTypeFace(tvPhone);

        post = new PostTask();
        // Notification launches show the message dialog; the isNoti check below then skips the
        // normal startup requests.
        if (isNoti)
            showNotification();
        // Default toast for later use. The user-info and change-password paths replace it with a
        // new one showing the wait text, and the response handlers call success() or error() on
        // whichever instance is current.
        loadToast = new LoadToast(this);

        initUserStatus();

        // Shared, non-cancelable progress dialog kept in S; downloadNewVersion shows it when the
        // user accepts an optional update.
        S.mProgressDialog = new ProgressDialog(this);
        S.mProgressDialog.setMessage(getString(R.string.downloading));
        S.mProgressDialog.setCancelable(false);
        S.setTypeFace(tvName);
        S.setTypeFace(tvRef);
        // The version reply is what triggers checkLogin, so skipping this on notification launches
        // also skips revalidating the stored login.
        if (!isNoti) {
            getPhoneNumbers();
            checkVersion();
        }

        S.setTypeFace(btnExit);
        S.setTypeFace(btnLogin);
        S.setTypeFace(btnSignup);

        // Scrolls the tile row to its right end after 1500 ms. Inside onCreate the view has not
        // been laid out yet, so getRight() would still be 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                horizontalScroll.smoothScrollTo(horizontalScroll.getRight(), 0);
            }
        }, 1500);

        ivWallet.setOnClickListener(this);
        ivFAQ.setOnClickListener(this);
        ivRefer.setOnClickListener(this);
        ivStore.setOnClickListener(this);
        ivXbox.setOnClickListener(this);
        ivBoomBeach.setOnClickListener(this);
        ivClash.setOnClickListener(this);
        ivGoogle.setOnClickListener(this);
        ivItunes.setOnClickListener(this);
        ivPs.setOnClickListener(this);
        ivMellat.setOnClickListener(this);
        ivEnamad.setOnClickListener(this);
        ivContactUs.setOnClickListener(this);
        ivAboutUs.setOnClickListener(this);
        btnExit.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
        btnSignup.setOnClickListener(this);
        ivComments.setOnClickListener(this);
        ivNoti.setOnClickListener(this);
        iv_instagram.setOnClickListener(this);
        iv_winner.setOnClickListener(this);
        ivAntiVirus.setOnClickListener(this);
        ivMessenger.setOnClickListener(this);
        ivOApp.setOnClickListener(this);
        ivOGame.setOnClickListener(this);

        // llInfo only reacts when the user is logged in and online; see the last branch of
        // onClick.
        llInfo.setOnClickListener(this);

        // The purchases tile has its own listener that opens ResultActivity directly, bypassing
        // the connectivity and login checks in onClick.
        ivPurchases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(MainActivity.this, ResultActivity.class));

            }
        });

    }

    /**
     * Fetches contact numbers through postPhone on a background thread; handlePhoneResponse
     * consumes the reply.
     */
    private void getPhoneNumbers() {
        new PhoneTask().execute();
    }

    /**
     * Revalidates the stored token; the reply goes to failedLogin or successLogin.
     */
    private void checkLogin() {
        NO = NO_CHECK_LOGIN;
        new PostTask().execute(NO_CHECK_LOGIN);
    }

    private void initUserStatus() {

        // Only the local preference is consulted here. Passing false means no purchase request is
        // sent at launch; purchases are fetched once successLogin calls initLogedIn(true).
        if (S.getPref(S.PREF_LOGIN, false)) {
            initLogedIn(false);
            S.sendEvent("status", "is loged in?", "true");
        } else {
            initNormal();
            S.sendEvent("status", "is loged in?", "false");
        }
    }

    /**
     * Logged-out layout: exit is hidden, login and sign-up are shown, and the container holding
     * the name and wallet text is hidden.
     */
    private void initNormal() {
        btnExit.setVisibility(View.GONE);
        btnSignup.setVisibility(View.VISIBLE);
        btnLogin.setVisibility(View.VISIBLE);
        ((LinearLayout) tvName.getParent()).setVisibility(View.GONE);

    }

    /**
     * Shows the logged-in layout from stored preferences, so successLogin must write the name and
     * points before calling it. The wallet line is wallet_amount filled with S.getdecformat of
     * REFPOINT. With getPurchases true it also starts the purchase-list request.
     */
    private void initLogedIn(boolean getPurchases) {
        btnSignup.setVisibility(View.GONE);
        btnLogin.setVisibility(View.GONE);
        btnExit.setVisibility(View.VISIBLE);
        ((LinearLayout) tvName.getParent()).setVisibility(View.VISIBLE);
        tvName.setText(S.getPref(S.NAME, ""));
        tvRef.setText(String.format(getString(R.string.wallet_amount), S.getdecformat("" + S.getPref(S.REFPOINT, 0))));
        NO = NO_GET_PURCHASES;
        if (getPurchases)
            new PostTask().execute(NO_GET_PURCHASES);
    }

    /**
     * Reads the "data" extra as JSON with "message" and "url" keys and offers to open the url in
     * WebViewActivity. Missing extras, a missing key or invalid JSON fall into the catch, and no
     * dialog appears.
     */
    private void showNotification() {
        try {
            final JSONObject j = new JSONObject(getIntent().getExtras().getString("data"));
            AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
            ab.setMessage(j.getString("message"));
            ab.setPositiveButton(R.string.btnShow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                    try {
                        startActivity(new Intent(MainActivity.this, WebViewActivity.class).putExtra("type", "noti").putExtra("url", j.getString("url")));
                        // isNoti is cleared only when the user chooses to open the link;
                        // dismissing the dialog leaves it set.
                        isNoti = false;
                        S.sendEvent("mainActivity", "clicked", "notification -> open link");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            S.showCustomAlertDialog(ab.create());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the version request. Its reply also stores SIGN_UP_IS_REQUIRED and triggers the first
     * login check.
     */
    private void checkVersion() {
        NO = NO_CHECK_VERSION;
        new PostTask().execute(NO_CHECK_VERSION);

    }

    /**
     * Every menu item opens ResultActivity; the item itself is not inspected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        startActivity(new Intent(MainActivity.this, ResultActivity.class));
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key exports the db_purchased database, and the key still goes on to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {

            exportDatabase("db_purchased");
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Copies the named database file from the data directory path data/<package>/databases/<name>
     * to backupname.db in the app's files directory, overwriting any earlier copy. Nothing happens
     * if the files directory is not writable or the source does not exist. Any exception is shown
     * as a short toast.
     */
    public void exportDatabase(String databaseName) {
        try {
            File sd = getFilesDir();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                String currentDBPath = "//data//" + getPackageName() + "//databases//" + databaseName;
                String backupDBPath = "backupname.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    // transferFrom copies up to src.size() bytes into the destination starting at
                    // position 0.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                }
            }
        } catch (Exception e) {

            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * Handles the ChangePassword reply. On status "success" the dialog closes, the logged-out
     * layout is shown and the login screen opens with request code 201, whose RESULT_OK restores
     * the logged-in layout. Any other status shows the server's "message". An unparseable reply
     * only marks the wait toast as failed.
     */
    private void handleChangePassResponse(String result) {
     try {
         JSONObject j = new JSONObject(result);
         if (j.getString("status").equals("success")) {
             loadToast.success();
             changePassDialog.dismiss();
             Toast.makeText(getApplicationContext(), getString(R.string.t_pass_changed_login_again), Toast.LENGTH_LONG).show();
             initNormal();
             startActivityForResult(new Intent(this, SignupActivity.class).putExtra(S.ISSIGNUP, false), 201);
         }
         else {
             loadToast.error();
             Toast.makeText(getApplicationContext(), j.getString("message"), Toast.LENGTH_LONG).show();
         }
     }catch (Exception e){
         e.printStackTrace();
         loadToast.error();}
    }

    /**
     * Parses the getAccountInformation reply into GsonUserInfo and shows it in a MaterialDialog
     * whose neutral button leads to the change-password dialog. A null parse falls back to reading
     * the reply as GsonCommonResponce and toasting its message, or the connection error when that
     * is null too.
     */
    private void handleUserInfoResponse(String result) {
        Gson gson = new Gson();
        try {
            GsonUserInfo u = gson.fromJson(result, GsonUserInfo.class);
            if (u != null) {
                if (loadToast != null)
                    loadToast.success();
                MaterialDialog dialog = new MaterialDialog.Builder(this)
                        .customView(R.layout.dialog_user_info, true)
                        .title(getString(R.string.msg_user_info_title))
                        .positiveText(R.string.btnSaw)
                        .neutralText(R.string.change_pass)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onNeutral(MaterialDialog dialog) {
                                super.onNeutral(dialog);
                                showChangePassDialog();


                            }



                        })
                        .build();

                // The dialog's views exist only after build(), so they are looked up from its
                // custom view here and kept in fields.
                tvUserName = (TextView) dialog.getCustomView().findViewById(R.id.tv_username);
                tvFName = (TextView) dialog.getCustomView().findViewById(R.id.tv_firstname);
                tvLName = (TextView) dialog.getCustomView().findViewById(R.id.tv_lastname);
                tvEmail = (TextView) dialog.getCustomView().findViewById(R.id.tv_email);
                tvMobile = (TextView) dialog.getCustomView().findViewById(R.id.tv_mobilephone);
                tvInvited = (TextView) dialog.getCustomView().findViewById(R.id.tv_invitedusers);
                tvWallet = (TextView) dialog.getCustomView().findViewById(R.id.tv_wallet);
                tvUserGroup = (TextView) dialog.getCustomView().findViewById(R.id.tv_user_group);

                tvUserName.setText(u.account.username);
                tvFName.setText(u.account.firstname);
                tvLName.setText(u.account.lastname);
                tvEmail.setText(u.account.email);
                tvMobile.setText(u.account.mobilephone);
                tvInvited.setText(u.account.invitedusers + "");
                // Wallet is divided by 10 before display, e.g. 125000 becomes 12500, and is then
                // formatted by S.getdecformat.
                tvWallet.setText(S.getdecformat(String.valueOf(u.account.wallet / 10)));
                tvUserGroup.setText(u.account.usergroup);

                // Applies the app font to every view under root_layer before the dialog is shown.
                S.SetFontViewGroup((ViewGroup) dialog.findViewById(R.id.root_layer));
                dialog.show();
            } else {

                if (loadToast != null)
                    loadToast.error();
                GsonCommonResponce commonResponce = gson.fromJson(result, GsonCommonResponce.class);
                Toast.makeText(getApplicationContext(), commonResponce != null ? commonResponce.message : getString(R.string.t_err_connection), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (loadToast != null)
                loadToast.error();
            GsonCommonResponce commonResponce = gson.fromJson(result, GsonCommonResponce.class);
            Toast.makeText(getApplicationContext(), commonResponce != null ? commonResponce.message : getString(R.string.t_err_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the change-password dialog with no positive listener. getButton returns the positive
     * button only once the dialog is showing, which is why the replacement listener is installed
     * in onShow and show() is the last call.
     */
    private void showChangePassDialog(){
        View v = View.inflate(this, R.layout.dialog_custom_change_pass, null);
        changePassDialog = new AlertDialog.Builder(this)
                .setView(v)

                .setTitle(R.string.change_pass)
                .setPositiveButton(R.string.btnOK, null)
                .setNegativeButton(R.string.btnCancel, null)
                .create();
        etPassOld = (EditText) v.findViewById(R.id.et_pass_old);
        etPassNew = (EditText) v.findViewById(R.id.et_pass_new);
        etPassConfirm = (EditText) v.findViewById(R.id.et_pass_new_confirm);

        // replace the positive button's listener so the dialog stays open on invalid input
        changePassDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button b = changePassDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Checks run in order and stop at the first failure, focusing the field at
                        // fault. The old password must be non-blank after trimming, and the new
                        // one at least 3 characters after trimming. The new password must also
                        // equal the confirmation exactly as typed, untrimmed. E.g. a new password
                        // of "  ab " trims to "ab", length 2, and is rejected.
                        if (etPassOld.getText().toString().trim().length() == 0) {
                            Toast.makeText(getApplicationContext(), getString(R.string.t_err_pass_enter_pre_pass), Toast.LENGTH_SHORT).show();
                            etPassOld.requestFocus();
                        } else if (etPassNew.getText().toString().trim().length() < 3) {
                            Toast.makeText(getApplicationContext(), getString(R.string.t_ett_pass_min_length), Toast.LENGTH_SHORT).show();
                            etPassNew.requestFocus();
                        } else if (!etPassNew.getText().toString().equals(etPassConfirm.getText().toString())) {
                            Toast.makeText(getApplicationContext(), getString(R.string.t_err_pass_not_same), Toast.LENGTH_SHORT).show();
                            etPassConfirm.requestFocus();
                        } else {
                            // A fresh wait toast is shown, and handleChangePassResponse marks it
                            // success or error. The dialog stays open until a successful reply
                            // dismisses it.
                            loadToast = new LoadToast(MainActivity.this);
                            loadToast.setText(getString(R.string.wait));
                            loadToast.show();

                            // The untrimmed texts are copied so post() can hash them on the
                            // background thread.
                            oldPass = etPassOld.getText().toString();
                            newPass = etPassNew.getText().toString();
                            NO = NO_CHANGE_PASS;
                            new PostTask().execute(NO);
                        }
                    }

                });
            }
        });
        changePassDialog.show();


    }

    /**
     * Skips everything when the reply is empty, which postPhone returns on failure, or is an empty
     * JSON array. Otherwise each GsonNumbers entry becomes "phone , availabletime", joined by
     * newlines: two entries give "p1 , t1\np2 , t2". The joined text is cached as Phone_num so
     * init can show it on the next launch.
     */
    private void handlePhoneResponse(String result) {
        if (!TextUtils.isEmpty(result) && !result.equals("[]")) {
            Gson gson = new Gson();
            Type listType = new TypeToken<ArrayList<GsonNumbers>>() {
            }.getType();
            ArrayList<GsonNumbers> ol = new ArrayList<>();
            try {
                ol = gson.fromJson(result, listType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A parse failure leaves the empty list, so the support mail text is shown and the
            // cached text is not touched.
            if (ol.size() > 0) {
                String phone = "";
                for (int i = 0; i < ol.size(); i++) {
                    if (i != 0)
                        phone += "\n";
                    phone += ol.get(i).phone + " , " + ol.get(i).availabletime;
                }

                S.setPref("Phone_num", phone);
                tvPhone.setText(phone);
            } else {
                tvPhone.setText(R.string.support_mail);
            }
            S.setTypeFace(tvPhone);
        }

    }

    /**
     * Handles getPurchasesList. On status "success" the "result" string is parsed as a list of
     * GsonPurchaseHistory and each record is stored through S.purchases; otherwise the server's
     * "message" is toasted. JSON errors are only logged.
     */
    private void handlePurchaseResponse(String result) {
        try {
            JSONObject j = new JSONObject(result);
            if (j.getString("status").equals("success")) {
                String string = j.getString("result");
                Gson gson = new Gson();

                Type listType = new TypeToken<ArrayList<GsonPurchaseHistory>>() {
                }.getType();
                ArrayList<GsonPurchaseHistory> ol = new ArrayList<>();

                try {
                    ol = gson.fromJson(string, listType);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (ol.size() > 0) {

                    for (GsonPurchaseHistory gp : ol) {
                        // Price is divided by 10 before storing, e.g. 45000 becomes 4500.
                        gp.totalprice = gp.totalprice / 10;
                        S.purchases.insert(gp);
                        if (S.purchases.isFirst()) {
                            S.purchases.insert(gp);
                            S.purchases.deleteFirst(gp);
                        }
                    }
                }

            } else {
                Toast.makeText(getApplicationContext(), j.getString("message"), Toast.LENGTH_SHORT)
                        .show();
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * Reverts to the logged-out layout, then clears the stored login through S.clearLogedIn.
     */
    private void failedLogin() {
        initNormal();
        S.clearLogedIn();
    }

    /**
     * Stores the login flag and the profile from the CheckLogin reply, then calls
     * initLogedIn(true), which reads those preferences and fetches purchases, so the writes must
     * come first. If userinfo is absent the field access throws, and the caller's catch ends the
     * sequence after PREF_LOGIN is already set.
     */
    private void successLogin(String responce) {
        S.setPref(S.PREF_LOGIN, true);
        Gson gson = new Gson();

        GsonLoginResponse log = gson.fromJson(responce, GsonLoginResponse.class);
        // Wallet is stored divided by 10, e.g. 50000 is saved as 5000; tvRef and the header then
        // read this stored value.
        S.setPref(S.REFPOINT, log.userinfo.wallet / 10);
        tvRef.setText(S.setTvRef(String.valueOf(S.getPref(S.REFPOINT, 0))));
        S.setPref("Refer_link", log.userinfo.reflink);
        S.setPref(S.NAME, log.userinfo.fullname);
        initLogedIn(true);
    }

    /**
     * With isForce true, DownloadService starts at once without asking. Otherwise a dialog lets
     * the user postpone, or accept, which shows S.mProgressDialog and starts the same service. The
     * service receives the link as "url" and, as "receiver", a DownloadReceiver bound to a Handler
     * on the main thread.
     */
    private void downloadNewVersion(final String downloadLink, boolean isForce) {
        if (!isForce) {
            final AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
            ab.setMessage(getString(R.string.msg_new_app))
                    .setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            S.mProgressDialog.show();
                            Intent intent = new Intent(MainActivity.this, DownloadService.class);
                            intent.putExtra("url", downloadLink);
                            intent.putExtra("receiver", new DownloadReceiver(new Handler()));
                            startService(intent);
                        }
                    }).setNegativeButton(R.string.future, null);
            S.showCustomAlertDialog(ab.create());
        } else {
            Intent intent = new Intent(MainActivity.this, DownloadService.class);
            intent.putExtra("url", downloadLink);
            intent.putExtra("receiver", new DownloadReceiver(new Handler()));
            startService(intent);
        }
    }


    /**
     * Sends one JSON POST to S.url, run on the PostTask worker thread; the body depends on the
     * request number. CheckVersion has no extra key, CheckLogin sends "token", and
     * getPurchasesList, getAccountInformation and ChangePassword send "LoginToken". A number
     * matching none sends "{}". Returns the response body, "Did not work!" when the entity has no
     * stream, or an empty string when anything throws. An empty string makes the handlers' JSON
     * parsing fail into their catch blocks.
     */
    private String post(int no) {
        InputStream inputStream = null;
        String result = "";
        try {

            // 1. create HttpClient
            HttpClient httpclient = new DefaultHttpClient();

            // 2. make POST request to the given URL
            HttpPost httpPost = new HttpPost(S.url);

            String json = "";

            // 3. build jsonObject
            JSONObject jsonObject = new JSONObject();
            if (no == NO_CHECK_VERSION) {
                jsonObject.accumulate("action", "CheckVersion");
            } else if (no == NO_CHECK_LOGIN) {
                jsonObject.accumulate("action", "CheckLogin");
                jsonObject.accumulate("token", S.getPref(S.LOGIN_TOKEN, ""));
            } else if (no == NO_GET_PURCHASES) {
                jsonObject.accumulate("action", "getPurchasesList");
                jsonObject.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN, ""));
            } else if (no == NO_GET_USER_INFO) {
                jsonObject.accumulate("action", "getAccountInformation");
                jsonObject.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN, ""));
            }
            else if (no == NO_CHANGE_PASS) {
                jsonObject.accumulate("action", "ChangePassword");
                jsonObject.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN, ""));
               // Hashing happens here, off the main thread, and overwrites the fields, so the
               // plaintext is gone once the request is built.
               oldPass = md5Hex(oldPass);
                newPass = md5Hex(newPass);
                jsonObject.accumulate("oldPassword", oldPass);
                jsonObject.accumulate("newPassword", newPass);
            }

            // 4. convert JSONObject to JSON to String
            json = jsonObject.toString();

            // 5. set json to StringEntity
            StringEntity se = new StringEntity(json, "UTF-8");

            // 6. set httpPost Entity
            httpPost.setEntity(se);

            // 7. Set some headers to inform server about the type of the content
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            // 8. Execute POST request to the given URL
            HttpResponse httpResponse = httpclient.execute(httpPost);

            // 9. receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // 10. convert inputstream to string
            if (inputStream != null)
                result = S.convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        } catch (Exception e) {
            // Failures are only logged, and result stays empty.
            Log.d("InputStream", "" + e.getLocalizedMessage());
        }

        // 11. return result
        return result;

    }

    /**
     * Clears the shared active flag that onCreate and onResume set.
     */
    @Override
    protected void onStop() {
        super.onStop();
        S.activeMain = false;
    }


    /**
     * Request code 200 comes from sign-up; 201 comes from login, the sign-up/login prompt and a
     * completed password change. Both restore the logged-in layout on RESULT_OK. Code 40 re-runs
     * the login check whatever the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case 200:
                if (resultCode == RESULT_OK) {
                    initLogedIn(true);
                    NO = NO_GET_PURCHASES;
                    new PostTask().execute(NO);
                }
                break;
            case 40:
                NO = NO_CHECK_LOGIN;
                new PostTask().execute(NO_CHECK_LOGIN);
                break;
            case 201:
                if (resultCode == RESULT_OK) {
                    initLogedIn(true);
                    NO = NO_GET_PURCHASES;
                    new PostTask().execute(NO);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs one numbered request through post() on a worker thread and routes the reply to its
     * handler on the main thread.
     */
    public class PostTask extends AsyncTask<Integer, Void, String> {
        /**
         * Request number copied from the argument in doInBackground. onPostExecute dispatches on
         * it rather than on the static NO, which a later request may have changed.
         */
        int no = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only the account-information request shows a wait toast here; the change-password
            // path shows its own before executing.
            if (NO == NO_GET_USER_INFO) {
                loadToast = new LoadToast(MainActivity.this);
                loadToast.setText(getString(R.string.wait));
                loadToast.show();
            }

        }

        @Override
        protected String doInBackground(Integer... a) {
            no = a[0];
            return post(a[0]);

        }

        @Override
        protected void onPostExecute(String result) {

            // Version reply: stores SIGN_UP_IS_REQUIRED, then offers or forces an update when the
            // server version exceeds S.Version_Current. A missing key throws before the later
            // steps in the try, but the login check below runs regardless.
            if (no == NO_CHECK_VERSION) {
                try {
                    JSONObject j = new JSONObject(result);
                    S.setPref(S.SIGN_UP_IS_REQUIRED, j.getBoolean(S.SIGN_UP_IS_REQUIRED));
                    if (j.getInt("version") > S.Version_Current) {
                        downloadNewVersion(j.getString("url"), j.getBoolean("isForce"));
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
                // Runs only when a login is stored, and at most once per activity instance.
                if (S.getPref(S.PREF_LOGIN, false) && !isLoginChecked) {
                    checkLogin();
                    isLoginChecked = true;
                }

            } else if (no == NO_CHECK_LOGIN) {
                try {
                    JSONObject j = new JSONObject(result);
                    // Any status other than "success" logs the user out locally; an unparseable
                    // reply leaves the current state as it is.
                    if (!j.getString("status").equals("success")) {
                        failedLogin();
                    } else {
                        successLogin(result);
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }
            } else if (no == NO_GET_PURCHASES) {
                handlePurchaseResponse(result);
            } else if (no == NO_GET_USER_INFO) {
                handleUserInfoResponse(result);
            } else if (no == NO_CHANGE_PASS) {
                handleChangePassResponse(result);
            }
        }

    }

    /**
     * Fetches contact numbers through postPhone and hands the reply to handlePhoneResponse on the
     * main thread.
     */
    public class PhoneTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... a) {
            return postPhone();

        }

        @Override
        protected void onPostExecute(String result) {
            handlePhoneResponse(result);
        }

    }

    /**
     * Exits only on a second back press within 2000 ms of the first; the first press shows the
     * t_exit toast and arms the flag.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.t_exit), Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }

    }

    /**
     * Marks the activity active again and re-reads the stored wallet points into tvRef, so values
     * saved while another screen was on top show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        S.activeMain = true;

        // Refresh the state of the +1 button each time the activity receives focus.
        plusOneButton.initialize(APPURL, REQUEST_CODE);

        tvRef.setText(S.setTvRef(String.valueOf(S.getPref(S.REFPOINT, 0))));

    }

    /**
     * Same request flow as post(), but always sends the fixed getContactInformation action. The
     * return values are the same: the body, "Did not work!", or an empty string on any exception.
     */
    private String postPhone() {
        InputStream inputStream = null;
        String result = "";
        try {

            // 1. create HttpClient
            HttpClient httpclient = new DefaultHttpClient();

            // 2. make POST request to the given URL
            HttpPost httpPost = new HttpPost(S.url);

            String json = "";

            // 3. build jsonObject
            JSONObject jsonObject = new JSONObject();

            jsonObject.accumulate("action", "getContactInformation");

            // 4. convert JSONObject to JSON to String
            json = jsonObject.toString();

            // 5. set json to StringEntity
            StringEntity se = new StringEntity(json, "UTF-8");

            // 6. set httpPost Entity
            httpPost.setEntity(se);

            // 7. Set some headers to inform server about the type of the content
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            // 8. Execute POST request to the given URL
            HttpResponse httpResponse = httpclient.execute(httpPost);

            // 9. receive response as inputStream
            inputStream = httpResponse.getEntity().getContent();

            // 10. convert inputstream to string
            if (inputStream != null)
                result = S.convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        } catch (Exception e) {
            Log.d("InputStream", "" + e.getLocalizedMessage());
        }

        // 11. return result
        return result;
    }

    /**
     * Handles clicks in stages. The first switch acts regardless of connectivity: logout
     * confirmation, the store page, refer, notifications and Instagram. The connectivity check
     * then runs for every click, so offline these also show the connection toast. Online, a second
     * switch opens the screens available to everyone, and a third stage chooses by stored login
     * and SIGN_UP_IS_REQUIRED.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_exit:
                AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this);
                ab.setMessage(getString(R.string.msg_exit_from_account))
                        .setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                S.clearLogedIn();
                                initNormal();
                            }
                        }).setNegativeButton(R.string.btnNo, null);
                S.showCustomAlertDialog(ab.create());
                S.sendEvent("mainActivity", "clicked", "log out");
                break;
            case R.id.iv_google_play:
                final String appPackageName = getPackageName();
                try {
                    // Tries the Play Store app through a market: URI, and falls back to the web
                    // page when no activity can handle it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException ex) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                S.sendEvent("mainActivity", "clicked", "Google play");

                break;
            case R.id.iv_refer:
                startActivity(new Intent(MainActivity.this, ReferActivity.class));
                S.sendEvent("mainActivity", "clicked", "refer");
                break;
            case R.id.iv_noti:
                startActivity(new Intent(MainActivity.this, NotificationActivity.class));
                S.sendEvent("mainActivity", "clicked", "notificationActivity");
                break;
            case R.id.iv_instagram:
                final String appName = "sample_store";
                try {
                    // If nothing can open the link, the exception is swallowed and the click is
                    // still logged.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/" + appName + "/")));
                } catch (ActivityNotFoundException ex) {

                }
                S.sendEvent("mainActivity", "clicked", "Instagram");
                break;
        }

        if (S.isConnected()) {
            switch (v.getId()) {
                case R.id.btn_login:
                    startActivityForResult(new Intent(MainActivity.this, SignupActivity.class).putExtra(S.ISSIGNUP, false), 201);
                    S.sendEvent("mainActivity", "clicked", "login");
                    break;

                case R.id.btn_signup:
                    startActivityForResult(new Intent(MainActivity.this, SignupActivity.class).putExtra(S.ISSIGNUP, true), 200);
                    S.sendEvent("mainActivity", "clicked", "signUp");
                    break;
                case R.id.iv_FAQ:
                    startActivity(new Intent(MainActivity.this, FAQActivity.class));
                    S.sendEvent("mainActivity", "clicked", "FAQ");
                    break;
                case R.id.iv_enamad:
                    startActivity(new Intent(MainActivity.this, WebViewActivity.class).putExtra("type", "enamad"));
                    S.sendEvent("mainActivity", "clicked", "e-namad");
                    break;
                case R.id.iv_mellat:
                    startActivity(new Intent(MainActivity.this, WebViewActivity.class).putExtra("type", "behpardakht"));
                    S.sendEvent("mainActivity", "clicked", "beh-pardakht");
                    break;
                case R.id.iv_contact_us:
                case R.id.iv_about_us:
                    startActivity(new Intent(MainActivity.this, ContactUs.class));
                    S.sendEvent("mainActivity", "clicked", "contact us");
                    break;
                case R.id.iv_comments:
                    startActivity(new Intent(MainActivity.this, CommentActivity.class));
                    S.sendEvent("mainActivity", "clicked", "commentActivity");
                    break;
                case R.id.iv_winner:
                    startActivity(new Intent(MainActivity.this, WebViewActivity.class).putExtra("type", "winner"));
                    S.sendEvent("mainActivity", "clicked", "winner");
                    break;
            }
            // Guest mode without required sign-up: product tiles open PurchaseActivity or
            // OrderedAppActivity with ISGAME, an id and a display title. The wallet tile only
            // shows a toast that login is needed.
            if (!S.getPref(S.PREF_LOGIN, false) && !S.getPref(S.SIGN_UP_IS_REQUIRED, false)) {
                switch (v.getId()) {
                    case R.id.iv_itunes:
                        startActivity(new Intent(MainActivity.this, PurchaseActivity.class).putExtra(S.ISGAME, false).putExtra("id", S.ITUNES_ID).putExtra("title", "گیفت کارت آیتیونز"));
                        S.sendEvent("mainActivity", "clicked", "itunes-GiftCard - not login");
                        break;
                    case R.id.iv_google:
                        startActivity(new Intent(MainActivity.this, PurchaseActivity.class).putExtra(S.ISGAME, false).putExtra("id", S.GOOGLE_ID).putExtra("title", "گیفت کارت گوگل"));
                        S.sendEvent("mainActivity", "clicked", "google Gift card - not login");
                        break;
                    case R.id.iv_boom_beach:
                        startActivity(new Intent(MainActivity.this, PurchaseActivity.class).putExtra(S.ISGAME, true).putExtra("id", S.BOOM_BEACH_ID).putExtra("title", "الماس بازی بوم بیچ"));
                        S.sendEvent("mainActivity", "clicked", "boomBeach - not login");
                        break;
                    case R.id.iv_clash:
                        startActivity(new Intent(MainActivity.this, PurchaseActivity.class).putExtra(S.ISGAME, true).putExtra("id", S.CLASH_ID).putExtra("title", "جم کلش آو کلنز"));
                        S.sendEvent("mainActivity", "clicked", "clash - not login");
                        break;
                    case R.id.iv_xbox:
                        startActivity(new Intent(MainActivity.this, PurchaseActivity.class).putExtra(S.ISGAME, false).putExtra("id", "Xbox-Live").putExtra("title", "ایکس باکس لایو"));
                        S.sendEvent("mainActivity", "clicked", "Xbox-live - not login");
                        break;
                    case R.id.iv_ps:
                        startActivity(new Intent(MainActivity.this, PurchaseActivity.class).putExtra(S.ISGAME, false).putExtra("id", "PSN").putExtra("title", "شبکه پلی استیشن"));
                        S.sendEvent("mainActivity", "clicked", "PSN - not login");
                        break;
                    case R.id.iv_wallet:
                        Toast.makeText(getApplication(), getString(R.string.t_err_wallrt_login), Toast.LENGTH_SHORT).show();
                        break;
                    case R.id.iv_antivirus:
                        startActivity(new Intent(MainActivity.this, PurchaseActivity.class).putExtra(S.ISGAME, false).putExtra("id", "AtiVirus-License").putExtra("title", "لایسنس آنتی ویروس"));
                        S.sendEvent("mainActivity", "clicked", "antivirus - not login");
                        break;
                    case R.id.iv_messenger:
                        startActivity(new Intent(MainActivity.this, PurchaseActivity.class).putExtra(S.ISGAME, false).putExtra("id", "Messenger-Services").putExtra("title", "خدمات مسنجر ها"));
                        S.sendEvent("mainActivity", "clicked", "messengers - not login");
                        break;
                    case R.id.iv_other_app:
                        startActivity(new Intent(MainActivity.this, OrderedAppActivity.class).putExtra(S.ISGAME, false).putExtra("id", "Ordered-App").putExtra("title", "برنامه  درخواستی"));
                        S.sendEvent("mainActivity", "clicked", "ordered app - not login");
                        break;
                    case R.id.iv_other_game:
                        startActivity(new Intent(MainActivity.this, OrderedAppActivity.class).putExtra(S.ISGAME, true).putExtra("id", "Ordered-Game").putExtra("title", "بازی درخواستی"));
                        S.sendEvent("mainActivity", "clicked", "ordered game - not login");
                        break;
                }
            } else if (!S.getPref(S.PREF_LOGIN, false) && S.getPref(S.SIGN_UP_IS_REQUIRED, false)) {
                // Sign-up required and not logged in: every product tile and the wallet lead to
                // the sign-up/login prompt instead.
                switch (v.getId()) {
                    case R.id.iv_itunes:
                    case R.id.iv_google:
                    case R.id.iv_boom_beach:
                    case R.id.iv_clash:
                    case R.id.iv_xbox:
                    case R.id.iv_ps:
                    case R.id.iv_wallet:
                    case R.id.iv_antivirus:
                    case R.id.iv_messenger:
                    case R.id.iv_other_app:
                    case R.id.iv_other_game:

                        showSignupOrLoginAlert();
                        break;


                }
            } else if (S.getPref(S.PREF_LOGIN, false)) {
                // Logged in: the same product targets as guest mode, plus WalletActivity and the
                // account-information request on llInfo.
                switch (v.getId()) {
                    case R.id.ll_info:
                        // NO must be set before execute so onPreExecute shows the wait toast for
                        // this request.
                        NO = NO_GET_USER_INFO;
                        new PostTask().execute(NO_GET_USER_INFO);
                        break;
                    case R.id.iv_itunes:
                        startActivity(new Intent(MainActivity.this, PurchaseActivity.class).putExtra(S.ISGAME, false).putExtra("id", S.ITUNES_ID).putExtra("title", "گیفت کارت آیتیونز"));
                        S.sendEvent("mainActivity", "clicked", "itunesGiftCard - loged in");
                        break;
                    case R.id.iv_google:
                        startActivity(new Intent(MainActivity.this, PurchaseActivity.class).putExtra(S.ISGAME, false).putExtra("id", S.GOOGLE_ID).putExtra("title", "گیفت کارت گوگل"));
                        S.sendEvent("mainActivity", "clicked", "google GiftCard - loged in");
                        break;
                    case R.id.iv_boom_beach:
                        startActivity(new Intent(MainActivity.this, PurchaseActivity.class).putExtra(S.ISGAME, true).putExtra("id", S.BOOM_BEACH_ID).putExtra("title", "الماس بازی بوم بیچ"));
                        S.sendEvent("mainActivity", "clicked", "boomBeach - loged in");
                        break;
                    case R.id.iv_clash:
                        startActivity(new Intent(MainActivity.this, PurchaseActivity.class).putExtra(S.ISGAME, true).putExtra("id", S.CLASH_ID).putExtra("title", "جم کلش آو کلنز"));
                        S.sendEvent("mainActivity", "clicked", "clash - loged in");
                        break;
                    case R.id.iv_xbox:
                        startActivity(new Intent(MainActivity.this, PurchaseActivity.class).putExtra(S.ISGAME, false).putExtra("id", "Xbox-Live").putExtra("title", "ایکس باکس لایو"));
                        S.sendEvent("mainActivity", "clicked", "XBOX-live - loged in");
                        break;
                    case R.id.iv_ps:
                        startActivity(new Intent(MainActivity.this, PurchaseActivity.class).putExtra(S.ISGAME, false).putExtra("id", "PSN").putExtra("title", "شبکه پلی استیشن"));
                        S.sendEvent("mainActivity", "clicked", "PSN - loged in");
                        break;
                    case R.id.iv_wallet:
                        startActivity(new Intent(MainActivity.this, WalletActivity.class));
                        S.sendEvent("mainActivity", "clicked", "walletActivity");
                        break;
                    case R.id.iv_antivirus:
                        startActivity(new Intent(MainActivity.this, PurchaseActivity.class).putExtra(S.ISGAME, false).putExtra("id", "AtiVirus-License").putExtra("title", "لایسنس آنتی ویروس"));
                        S.sendEvent("mainActivity", "clicked", "antivirus -  loged in");
                        break;
                    case R.id.iv_messenger:
                        startActivity(new Intent(MainActivity.this, PurchaseActivity.class).putExtra(S.ISGAME, false).putExtra("id", "Messenger-Services").putExtra("title", "خدمات مسنجر ها"));
                        S.sendEvent("mainActivity", "clicked", "messengers - loged in");
                        break;
                    case R.id.iv_other_app:
                        startActivity(new Intent(MainActivity.this, OrderedAppActivity.class).putExtra(S.ISGAME, false).putExtra("id", "Ordered-App").putExtra("title", "برنامه  درخواستی"));
                        S.sendEvent("mainActivity", "clicked", "ordered app - not login");
                        break;
                    case R.id.iv_other_game:
                        startActivity(new Intent(MainActivity.this, OrderedAppActivity.class).putExtra(S.ISGAME, true).putExtra("id", "Ordered-Game").putExtra("title", "بازی درخواستی"));
                        S.sendEvent("mainActivity", "clicked", "ordered game - not login");
                        break;
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.t_err_connection), Toast.LENGTH_SHORT).show();
            S.sendEvent("mainActivity", "Toast", "not connected");
        }


    }

    /**
     * Both buttons open SignupActivity with request code 201, positive in sign-up mode and neutral
     * in login mode, so either success is handled by the 201 case of onActivityResult.
     */
    private void showSignupOrLoginAlert() {
        MaterialDialog m = new MaterialDialog.Builder(this)
                .content("لطفا برای استفاده از این بخش ثبت نام کرده یا وارد حساب کاربری خود شوید!")
                .positiveColor(0xFF7E83DE)
                .positiveText("ثبت نام")
                .neutralColor(0xFF7EDEA9)
                .neutralText("ورود")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        startActivityForResult(new Intent(MainActivity.this, SignupActivity.class).putExtra(S.ISSIGNUP, true), 201);


                    }


                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        super.onNeutral(dialog);
                        startActivityForResult(new Intent(MainActivity.this, SignupActivity.class).putExtra(S.ISSIGNUP, false), 201);



                    }
                })
                .typeface(S.yekan, S.yekan)
                .build();

        m.show();
    }

    /**
     * Hashes the string's bytes in the platform default charset with MD5 and appends each byte as
     * hex. Masking with 0xFF turns a negative byte into 0..255, e.g. -1 becomes 255 and yields
     * "ff" rather than "ffffffff". Returns an empty string if MD5 is unavailable.
     */
    public String convertToMD5(String s) {
        String digest = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(s.getBytes());
            byte[] digestf = m.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<digestf.length; i++) {
                hexString.append(Integer.toHexString(0xFF & digestf[i]));
            }
            digest=hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return digest;
    }

    /**
     * MD5 of the string as 32 lowercase hex characters via commons-codec; post() sends both
     * passwords in this form.
     */
    public String md5Hex(String data){
        return new String(Hex.encodeHex(DigestUtils.md5(data)));
    }
    /**
     * Keeps link navigation inside the web view: each URL is loaded into the same view, and
     * returning true tells the WebView the host handled it.
     */
    public class myWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

}
