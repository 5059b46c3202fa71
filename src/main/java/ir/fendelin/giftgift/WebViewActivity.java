/*
 * Shows web pages inside the app with an editable address bar. It also carries out the payment
 * step of a wallet top-up. The intent's "type" extra picks either a fixed informational page or
 * the payment page, which is built from a token. In payment mode, a Handler polls the WebView's
 * URL every second for a result marker. The marker's Base64 tail is decoded as JSON, the stored
 * balance is updated, and ResultActivity opens. The flags ran and showed keep that handling from
 * running more than once.
 */
package ir.fendelin.giftgift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import ir.fendelin.giftgift.Classes.S;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends ActionBarActivity {

	ImageButton btn;
	EditText et;
	WebView wv;
	String type = "";
	public Activity activity;
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			checkPaymentResult();
		}
	};
	/**
	 * ran blocks a second ResultActivity launch if the marker is seen again. showed limits the
	 * failure toast to one.
	 */
	boolean ran = false;
	int counter = 0;
	/**
	 * Starts as the base server URL. Payment mode adds the query to it only once, in init.
	 */
	String urlForPayment = S.url;
	/**
	 * Remembers the last address processed, so the setText call inside afterTextChanged does not
	 * run the highlighting again on its own output.
	 */
	String lastAddress = "";
	boolean showed = false;
	String source = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		supportRequestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_webview);
		// Keeps the keyboard as it is when the window opens, instead of letting the window decide.
		getWindow().getAttributes().softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
		activity = this;
		showed = false;
		define();
		init();
	}

	private void define() {
		wv = (WebView) findViewById(R.id.wv);
		et = (EditText) findViewById(R.id.et);
		btn = (ImageButton) findViewById(R.id.btn);
	}

	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	private void init() {
		type = getIntent().getStringExtra("type");
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView exampleView, int actionId,
					KeyEvent event) {
				// Pressing Go loads the typed text as a URL. Failures are ignored, and returning
				// true consumes the action in every case.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					if (et.getText().toString().trim().length() > 0)
						try {
							wv.loadUrl(et.getText().toString());
						} catch (Exception e) {

						}
				}
				return true;
			}
		});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setPluginState(WebSettings.PluginState.ON);
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				try {
					activity.setTitle(progress + "%");
					// Activity.setProgress uses a 0 to 10000 scale, so WebView's 0 to 100 value is
					// multiplied by 100. At 100 the percentage title is cleared.
					activity.setProgress(progress * 100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (progress == 100) {
					try {
						activity.setTitle("");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!TextUtils.isEmpty(s.toString())
						&& !s.toString().equals(lastAddress)) {
					lastAddress = s.toString();
					String text = s.toString();
					if (text.contains("https")) {
						int t = text.indexOf("https");
						et.setText(Html
								.fromHtml(TextUtils.htmlEncode(text.substring(0, t))
										+ "<font color = \"#0f9f00\">https</font>"
										+ TextUtils.htmlEncode(text.substring(t + 5))));
					}
				}
			}
		});
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (et.getText().toString().length() > 0) {
					try {
						wv.loadUrl(et.getText().toString());
					} catch (Exception e) {
						wv.loadUrl("http://www.prizeshop.example/");
					}
				}
			}
		});
		wv.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				if (wv.getUrl() != null) {
					// Server API pages are kept out of the address bar, so the payment URL and its
					// token are not shown there.
					if (!wv.getUrl().contains("api.prizeshop"))
						et.setText(wv.getUrl());
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				if (wv.getUrl() != null && !wv.getUrl().contains("api.prizeshop"))
					et.setText(wv.getUrl());
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load, so the page stops instead of continuing.
				handler.cancel();
			}
		});
		// Any non-null type other than "wallet" loads a fixed or supplied page, and unknown types
		// load nothing. A null type or "wallet" falls into the payment branch, which needs a
		// "token" extra.
		if (type != null
				&& !(type != null && (getIntent().getExtras().getString("type")
						.equals("wallet")))) {
			if (type != null && type.equals("winner")) {
				wv.loadUrl("http://www.prizeshop.example/Winners/برندگان");
			} else if (type != null && type.equals("enamad")) {
				wv.loadUrl("http://www.prizeshop.example/");

			} else if (type != null && type.equals("behpardakht")) {
				wv.loadUrl("http://www.prizeshop.example/how-to-solve-ssl-error/آموزش-رفع-مشکل-خرید-از-درگاه-بانکی");

			} else if (type != null && type.equals("noti")) {
				wv.loadUrl(getIntent().getExtras().getString("url"));
			} else if (type != null && type.equals("changepass")) {
				wv.loadUrl(getIntent().getExtras().getString("url"));
			}
		} else {
			urlForPayment = urlForPayment + "?m=payment"+"&token="
					+ getIntent().getExtras().getString("token");
			wv.clearCache(true);
			wv.loadUrl(urlForPayment);
			// Starts polling now. Each later check is posted one second after the previous one,
			// for as long as the marker is missing.
			runnable.run();
		}
	}

	// Checks the current page URL for the payment result marker once a second.
	public void checkPaymentResult() {
		if (wv.getUrl() != null
				&& wv.getUrl().contains("GiftGift-Result,")) {
			// The marker is 16 characters long, so sub + 16 is where the Base64 payload starts.
			// lastIndexOf takes the final occurrence in the URL. Clearing the handler stops the
			// polling once a result is found.
			int sub = wv.getUrl().lastIndexOf("GiftGift-Result,");
			handleBase64(wv.getUrl().substring(sub + 16));
			handler.removeCallbacksAndMessages(null);
		} else
			handler.postDelayed(runnable, 1000);
	}

	private void handleBase64(String base64) {
		// Invalid Base64 would throw an IllegalArgumentException. Only the encoding and JSON
		// exceptions are caught below.
		byte[] data = Base64.decode(base64, Base64.DEFAULT);
		JSONObject object = new JSONObject();
		try {
			if (!ran) {
				String text = new String(data, "UTF-8");
				object = new JSONObject(text);
				if (object.getString("status").equals("success")) {
					try {
						// The balance is read first from result.wallet and then from a top-level
						// wallet field. Either one is parsed from a string and divided by 10, as
						// WalletActivity does. If both are missing, the stored balance stays
						// unchanged.
						S.setPref(
								S.REFPOINT,
								Integer.parseInt(object.getJSONObject("result")
										.getString("wallet")) / 10);
					} catch (Exception e) {
						e.printStackTrace();
						try {
							S
									.setPref(
											S.REFPOINT,
											Integer.parseInt(object
													.getString("wallet")) / 10);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
					// Both launches pass the full JSON and a success flag. Only wallet mode adds
					// the type extra for ResultActivity.
					if (type != null && type.equals("wallet")) {
						startActivity(new Intent(WebViewActivity.this,
								ResultActivity.class).putExtra(
								"json",
								object.toString()).putExtra("status",
								object.getString("status").equals("success"))
								.putExtra("type", "wallet"));
					} else
						startActivity(new Intent(WebViewActivity.this,
								ResultActivity.class).putExtra(
								"json",
								object.toString()).putExtra("status",
								object.getString("status").equals("success")));
					ran = true;
					finish();

				} else {
					// A non-success status shows the server message once and closes the page
					// without opening ResultActivity.
					if (!showed) {
						Toast.makeText(getApplicationContext(),
								object.getString("message"), Toast.LENGTH_SHORT)
								.show();
						finish();
						showed = true;
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		S.showCustomAlertDialog(new AlertDialog.Builder(this)
				.setMessage("آیا برای خروج اطمینان دارید؟")
				.setNegativeButton("خیر", null)
				.setPositiveButton("بــله", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				}).create());
	}

	@Override
	protected void onDestroy() {
		// Removes any pending poll, so checkPaymentResult does not run against a destroyed
		// activity.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Clearing history on every pause means the WebView cannot go back to pages from before
		// the pause.
		wv.clearHistory();
		super.onPause();
	}

}
