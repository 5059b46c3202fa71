/*
 * Lets the user price an item and then order it through JSON POST requests to S.url, run off the
 * UI thread. init starts a CheckLogin request whose reply passes the wallet value to
 * S.setPref(S.REFPOINT, ...); the price button sends CalculateAmount, whose reply fills
 * receivedPrice, wage and totalPrice; the purchase button fetches a token with RequestToken, which
 * then sends SubmitCustomizedCart and opens WebViewActivity on success. NO picks the request Post
 * builds and how PostTask reads the reply, changedPrice and pricedAmount block purchase until the
 * amount in etPrice has been priced, and totalPrice checked against S.REFPOINT decides whether the
 * wallet checkbox may stay on.
 */
package ir.fendelin.giftgift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.MaterialDialog;

import ir.fendelin.giftgift.Classes.S;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;

import net.steamcrafted.loadtoast.LoadToast;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for btnPrice, btnCancel and btnPur; onClick tells them apart by view
 * id.
 */
public class OrderedAppActivity extends Activity implements View.OnClickListener {


    EditText etDesc;

    Button btnPur,
            btnCancel;
    EditText etPrice;
    @InjectView(R.id.btn_price)
    Button btnPrice;
    @InjectView(R.id.cb_payment)
    CheckBox cbPay;
    @InjectView(R.id.sp_count)
    Spinner spC;

