/*
 * Lets a user order a gift product from the category named in the launching intent. It fetches
 * that category's products, shows a price for the chosen product and quantity, and submits the
 * order. onCreate binds the views and init starts GetProducts, which fills recievedProducts on a
 * worker thread and then fills the product spinner. Pressing the confirm button validates the form
 * and runs RequestToken, whose onPostExecute stores the token and starts SendDataToServer, which
 * calls POST. Static fields carry categoryId, token, the wallet flag and several views into the
 * static network methods, so categoryId must be set before GetProducts runs and token before POST
 * runs.
 */
package ir.fendelin.giftgift;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import ir.fendelin.giftgift.Classes.ObjectProducts;
import ir.fendelin.giftgift.Classes.S;
import ir.fendelin.giftgift.Classes.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.steamcrafted.loadtoast.LoadToast;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends Activity {

    public static int NO_TOKEN = 0;
    public static int NO_GET_PRODUCTS = 1;
    public static int NO_SEND_DATA = 2;

    /**
     * isMessenger is true when the intent "id" extra is "Messenger-Services". isLine is true when
     * the selected product's productcode is "sticker-line". Both flags steer checkIfDataEntered
     * and the custom fields that POST adds.
     */
    public static boolean isMessenger = false;
    public static boolean isLine = false;

    public static EditText etfName;
    public static EditText etlName;
    public static EditText etEmail;
    public static EditText etMobile;
    public static EditText etDesc;
    static Spinner spP;

    /**
     * POST reads these three fields and etDesc directly when building a Line sticker order, which
     * is why they are static.
     */
    public static EditText etSticker;
    public static EditText etLineId;
    public static EditText etLineNumber;

    /**
     * SendDataToServer turns the spOS selection into the OS string: position 0 becomes "Android"
     * and any other position becomes "iOS".
     */
    static Spinner spOS;
    static Spinner spC;
    Button btnCancel;
    Button btnOk;
    CheckBox cbPay;

    public static EditText etVilName;
    public static EditText etVilEmail;
    TextView tvTitle;
    TextView tvPrice;
    TextView tvDescP;
    TextView tvSticker;
    TextView tvLineId;
    TextView tvLineNumber;
    Button btnSharh;

    /**
     * wvS is static so the static setURL can load the first product's "url" into it from
     * fetchProducts.
     */
    public static WebView wvS;
    GetProducts getProductsFromServer;
    RequestToken reqTokenFromServer;
    SendDataToServer sendDataToServer;

    /**
     * Application context set in init. It is used by the static methods for toasts and by both
     * spinner adapters to inflate rows.
     */
    static Context appContext;

    /**
     * These static fields are shared by the static fetchProducts, POST and fetchToken methods and
     * are overwritten each time the activity is created.
     */
    static String cart = "";
    static ArrayList<String> text;
    static JSONArray jArray;
    /**
     * The product list shared by fetchProducts, updatePrice, the spinner listeners and
     * ProductSpinnerAdapter. The adapter holds this same list, so a spP position indexes straight
     * into it.
     */
    static ArrayList<ObjectProducts> recievedProducts;
    String id_product = "";
    String q_product = "";
    String IMEI_Product = "";

    /**
     * These three fields form a cooldown. After the order is confirmed the OK button is disabled
     * and btnActive is cleared, and the runnable restores both 2600 ms later.
     */
    Handler activeButtonHandler;
    boolean btnActive = true;
    Runnable activeBtnRunnable;

    /**
     * Progress dialog created in SendDataToServer.onPreExecute and dismissed in its onPostExecute.
     */
    ProgressDialog dialog;
    /**
     * Total last computed by updatePrice. The wallet checkbox compares the stored balance against
     * it.
     */
    int price = 0;
    /**
     * Static so the static POST can send "wallet" as the payment gateway. init resets it for each
     * new activity.
     */
    static boolean isUsingWallet = false;

    static JSONObject jObject;
    static String categoryId;
    static String token = "";
    /**
     * Taken from the S.ISGAME extra. When true, the village email and village name become required
     * fields.
     */
    private boolean isGame = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView adds content. define must run before
        // init because init uses every view it looks up.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_purchase);
        ButterKnife.inject(this);
        define();
        init();
    }

    /**
     * Binds every view field. Several of them are static and are read later by static methods and
     * worker threads.
     */
    private void define() {
        etfName = (EditText) findViewById(R.id.et_first_name);
        etlName = (EditText) findViewById(R.id.et_last_name);
        etMobile = (EditText) findViewById(R.id.et_mobile);
        etEmail = (EditText) findViewById(R.id.et_email);
        etVilName = (EditText) findViewById(R.id.et_vil_name);
        etVilEmail = (EditText) findViewById(R.id.et_vil_email);
        etDesc = (EditText) findViewById(R.id.et_desc);
        btnCancel = (Button) findViewById(R.id.btm_cancel);
        btnOk = (Button) findViewById(R.id.btm_pur);
        spC = (Spinner) findViewById(R.id.sp_count);
        spP = (Spinner) findViewById(R.id.sp_product);
        spOS = (Spinner) findViewById(R.id.sp_os);
        tvPrice = (TextView) findViewById(R.id.total_price);
        tvTitle = (TextView) findViewById(R.id.tv);
        cbPay = (CheckBox) findViewById(R.id.cb_payment);
        tvDescP = (TextView) findViewById(R.id.tv_desc_);
        tvSticker = (TextView) findViewById(R.id.tv_sticker);
        etSticker = (EditText) findViewById(R.id.et_sticker);
        tvLineId = (TextView) findViewById(R.id.tv_line_id);
        tvLineNumber = (TextView) findViewById(R.id.tv_line_number);
        etLineId = (EditText) findViewById(R.id.et_line_id);
        etLineNumber = (EditText) findViewById(R.id.et_line_number);
        wvS = (WebView) findViewById(R.id.wv_small);

        btnSharh = (Button) findViewById(R.id.btn_sharh_mahsul);
    }

    private void init() {
        // Static state outlives the activity, so it is reset here for each new instance.
        text = new ArrayList<>();
        isUsingWallet = false;

        appContext = getApplicationContext();
        // A messenger category starts with the Viber layout. The product spinner listener switches
        // to the Line layout when a "sticker-line" product is selected.
        isMessenger = getIntent().getStringExtra("id").equals("Messenger-Services");
        if (isMessenger) initViber();
        activeButtonHandler = new Handler();
        activeBtnRunnable = new Runnable() {
            @Override
            public void run() {
                btnActive = true;
                btnOk.setEnabled(true);
            }
        };
        // An AsyncTask can execute only once, so each activity creation builds its own task.
        getProductsFromServer = new GetProducts();
        if (getIntent().hasExtra("title"))
            tvTitle.setText(getIntent().getExtras().getString("title"));

        // Replaced before the fetch so products from an earlier instance are not shown again.
        recievedProducts = new ArrayList<>();

        S.SetFontViewGroup((ViewGroup) findViewById(R.id.root_layer));

        etfName.requestFocus();

        // categoryId is static so the static fetchProducts and POST methods can read it without an
        // activity instance.
        categoryId = getIntent().getExtras().getString("id");

        // The list is still empty here, so updatePrice only sets the price text to "0".
        updatePrice();

        // Started after categoryId is set, because fetchProducts reads it on the worker thread.
        getProductsFromServer.execute();

        // JavaScript is enabled for the page from the first product's "url". myWebViewClient keeps
        // link navigation inside this view.
        wvS.getSettings().setJavaScriptEnabled(true);
        wvS.getSettings().setPluginState(WebSettings.PluginState.ON);
        wvS.setWebViewClient(new myWebViewClient());

        // The quantity is the selected position plus one, so these five entries give quantities 1
        // to 5.
        spC.setAdapter(new MySpinnerAdapter(new String[]{"1", "2", "3", "4", "5"}));

        if (!getIntent().getBooleanExtra(S.ISGAME, false)) {
            initOther();
            isGame = false;
        } else {
            initGame();
            isGame = true;
        }

        // Opens WebViewActivity with the selected product's producturl. updatePrice shows this
        // button only when that URL is non-empty.
        btnSharh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent next = new Intent(getBaseContext(), WebViewActivity.class).putExtra("type", "noti");
                next.putExtra("url", recievedProducts.get(spP.getSelectedItemPosition()).producturl);
                startActivity(next);
            }
        });

        // The order starts only after four gates, in this order: form validation, the cooldown
        // flag, a network check and the user accepting the confirmation dialog.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkIfDataEntered()) {
                    if (btnActive) {
                        if (isConnected()) {
                            S.showCustomAlertDialog(
                                    new AlertDialog.Builder(PurchaseActivity.this)
                                            .setMessage(Html.fromHtml("سن من بالای <b>13</b> سال است<br><br><s>در برخی از دستگاه ها پس از تراکنش صفحه سفید میماند، اگر چنین اتفاقی برای شما روی داد، برنامه را یکبار بسته دوباره وارد شوید و از قسمت خریدهای من، خرید آخر خود را بازیابی کنید، به همین منظور اکیدا توصیه می شود در برنامه <b>ثبت نام</b> کنید.</s>"))
                                            .setNegativeButton("قبول نمیکنم", null)
                                            .setPositiveButton("قبول میکنم", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // Hides the soft keyboard through the window of the
                                                    // view that currently has focus.
                                                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                                    inputMethodManager.hideSoftInputFromWindow(PurchaseActivity.this.getCurrentFocus().getWindowToken(), 0);

                                                    // The button is disabled before the token request
                                                    // starts. The delayed runnable re-enables it after
                                                    // 2600 ms, whether or not the request chain has
                                                    // finished.
                                                    btnActive = false;
                                                    btnOk.setEnabled(false);
                                                    // A new RequestToken each time, since a task
                                                    // instance runs once. Its onPostExecute then starts
                                                    // SendDataToServer.
                                                    reqTokenFromServer = new RequestToken();
                                                    reqTokenFromServer.execute(S.url);

                                                    activeButtonHandler.postDelayed(activeBtnRunnable, 2600);
                                                }
                                            }).create());
                        } else {
                            Toast.makeText(getApplicationContext(), "لطفا اتصال خود را به اینترنت بررسی کنید", Toast.LENGTH_SHORT).show();
                        }

                    }

                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishPage();
            }
        });

        // Changing the quantity reprices the order once products exist.
        spC.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The product list stays empty until fetchProducts fills it. This check keeps
                // updatePrice from indexing into an empty list.
                if (recievedProducts.size() > 0)
                    updatePrice();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                if (recievedProducts.size() > 0)
                    updatePrice();
            }
        });

        // For messenger categories the selected product decides the layout and the validation
        // rules. A "sticker-line" product shows the Line fields and sets isLine, and any other
        // product returns to the Viber layout.
        spP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if (recievedProducts.size() > 0)
                    updatePrice();
                if (isMessenger) {
                    if (recievedProducts.get(pos).productcode.equals("sticker-line")) {
                        isLine = true;
                        initLine();
                    } else {
                        isLine = false;
                        initViber();

                    }
                }
            }

            // With nothing selected, the first product decides the layout.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (recievedProducts.size() > 0)
                    updatePrice();
                if (isMessenger) {
                    if (recievedProducts.get(0).productcode.equals("sticker-line")) {
                        initLine();
                        isLine = true;
                    } else {
                        isLine = false;
                        initViber();

                    }
                }
            }
        });
        // For non-game categories the OS row is hidden in every branch. Google and iTunes
        // categories still get the two-entry adapter, and iTunes preselects position 1 so
        // SendDataToServer sends "iOS". Game categories show the row, with position 0 ("Android")
        // selected by default.
        if (!isGame){
            if (categoryId.equals(S.GOOGLE_ID)) {
                spOS.setAdapter(new MySpinnerAdapter(new String[]{"اندروید","iOS"}));
                ((LinearLayout) spOS.getParent()).setVisibility(View.GONE);
            } else if (categoryId.equals(S.ITUNES_ID)) {
                spOS.setAdapter(new MySpinnerAdapter(new String[]{"اندروید","iOS"}));
                spOS.setSelection(1);
                ((LinearLayout) spOS.getParent()).setVisibility(View.GONE);
            } else {
                ((LinearLayout) spOS.getParent()).setVisibility(View.GONE);
            }
        }else{
            spOS.setAdapter(new MySpinnerAdapter(new String[]{"اندروید","iOS"}));
        }

        // The wallet can be used only by a logged-in user whose stored balance is at least the
        // current price. A failure shows error 1 or 2, and dismissing that dialog unchecks the
        // box. Otherwise isUsingWallet follows the checkbox.
        cbPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!S.getPref(S.PREF_LOGIN, false)) {
                    ShowPayError(1);
                } else if (S.getPref(S.REFPOINT, 0) < price) {
                    ShowPayError(2);
                } else {
                    if (cbPay.isChecked())
                        isUsingWallet = true;
                    else
                        isUsingWallet = false;
                }
            }
        });

    }

    /**
     * Code 1 selects the login message and code 2 the balance message. Any other code gets a
     * generic error. The button clears both the checkbox and the wallet flag.
     */
    private void ShowPayError(int errorCode) {
        AlertDialog.Builder ab = new AlertDialog.Builder(PurchaseActivity.this);
        ab.setMessage(
                errorCode == 1 ? "لطفا برای استفاده از این قابلیت وارد حساب کاربری خود شوید" :
                        errorCode == 2 ? "موجودی شما کافی نیست" : "خطا!"
        );
        ab.setPositiveButton("دیدم", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                cbPay.setChecked(false);
                isUsingWallet = false;
            }
        });
        S.showCustomAlertDialog(ab.create());
    }

    /**
     * Price is the selected product's price times the quantity. For example, a product price of
     * 5000 with quantity position 2 gives 5000 × 3 = 15000. The description text and the detail
     * button are shown only when their fields are non-empty. Any exception is printed and leaves
     * the earlier display unchanged.
     */
    private void updatePrice() {
        try {
            if (recievedProducts.size() > 0) {
                price = recievedProducts.get(spP.getSelectedItemPosition()).price * (spC.getSelectedItemPosition() + 1);
                tvPrice.setText(S.getdecformat(String.valueOf(price)));
                if (recievedProducts.get(spP.getSelectedItemPosition()) != null && !TextUtils.isEmpty(recievedProducts.get(spP.getSelectedItemPosition()).description)) {
                    tvDescP.setVisibility(View.VISIBLE);
                    tvDescP.setText(recievedProducts.get(spP.getSelectedItemPosition()).description);
                } else tvDescP.setVisibility(View.GONE);

                if (recievedProducts.get(spP.getSelectedItemPosition()) != null && !TextUtils.isEmpty(recievedProducts.get(spP.getSelectedItemPosition()).producturl)) {
                    btnSharh.setVisibility(View.VISIBLE);
                } else btnSharh.setVisibility(View.GONE);
            } else {
                tvPrice.setText("0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when an active network exists and reports itself as connected.
     */
    public boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The first empty or invalid field gets a toast and the focus, and the method returns false.
     * Non-messenger orders need names, mobile and a valid email, plus village email and name for
     * games. Line orders need mobile, a valid email, the recipient's number and id, and a sticker
     * name. Other messenger orders pass with no checks.
     */
    private boolean checkIfDataEntered() {

        if (!isMessenger) {
            if (TextUtils.isEmpty(etfName.getText().toString())) {
                Toast.makeText(getApplicationContext(), "لطفا نام را وارد کنید", Toast.LENGTH_SHORT).show();
                etfName.requestFocus();
                return false;
            }
            if (TextUtils.isEmpty(etlName.getText().toString())) {
                Toast.makeText(getApplicationContext(), "لطفا نام خانوادگی خودرا وارد کنید", Toast.LENGTH_SHORT).show();
                etlName.requestFocus();
                return false;
            }

            if (TextUtils.isEmpty(etMobile.getText().toString())) {
                Toast.makeText(getApplicationContext(), "لطفا شماره همراه خود را وارد کنید", Toast.LENGTH_SHORT).show();
                etMobile.requestFocus();
                return false;
            }

            if (TextUtils.isEmpty(etEmail.getText().toString())) {
                Toast.makeText(getApplicationContext(), "لطفا پست الکترونیک خودرا وارد کنید", Toast.LENGTH_SHORT).show();
                etEmail.requestFocus();
                return false;
            }
            if (!S.isEmailValid(etEmail.getText().toString())) {
                Toast.makeText(appContext, "لطفا ایمیل خود را به درستی وارد کنید", Toast.LENGTH_LONG).show();
                etEmail.requestFocus();
                return false;
            }

            if (isGame && TextUtils.isEmpty(etVilEmail.getText().toString())) {
                Toast.makeText(getApplicationContext(), "لطفا ایمیل متصل به دهکده را وارد کنید", Toast.LENGTH_SHORT).show();
                etVilEmail.requestFocus();
                return false;
            }

            if (isGame && !S.isEmailValid(etVilEmail.getText().toString())) {
                Toast.makeText(appContext, "لطفا ایمیل متصل به دهکده خود را به درستی وارد کنید", Toast.LENGTH_LONG).show();
                etVilEmail.requestFocus();
                return false;
            }

            if (isGame && TextUtils.isEmpty(etVilName.getText().toString())) {
                Toast.makeText(getApplicationContext(), "لطفا نام دهکده خود را وارد کنید", Toast.LENGTH_SHORT).show();
                etVilName.requestFocus();
                return false;
            }
        }
        if (isMessenger && isLine) {
            if (TextUtils.isEmpty(etMobile.getText().toString())) {
                Toast.makeText(getApplicationContext(), "لطفا شماره همراه خود را وارد کنید", Toast.LENGTH_SHORT).show();
                etMobile.requestFocus();
                return false;
            }

            if (TextUtils.isEmpty(etEmail.getText().toString())) {
                Toast.makeText(getApplicationContext(), "لطفا ایمیل خود را وارد کنید", Toast.LENGTH_SHORT).show();
                etEmail.requestFocus();
                return false;
            }
            if (!S.isEmailValid(etEmail.getText().toString())) {
                Toast.makeText(appContext, "لطفا ایمیل خود را به درستی وارد کنید", Toast.LENGTH_LONG).show();
                etEmail.requestFocus();
                return false;
            }
            // These Line checks trim first, so whitespace-only input fails here, unlike the
            // TextUtils.isEmpty checks above.
            if (etLineNumber.getText().toString().trim().length() == 0) {
                Toast.makeText(appContext, "لطفا شماره موبایل شخص گیرنده استیکر را وارد کنید", Toast.LENGTH_SHORT).show();
                etLineNumber.requestFocus();
                return false;
            }
            if (etLineId.getText().toString().trim().length() == 0) {
                Toast.makeText(appContext, "لطفا آی دی لاین شخص گیرنده استیکر را وارد کنید", Toast.LENGTH_SHORT).show();
                etLineId.requestFocus();
                return false;
            }
            if (etSticker.getText().toString().trim().length() == 0) {
                Toast.makeText(appContext, "لطفا نام استیکر مورد نظر را وارد کنید", Toast.LENGTH_SHORT).show();
                etSticker.requestFocus();
                return false;
            }
        }

        return true;
    }

    /**
     * Hides the village rows through their parent containers, which are cast to LinearLayout, and
     * keeps the description field visible.
     */
    private void initOther() {
        ((LinearLayout) etVilEmail.getParent()).setVisibility(View.GONE);
        ((LinearLayout) etVilName.getParent()).setVisibility(View.GONE);
        findViewById(R.id.et_desc).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_desc).setVisibility(View.VISIBLE);
    }

    /**
     * Shows the Line recipient fields, hides both game rows, and relabels the description as an
     * optional gift message.
     */
    private void initLine() {
        findViewById(R.id.ll_line).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_game).setVisibility(View.GONE);
        findViewById(R.id.ll_game2).setVisibility(View.GONE);
        findViewById(R.id.et_desc).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_desc).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_desc)).setText("متن پیغام هدیه (اختیاری): ");
    }

    /**
     * Hides the Line and game rows and keeps only the description field visible.
     */
    private void initViber() {
        findViewById(R.id.ll_line).setVisibility(View.GONE);
        findViewById(R.id.ll_game).setVisibility(View.GONE);
        findViewById(R.id.ll_game2).setVisibility(View.GONE);
        findViewById(R.id.et_desc).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_desc).setVisibility(View.VISIBLE);
    }

    /**
     * Shows both game rows and the description field.
     */
    private void initGame() {
        findViewById(R.id.ll_game).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_game2).setVisibility(View.VISIBLE);
        findViewById(R.id.et_desc).setVisibility(View.VISIBLE);
        findViewById(R.id.tv_desc).setVisibility(View.VISIBLE);
    }


    /**
     * Builds a CompleteOrder request from user, the static token, categoryId, the wallet flag and
     * the Line fields, and returns the raw response body. The cart holds one item, for example
     * {"id":12,"q":2}. If anything throws, including parsing a token that is not JSON, the error
     * is logged and "" is returned, which SendDataToServer then reports as an error.
     */
    public static String POST(String url, User user) {
        InputStream inputStream;
        String result = "";
        try {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);

            JSONObject object = new JSONObject();

            object.put("id", user.productId);
            object.put("q", user.quantity);
            cart = "{\"cart\":[" + object.toString() + "],";


            JSONArray cartArray = new JSONArray();
            try {
                cartArray.put(object);
            } catch (Exception e) {
                e.printStackTrace();
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("cart", cartArray);
            jsonObject.accumulate("action", "CompleteOrder");
            jsonObject.accumulate("firstname", user.fName);
            jsonObject.accumulate("lastname", user.lName);
            jsonObject.accumulate("mobilephone", user.mobile);
            jsonObject.accumulate("email", user.email);
            jsonObject.accumulate("desc", user.desc);
            jsonObject.accumulate("IMEI", S.getIMEI());
            // If the token response is empty, no "token" field is added and the order request is
            // still sent. This runs on the worker thread, so the toast is shown on the main one.
            if (!TextUtils.isEmpty(token))
                jsonObject.accumulate("token", new JSONObject(token).getString("token"));
            else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(appContext, "ERROR", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // usercustomfields is always sent. It is an empty object unless this is one of the two
            // named games or a Line sticker order.
            JSONObject gamejson = new JSONObject();
            // The village name is sent under a different key for each of the two games. Both games
            // also send the connected email and the OS string.
            if (categoryId.equals(S.CLASH_ID) || categoryId.equals(S.BOOM_BEACH_ID)) {
                if (categoryId.equals(S.BOOM_BEACH_ID))
                    gamejson.accumulate("yourbeachtitle", user.vilName);
                else if (categoryId.equals(S.CLASH_ID))
                    gamejson.accumulate("yourclantitle", user.vilName);
                gamejson.accumulate("connected_email", user.vilEmail);
                gamejson.accumulate("device_os", user.OS);


            }
            if (isMessenger && isLine) {
                gamejson.accumulate("giftmessage", etDesc.getText().toString());
                gamejson.accumulate("stickername", etSticker.getText().toString());
                gamejson.accumulate("lineid", etLineId.getText().toString());
                gamejson.accumulate("number", etLineNumber.getText().toString());
            }
            jsonObject.accumulate("usercustomfields", gamejson);
            // An empty gateway string is sent when the wallet is not used.
            jsonObject.accumulate("paymentgateway", isUsingWallet ? "wallet" : "");

            String json = jsonObject.toString();


            StringEntity se = new StringEntity(json, "UTF-8");

            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            // Runs on the SendDataToServer worker thread. The call blocks until the server answers
            // or throws.
            HttpResponse httpResponse = httpclient.execute(httpPost);

            inputStream = httpResponse.getEntity().getContent();

            if (inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        } catch (Exception e) {
            Log.d("InputStream", "" + e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * Joins lines with no separator, so any line breaks in the body are dropped. The reader uses
     * the platform default charset.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;

    }

    /**
     * Posts the action getProductListByCategoryId. Each parsed product is appended to
     * recievedProducts.
     */
    public static String fetchProducts() {
        // Returns "" if the request throws and "Did not work!" if there is no content stream.
        // Neither is a JSON array, so nothing is added to the list.
        InputStream inputStream;
        String result = "";
        try {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(S.url);

            String json = "";

            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("id", categoryId);
            jsonObject.accumulate("action", "getProductListByCategoryId");
            jsonObject.accumulate("IMEI", S.getIMEI());

            json = jsonObject.toString();

            StringEntity se = new StringEntity(json, "UTF-8");

            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            HttpResponse httpResponse = httpclient.execute(httpPost);

            inputStream = httpResponse.getEntity().getContent();

            if (inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        } catch (Exception e) {
            Log.d("InputStream", "" + e.getLocalizedMessage());
        }

        // Products are appended in response order, so the spinner order matches the server's. A
        // missing field throws and stops the loop, but products added before it stay in the list.
        try {
            jArray = new JSONArray(result);
            ObjectProducts o;
            JSONObject j;
            for (int i = 0; i < jArray.length(); i++) {
                j = jArray.getJSONObject(i);
                o = new ObjectProducts();
                // Only the first element is checked for a page "url", which is loaded into wvS.
                if (i == 0)
                    try {
                        if (j.has("url") && !TextUtils.isEmpty(j.getString("url"))) {
                            setURL(j.getString("url"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                o.name = j.getString("title");
                // Integer division truncates, so a server price of 12345 becomes 1234.
                o.price = j.getInt("price") / 10;
                o.productId = j.getInt("id");
                o.description = j.getString("description");
                o.productcode=j.getString("productcode");
                o.producturl = j.getString("producturl");
                recievedProducts.add(o);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * fetchProducts runs on the AsyncTask worker thread, so loading the URL is posted to the
     * WebView's own thread instead of being called directly.
     */
    private static void setURL(final String url) {
        // post queues the load on the WebView's thread.
        wvS.post(new Runnable() {
            @Override
            public void run() {
                wvS.loadUrl(url);
            }
        });

    }


    /**
     * Loads the product list. A LoadToast shows while fetchProducts runs on a worker thread. If
     * the result is not a JSON array, onPostExecute shows an error and closes the activity. An
     * empty array keeps the activity open with an empty product spinner.
     */
    public class GetProducts extends AsyncTask<Void, Void, String> {

        LoadToast lt ;

        public GetProducts() {
            lt= new LoadToast(PurchaseActivity.this);
        }

        @Override
        protected void onPreExecute() {
            lt.setText("چند لحظه...");
            lt.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchProducts();
        }

        @Override
        protected void onPostExecute(String s) {
            try {
                JSONArray k = new JSONArray(s);
                if (k.length() > 0) {
                    lt.success();
                }
                // Runs on the main thread after the worker has finished adding products, so the
                // adapter sees the complete list.
                refreshSp();

            } catch (Exception e) {
                lt.error();
                Toast.makeText(appContext, "در حال حاضر این قسمت فاقد محصول است", Toast.LENGTH_SHORT).show();
                finish();
            }


            super.onPostExecute(s);
        }
    }

    /**
     * Sets a new adapter over the shared list, so the spinner positions match recievedProducts
     * indices.
     */
    private void refreshSp() {
        spP.setAdapter(new ProductSpinnerAdapter(recievedProducts));
    }

    /**
     * Each row shows the product name, its formatted price and the currency word. getItemId
     * returns productId, which SendDataToServer sends as the ordered product. Each call inflates a
     * new row and ignores convertView.
     */
    public class ProductSpinnerAdapter extends BaseAdapter {
        ArrayList<ObjectProducts> items;

        public ProductSpinnerAdapter(ArrayList<ObjectProducts> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).productId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(appContext, R.layout.sp_items, null);
            TextView tv = (TextView) view.findViewById(R.id.tv);
            tv.setText(items.get(position).name + " " + S.getdecformat("" + items.get(position).price) + " تومان");
            S.setTypeFace(tv);
            return view;
        }


        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(appContext, R.layout.sp_items, null);
            TextView tv = (TextView) view.findViewById(R.id.tv);
            view.setPadding(10, (int) appContext.getResources().getDimension(R.dimen.m10dp), 10, (int) appContext.getResources().getDimension(R.dimen.m10dp));
            tv.setText(items.get(position).name + " " + S.getdecformat("" + items.get(position).price) + " تومان");
            S.setTypeFace(tv);
            return view;
        }

    }

    /**
     * Shows fixed labels only. getItem returns null and getItemId returns 0, so callers read the
     * selection by position.
     */
    private class MySpinnerAdapter extends BaseAdapter {
        String[] items;

        public MySpinnerAdapter(String[] items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int index) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(getApplicationContext(), R.layout.sp_items, null);
            TextView tv = (TextView) view.findViewById(R.id.tv);
            tv.setText(items[position]);
            tv.setSingleLine();
            S.setTypeFace(tv);
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = View.inflate(getApplicationContext(), R.layout.sp_items, null);
            TextView tv = (TextView) view.findViewById(R.id.tv);
            view.setPadding((int) appContext.getResources().getDimension(R.dimen.m15dp), (int) appContext.getResources().getDimension(R.dimen.m10dp), (int) appContext.getResources().getDimension(R.dimen.m15dp), (int) appContext.getResources().getDimension(R.dimen.m10dp));
            tv.setText(items[position]);
            S.setTypeFace(tv);
            return view;
        }
    }

    /**
     * The first of the two chained tasks. onPostExecute runs on the main thread, so token is set
     * before SendDataToServer starts, and POST always uses the token from this round.
     */
    public class RequestToken extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {

            return fetchToken(strings[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            // The raw response text from fetchToken is stored as is. POST later parses it as a JSON
            // object and reads its "token" field.
            token = s;
            super.onPostExecute(s);
            sendDataToServer = new SendDataToServer();
            sendDataToServer.execute(S.url);
        }
    }

    /**
     * Second task in the chain. It shows a non-cancelable progress dialog, posts the order through
     * POST, and then either opens the payment page or reports the error.
     */
    private class SendDataToServer extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(PurchaseActivity.this);
            dialog.setMessage("در حال ارسال درخواست...");
            dialog.setCancelable(false);

            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface arg0, int keyCode,
                                     KeyEvent event) {
                    // The dialog is not cancelable, so the back key is handled here to dismiss it.
                    // Returning false leaves the key event unconsumed.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                    }
                    return false;
                }

            });

            S.showCustomAlertDialog(dialog);
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... strings) {

            // The form values are copied into a User object so POST can build the request from it.
            User user = new User();
            user.fName = etfName.getText().toString();
            user.lName = etlName.getText().toString();
            user.desc = etDesc.getText().toString();
            user.email = etEmail.getText().toString();
            user.mobile = etMobile.getText().toString();
            user.vilEmail = etVilEmail.getText().toString();
            user.vilName = etVilName.getText().toString();
            user.OS = spOS.getSelectedItemPosition() == 0 ? "Android" : "iOS";

            // The selected id comes from ProductSpinnerAdapter.getItemId, which returns the product's
            // productId. The value sent to the server is therefore the server id, not the list
            // position.
            user.productId = (int) spP.getSelectedItemId();
            // Position plus one, matching the quantity shown in the price.
            user.quantity = spC.getSelectedItemPosition() + 1;

            return POST(strings[0], user);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            JSONObject resultObject = new JSONObject();
            try {
                // If the response is not JSON, resultObject stays empty. Both getString calls
                // below then throw, and an error toast is shown.
                resultObject = new JSONObject(s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            dialog.dismiss();
            sendDataToServer.cancel(true);
            reqTokenFromServer.cancel(true);
            try {
                // A "token" field in the response means the order was accepted. Its value goes to
                // WebViewActivity and this screen closes. If the field is missing, the catch below
                // handles the error.
                startActivity(new Intent(PurchaseActivity.this, WebViewActivity.class).putExtra("token", resultObject.getString("token")));
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    // The server message is shown only when "status" is exactly "failed". Any
                    // other status shows an error toast.
                    if (resultObject.getString("status").equals("failed")) {
                        AlertDialog.Builder ab = new AlertDialog.Builder(PurchaseActivity.this);
                        ab.setMessage(Html.fromHtml(resultObject.getString("message")));
                        ab.setTitle("خطا!");
                        ab.setNeutralButton("دیدم", null);
                        ab.setCancelable(false);
                        S.showCustomAlertDialog(ab.create());
                    } else
                        Toast.makeText(getApplicationContext(), "خطا!", Toast.LENGTH_SHORT).show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    Toast.makeText(getApplicationContext(), "خطا!", Toast.LENGTH_SHORT).show();

                }

            }
        }
    }

    /**
     * Loads every followed link in the same view, and returns true so the WebView does not handle
     * the URL itself.
     */
    public class myWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }






    /**
     * Posts {"action":"RequestToken"} and returns the raw body. It returns "" on an exception and
     * "Did not work!" when there is no content stream. POST later parses this text as a JSON
     * object.
     */
    public static String fetchToken(String url) {
        InputStream inputStream;
        String result = "";
        try {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);

            String json = "";

            JSONObject jsonObject = new JSONObject();
            jsonObject.accumulate("action", "RequestToken");

            json = jsonObject.toString();

            StringEntity se = new StringEntity(json, "UTF-8");

            httpPost.setEntity(se);
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            HttpResponse httpResponse = httpclient.execute(httpPost);

            inputStream = httpResponse.getEntity().getContent();

            if (inputStream != null)
                result = convertInputStreamToString(inputStream);
            else
                result = "Did not work!";

        } catch (Exception e) {
            Log.d("InputStream", "" + e.getLocalizedMessage());
        }
        return result;

    }

    /**
     * The back key asks for confirmation instead of closing at once.
     */
    @Override
    public void onBackPressed() {
        finishPage();
    }

    /**
     * Shared by the cancel button and the back key. The activity finishes only when the user
     * chooses the positive button.
     */
    private void finishPage() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setMessage("برای خروج اطمینان دارید؟")
                .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).setNegativeButton("خیر", null);

        S.showCustomAlertDialog(ab.create());
    }
}