    static Context appContext;
    /**
     * Set from the wallet checkbox and read by Post to choose the paymentgateway value of the
     * order.
     */
    public boolean isUsingWallet;
    TextView tvCalculated;
    /**
     * receivedPrice and wage come from the last successful price reply; totalPrice is recomputed
     * from them whenever the price reply arrives or the quantity changes.
     */
    BigDecimal totalPrice = BigDecimal.ZERO, receivedPrice = BigDecimal.ZERO, wage = BigDecimal.ZERO;
    /**
     * NO selects what Post() sends and how PostTask handles the reply. Each PostTask keeps the NO
     * it was started with, so NO must be set before each PostTask is started.
     */
    int NO = 0, NO_GET_PRICE = 1, NO_SEND = 2, NO_CHECK_LOGIN = 3;
    /**
     * Purchase is allowed only while this is false; it starts true, so nothing can be ordered
     * before a price reply or the text watcher clears it.
     */
    boolean changedPrice = true;
    /**
     * The amount last sent for pricing, compared with etPrice's text to tell whether the shown
     * price still matches the field.
     */
    BigDecimal pricedAmount = BigDecimal.ZERO;
    LoadToast loadToast;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_app_logedin);
        // Must run before define and init, since init uses the injected btnPrice, cbPay and spC.
        ButterKnife.inject(this);
        define();
        init();
    }

    private void define() {
        btnPur = (Button) findViewById(R.id.btn_pur);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        etDesc = (EditText) findViewById(R.id.et_desc);
        etPrice = (EditText) findViewById(R.id.et_price);
        tvCalculated = (TextView) findViewById(R.id.tv_calculated_price);
    }

    private void init() {
        // Only shows a dialog when not logged in; init carries on either way, so the CheckLogin
        // request below still runs.
        checkIfUserLogined();
        ((TextView) findViewById(R.id.tv)).setText(getIntent().getExtras().getString("title"));
        // PostTask reads NO when it is constructed, so NO has to be set before the new PostTask()
        // call.
        NO = NO_CHECK_LOGIN;
        new PostTask().execute();
        // MySpinnerAdapter.getDropDownView reads appContext, so it is assigned before the adapter
        // is set on spC.
        appContext = getApplicationContext();
        loadToast = new LoadToast(this);
        btnPrice.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnPur.setOnClickListener(this);
        etPrice.addTextChangedListener(new TextWatcher() {

            boolean busy = false;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // Guards against re-entry while this handler is running; it is reset both on
                    // the normal path and in the catch.
                    if (!busy) {
                        busy = true;
                        String t = editable.toString();
                        // Empty text leaves changedPrice as it was.
                        if (t.length() > 0) {
                            // compareTo ignores scale, so after pricing "10", typing "10.0" counts
                            // as unchanged and clears changedPrice, while "10.5" sets it.
                            if (pricedAmount.compareTo(new BigDecimal(t)) != 0) {
                                changedPrice = true;
                            } else changedPrice = false;
                        }
                        busy = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Text that is no amount can't have been priced.
                    changedPrice = true;
                    busy = false;
                }
            }
        });

        // Spinner positions 0 to 4 map to quantities 1 to 5.
        final String items[] = new String[]{"1", "2", "3", "4", "5"};

        spC.setAdapter(new MySpinnerAdapter(items));
        spC.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 means a quantity of 1.
                count = i + 1;
                // With receivedPrice 12000, wage 3000 and the third item picked (count 3), this
                // gives 15000 / 10 = 1500, times 3 = 4500.
                totalPrice = receivedPrice.add(wage).divide(new BigDecimal(10)).multiply(new BigDecimal(count));
                tvCalculated.setText(S.getdecformat(totalPrice) + " تومان");
                // A larger quantity can push totalPrice above the S.REFPOINT value, in which case
                // the wallet option is turned off and the user is told with a toast.
                if (cbPay.isChecked() && totalPrice.intValue() > S.getPref(S.REFPOINT, 0)) {
                    cbPay.setChecked(false);
                    isUsingWallet = false;
                    Toast.makeText(getApplicationContext(), "موجودی کیف پول شما کافی نیست، روش عادی انتخاب گشت.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        cbPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When not logged in or short of balance the box stays in its new state until the
                // error dialog's button unchecks it; otherwise isUsingWallet follows the checkbox.
                if (!S.getPref(S.PREF_LOGIN, false)) ShowPayError(1);
                else if (S.getPref(S.REFPOINT, 0) < totalPrice.intValue()) ShowPayError(2);
                else if (cbPay.isChecked()) isUsingWallet = true;
                else isUsingWallet = false;
            }
        });
        S.SetFontViewGroup((ViewGroup) findViewById(R.id.root_layer));
    }

    /**
     * Called with 1 when not logged in and 2 when the S.REFPOINT value is below totalPrice; any
     * other value gets a third, generic message.
     */
    private void ShowPayError(int errorType) {

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setMessage(errorType == 1 ? "لطفا برای استفاده از این قابلیت وارد حساب کاربری خود شوید" :
                errorType == 2 ? "موجودی شما کافی نیست!" : "خطا!");
        ab.setPositiveButton("دیدم", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Whatever the error, closing the dialog leaves the wallet option off.
                cbPay.setChecked(false);
                isUsingWallet = false;
            }
        });
        S.showCustomAlertDialog(ab.create());
    }

    private void checkIfUserLogined() {

        // The dialog cannot be dismissed without its button, and pressing that button closes the
        // activity after a 100 ms delay.
        if (!S.getPref(S.PREF_LOGIN, false)) {
            new MaterialDialog.Builder(this)
                    .content("دوست عزیز، برای استفاده از این قسمت باید وارد حساب کاربری خود شوید، " +
                            "چرا که پیگیری سفارش درخواستی شما در این صورت مطمئن تر صورت خواهد گرفت.")
                    .positiveColor(Color.parseColor("#00A318"))
                    .cancelable(false)
                    .positiveText("\u062f\u06cc\u0640\u0640\u0640\u0640\u062f\u0645")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            }, 100);
                        }
                    })
                    .typeface("yekan.ttf", "yekan.ttf")
                    .show();
        }
    }

    /**
     * Holds the raw JSON reply of fetchToken, set by RequestToken and read by Post when NO is
     * NO_SEND.
     */
    String token;

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.btn_pur:

                // A description is required before anything is sent.
                if (etDesc.getText().toString().length() == 0)
                    Toast.makeText(getApplicationContext(), "برای اطلاع رسانی به بخش پشتیبانی از نوع محصول درخواستی، لطفا توضیح مربوط به محصول را وارد کنید", Toast.LENGTH_LONG).show();
                else {
                    NO = NO_SEND;
                    // Purchase goes through only when etPrice still matches the last priced
                    // amount; otherwise the user is asked to price again.
                    if (!changedPrice) {
                        new RequestToken().execute();
                    } else
                        Toast.makeText(getApplicationContext(), "لطفا مبلغ درخواستی را با لمس دکمه برآورد هزینه بروز کنید", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_cancel:
                finishPage();
                break;
            case R.id.btn_price:
                // The blank check trims but the parse does not, so " 5" passes here and then fails
                // in new BigDecimal with the toast below.
                if (etPrice.getText().toString().trim().length() != 0) {
                    try {
                        pricedAmount = new BigDecimal(etPrice.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(getApplicationContext(), "لطفا مبلغ آیتم مورد نظر را به دلار وارد کنید", Toast.LENGTH_SHORT).show();
                        // Leaves the switch with no request started and pricedAmount unchanged.
                        break;
                    }
                    // Keeps purchase blocked until the price reply sets changedPrice again.
                    changedPrice = true;
                    NO = NO_GET_PRICE;
                    new PostTask().execute();
                } else {
                    Toast.makeText(getApplicationContext(), "لطفا مبلغ آیتم مورد نظر را به دلار وارد کنید", Toast.LENGTH_SHORT).show();
                    etPrice.requestFocus();
                }
                break;
        }
    }

    /**
     * Asks for confirmation; only the positive button finishes the activity.
     */
    private void finishPage() {
        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setMessage("برای خروج اطمینان دارید؟");
        ab.setPositiveButton("بله", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        }).setNegativeButton("خیر", null);
        S.showCustomAlertDialog(ab.create());
    }


    /**
     * Quantity from the spinner, 1 to 5; used with the price reply to compute totalPrice.
     */
    public int count = 1;

    /**
     * Builds the request body from NO. On any exception it returns "", which the reply parsing in
     * PostTask rejects.
     */
    public String Post(int NO) {
        String result = "";

        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(S.url);

            JSONObject json = new JSONObject();
            // Each request kind sends its own action and fields; all of them go to the same URL.
            if (NO == NO_GET_PRICE) {
                json.accumulate("action", "CalculateAmount");
                json.accumulate("amount", etPrice.getText().toString());
                json.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN, ""));
            } else if (NO == NO_SEND) {
                json.accumulate("action", "SubmitCustomizedCart");
                json.accumulate("comment", etDesc.getText().toString());
                json.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN, ""));
                json.accumulate("amount", etPrice.getText().toString());
                // Quantity is taken from the spinner position directly, giving the same 1 to 5
                // range as count.
                json.accumulate("quantity", spC.getSelectedItemPosition() + 1);
                json.accumulate("IMEI", S.getIMEI());
                // Parses the token reply; if it is not JSON or lacks "token", the exception is
                // caught below and Post returns "".
                json.accumulate("token", new JSONObject(token).getString("token"));
                // An empty paymentgateway is sent when the wallet is not used.
                if (!isUsingWallet) json.accumulate("paymentgateway", "");
                else json.accumulate("paymentgateway", "wallet");
            } else if (NO == NO_CHECK_LOGIN) {
                json.accumulate("action", "CheckLogin");
                json.accumulate("token", S.getPref(S.LOGIN_TOKEN, ""));
            }

            String toJson = json.toString();

            StringEntity se = new StringEntity(toJson, "UTF-8");

            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            httpPost.setEntity(se);

            // Execute POST request to the given URL
            HttpResponse httpResponse = httpClient.execute(httpPost);

            // receive response as inputStream
            InputStream inputStream = httpResponse.getEntity().getContent();

            // convert inputstream to string
            if (inputStream != null) result = convertInputStreamToString(inputStream);
            else result = "failed";

        } catch (Exception e) {
            // Any failure, such as no network or an unparsable token, leaves result as "".
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Lines are joined without separators, which is harmless for JSON; bytes are decoded with the
     * platform default charset.
     */
    private static String convertInputStreamToString(InputStream inputStream)
            throws IOException {
        BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        inputStream.close();
        return result;
    }

    /**
     * First step of a purchase: gets a fresh token, then hands off to a NO_SEND PostTask.
     */
    public class RequestToken extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadToast.setText("چند لحظه...");
            loadToast.setBackgroundColor(Color.parseColor("#ccffffff"));
            // btnPur stays disabled until the NO_SEND reply is handled, so a second tap cannot
            // start another order meanwhile.
            btnPur.setEnabled(false);
            loadToast.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchToken();
        }

        @Override
        protected void onPostExecute(String string) {
            // Stored before the PostTask starts, because Post reads token on the background
            // thread.
            token = string;
            super.onPostExecute(string);
            // Set again here right before construction, since that is the value the new PostTask
            // captures.
            NO = NO_SEND;
            new PostTask().execute();
        }
    }

    /**
     * Static and free of activity state; it only returns the server's raw reply text.
     */
    public static String fetchToken() {
        String result = "";

        try {

            // create HttpClient
            HttpClient httpclient = new DefaultHttpClient();

            // make POST request to the given URL
            HttpPost httpPost = new HttpPost(S.url);

            JSONObject json = new JSONObject();

            json.accumulate("action", "RequestToken");

            String toJson = json.toString();

            // wrap the JSON string in a StringEntity
            StringEntity se = new StringEntity(toJson, "UTF-8");

            // set StringEntity as the request body
            httpPost.setEntity(se);

            // set httpPost Header
            httpPost.setHeader("Accept", "application/json");
            httpPost.setHeader("Content-type", "application/json");

            // Execute POST request to the given URL
            HttpResponse httpResponse = httpclient.execute(httpPost);

            // receive response as inputStream
            InputStream inputStream = httpResponse.getEntity().getContent();

            // convert inputstream to string
            if (inputStream != null) result = convertInputStreamToString(inputStream);
            else result = "Did not work!";

        } catch (Exception e) {
            // On failure "" is returned; new JSONObject("") in Post then throws, Post returns "",
            // and the NO_SEND reply branch shows the error and re-enables btnPur.
            Log.d("InputStream", "" + e.getLocalizedMessage());
        }
        return result;
    }

    private class PostTask extends AsyncTask<Void, Void, String> {
        /**
         * The initializer runs when new PostTask() is called, before execute, so later changes to
         * the activity's NO do not affect a running task.
         */
        final int NO = OrderedAppActivity.this.NO;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the price request shows the loading toast here; for a purchase RequestToken has
            // already shown it, and both end it with success() or error().
            if (NO == NO_GET_PRICE) {
                loadToast.setText("دریافت قیمت ...");
                loadToast.show();
            }

        }

        @Override
        protected String doInBackground(Void... voids) {
            return Post(NO);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // An empty or non-JSON reply throws inside the try and ends in the generic error
            // toast.
            if (NO == NO_GET_PRICE) {
                try {
                    JSONObject j = new JSONObject(s);
                    if (j.getString("status").equals("success")) {
                        // Example: calculated "12000" and wage "3000" with count 2 give (12000 +
                        // 3000) × 2 = 30000, divided by 10 = 3000.
                        receivedPrice = new BigDecimal(j.getString("calculated"));
                        wage = new BigDecimal(j.getString("wage"));
                        totalPrice = receivedPrice.add(wage).multiply(new BigDecimal(count));
                        totalPrice = totalPrice.divide(new BigDecimal(10));
                        // The field may have been edited while the price was on its way.
                        changedPrice = pricedAmount.compareTo(new BigDecimal(etPrice.getText().toString())) != 0;
                        loadToast.success();
                        tvCalculated.setText(S.getdecformat(totalPrice) + " تومان");

                        // Same rule as for a quantity change: a total above the S.REFPOINT value
                        // turns the wallet option off, with a toast only if it was on.
                        if (totalPrice.intValue() > S.getPref(S.REFPOINT, 0))
                            if (cbPay.isChecked()) {
                                cbPay.setChecked(false);
                                isUsingWallet = false;
                                Toast.makeText(getApplicationContext(), "موجودی کیف پول شما کافی نیست، روش عادی انتخاب گشت.", Toast.LENGTH_SHORT).show();
                            }

                        // Shows the computed total for the user to acknowledge; it does not affect
                        // changedPrice.
                        new MaterialDialog.Builder(OrderedAppActivity.this)
                                .content("مبلغ آیتم به تومان: " + S.getdecformat(totalPrice.toString()))
                                .positiveText("مورد تایید است")
                                .typeface("yekan.ttf", "yekan.ttf")
                                .show();
                    } else {
                        // The server's own message is shown when status is not "success".
                        Toast.makeText(getApplicationContext(), j.getString("message"), Toast.LENGTH_LONG).show();
                        loadToast.error();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    loadToast.error();
                    Toast.makeText(getApplicationContext(), "خطا!", Toast.LENGTH_LONG).show();
                }

            } else if (NO == NO_SEND) {
                // Re-enabled on every outcome of the send, success or failure.
                btnPur.setEnabled(true);
                try {
                    JSONObject j = new JSONObject(s);
                    if (j.getString("status").equals("success")) {
                        loadToast.success();
                        // The token from this reply, not the one from RequestToken, is passed to
                        // WebViewActivity, and this screen closes.
                        startActivity(new Intent(OrderedAppActivity.this, WebViewActivity.class)
                                .putExtra("token", j.getString("token")));
                        finish();
                    } else {
                        loadToast.error();
                        // The message is parsed as HTML so any markup in it is rendered, not shown
                        // as text.
                        Toast.makeText(getApplicationContext(), Html.fromHtml(j.getString("message")), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    loadToast.error();
                    Toast.makeText(getApplicationContext(), "خطا!", Toast.LENGTH_LONG).show();
                }

            } else if (NO == NO_CHECK_LOGIN) {
                try {
                    JSONObject j = new JSONObject(s);
                    if (j.getString("status").equals("success")) {
                        // Integer division drops the remainder: a wallet of 12345 gives 1234, the
                        // value later compared with totalPrice.intValue().
                        S.setPref(S.REFPOINT, j.getJSONObject("userinfo").getInt("wallet") / 10);
                    }
                } catch (Exception e) {
                    // A failed login check leaves the previous S.REFPOINT value in place.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Supplies the quantity labels; selection is handled by position in the listener, not through
     * getItem.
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
        public Object getItem(int i) {
            // Nothing reads items through the adapter, so getItem and getItemId return fixed
            // values.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int pos, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call; the recycled view passed in is not reused.
            view = View.inflate(getApplicationContext(), R.layout.sp_items, null);
            TextView tv = (TextView) view.findViewById(R.id.tv);
            tv.setText(items[pos]);
            tv.setSingleLine();
            S.setTypeFace(tv);
            return view;
        }

        @Override
        public View getDropDownView(int pos, View view, ViewGroup viewGroup) {
            view = View.inflate(getApplicationContext(), R.layout.sp_items, null);
            TextView tv = (TextView) view.findViewById(R.id.tv);
            // Drop-down rows get extra padding from the m15dp and m10dp dimensions, taken through
            // appContext.
            view.setPadding(
                    (int) appContext.getResources().getDimension(R.dimen.m15dp),
                    (int) appContext.getResources().getDimension(R.dimen.m10dp),
                    (int) appContext.getResources().getDimension(R.dimen.m15dp),
                    (int) appContext.getResources().getDimension(R.dimen.m10dp));
            tv.setText(items[pos]);
            S.setTypeFace(tv);
            return view;
        }
    }
}
