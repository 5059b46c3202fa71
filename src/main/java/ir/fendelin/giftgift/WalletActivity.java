/*
 * A wallet top-up screen. On launch it shows the cached balance right away, then asks the server
 * to confirm the login token and refreshes the balance from the reply. When the user confirms an
 * amount, it posts a charge request. The reply's token opens WebViewActivity in wallet mode, and
 * the payment is finished there. Both requests run through one AsyncTask, and the activity's NO
 * field picks the request. Because each task copies NO when it is constructed, NO must be set
 * before the task is created.
 */
package ir.fendelin.giftgift;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import ir.fendelin.giftgift.Classes.CurrencyTextWatcher;
import ir.fendelin.giftgift.Classes.S;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class WalletActivity extends Activity {

	Button btnOk;
	Button btnCancel;
	EditText et;
	TextView tv;
	ProgressDialog pDialog;
	PostTask post;
	/**
	 * Mode codes shared by sendAmount and PostTask. NO holds the mode that the next PostTask
	 * copies at construction, and it starts as plain 0, which matches neither request.
	 */
	public int NO_CHECK_LOGIN = 2;
	public int NO_SEND = 1;
	public int NO = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wallet_activity);
		define();
		init();
	}

	private void define() {
		btnOk = (Button) findViewById(R.id.btn_ok);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		et = (EditText) findViewById(R.id.et);
		tv = (TextView) findViewById(R.id.tv_mojudi);
	}

	private void init() {
		// NO must be set before the task is constructed, because PostTask reads it only once, in
		// its field initialiser.
		NO = NO_CHECK_LOGIN;
		new PostTask().execute();
		// Shows the balance stored from an earlier session until the CheckLogin reply overwrites
		// it in onPostExecute.
		tv.setText("موجودی کیف پول  شما: "
				+ S.getdecformat(""
						+ S.getPref(S.REFPOINT, 0)) + " تومان");
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finishPage();
			}
		});
		S.SetFontViewGroup((ViewGroup) findViewById(R.id.root_layer));
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Whitespace-only input counts as empty, so no request is sent.
				if (et.getText().toString().trim().length() == 0) {
					Toast.makeText(getApplicationContext(), "لطفا مبلغ مورد نظر را به تومان وارد کنید",
							Toast.LENGTH_SHORT).show();
				} else {
					MaterialDialog.Builder ab = new MaterialDialog.Builder(WalletActivity.this);
					String msg = "مبلغ مورد نظر برای شارژ" + " شما "+ 
                            S.getdecformat(et.getText().toString())
                            + "<font color = \"#ff0000\">"+ " تومان"+"</font>"+ " می باشد، از خرید خود اطمینان دارید؟";
					ab.content(Html.fromHtml(msg));
			           
					ab.callback(new MaterialDialog.ButtonCallback() {
			                @Override
			                public void onPositive(MaterialDialog dialog) {
			                    super.onPositive(dialog);
			                    // The same ordering applies here: set the mode first, then build
			                    // the task. The task is kept in post so the progress dialog's
			                    // back-key handler can cancel it.
			                    NO = NO_SEND;
			                    post = new PostTask();
			                    post.execute();
			                }
			            });
					ab.positiveText("بله");
					ab.typeface("yekan.ttf", "yekan.ttf");
					ab.negativeText("خیر");
			           ab.negativeColor(Color.parseColor("#ff5500"));
					ab.show();

				}
			}
		});
		// The watcher edits the same text that sendAmount later posts as amount, so the server
		// receives whatever the watcher leaves in the field.
		et.addTextChangedListener(new CurrencyTextWatcher());
	}

	private void finishPage() {

		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage("برای خروج اطمینان دارید؟")
				.setPositiveButton("بله", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						finish();
					}
				}).setNegativeButton("خیر", null);

		// The exit dialog is shown through S rather than by calling show directly, so it follows
		// the same path as the other dialogs in the app.
		S.showCustomAlertDialog(ab.create());

	}

	/**
	 * Runs on the AsyncTask worker thread and builds a JSON body for the given mode. Any other
	 * mode value sends an empty object. It returns the response text, "failed" when there is no
	 * content stream, or an empty string when anything throws; onPostExecute then sees that empty
	 * string as unparsable JSON.
	 */
	public String sendAmount(int NO) {
		String result = "";
		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(S.url);

			JSONObject jsonObject = new JSONObject();
			if (NO == NO_SEND) {
				jsonObject.accumulate("action", "ChargeWallet");
				jsonObject.accumulate("LoginToken",
						S.getPref(S.LOGIN_TOKEN, ""));
				// The amount is sent as the raw field text, not as a number.
				jsonObject.accumulate("amount", et.getText().toString());
				jsonObject.accumulate("IMEI", S.getIMEI());
			} else if (NO == NO_CHECK_LOGIN) {
				jsonObject.accumulate("action", "CheckLogin");
				jsonObject.accumulate("token",
						S.getPref(S.LOGIN_TOKEN, ""));
			}
			String json = jsonObject.toString();
			StringEntity se = new StringEntity(json, "UTF-8");
			httpPost.setEntity(se);
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			HttpResponse httpResponse = httpClient.execute(httpPost);
			InputStream inputStream = httpResponse.getEntity().getContent();
			if (inputStream != null)
				result = convertInputStreamToString(inputStream);
			else
				result = "failed";

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Joins all lines without separators, so a multi-line JSON reply still parses but loses its
	 * line breaks. The stream is closed only when reading succeeds.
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

	private class PostTask extends AsyncTask<Void, Void, String> {
		/**
		 * Copied from the activity when the task object is created, so it stays fixed for this
		 * task even if a later click changes the activity's NO.
		 */
		final int NO = WalletActivity.this.NO;

		@Override
		protected void onPreExecute() {
			// Only the charge request blocks the screen. The login check runs quietly in the
			// background.
			if (NO == NO_SEND) {
				pDialog = new ProgressDialog(WalletActivity.this);
				pDialog.setMessage("در حال ارسال اطلاعات...");
				pDialog.setCancelable(false);
				S.showCustomAlertDialog(pDialog);
				pDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface arg0, int key,
							KeyEvent arg2) {
						// Back on the progress dialog cancels the task and leaves the screen. post
						// is non-null here, because this dialog exists only for tasks created in
						// the confirm callback.
						if (key == KeyEvent.KEYCODE_BACK) {
							pDialog.dismiss();
							post.cancel(true);
							finish();
						}
						return false;
					}
				});
			}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			return sendAmount(NO);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (NO == NO_SEND) {
				JSONObject resultObject = new JSONObject();
				try {
					// If parsing fails, resultObject stays an empty object. The token lookup below
					// then throws, the status lookup throws too, and the user sees only the
					// generic error toast.
					resultObject = new JSONObject(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				pDialog.dismiss();
				try {
					// A reply with a token hands off to WebViewActivity as "wallet".
					// WebViewActivity builds the payment URL from this token and finishes this
					// screen.
					startActivity(new Intent(WalletActivity.this,
							WebViewActivity.class)
							.putExtra("type", "wallet")
							.putExtra("token", resultObject.getString("token"))
							.putExtra(S.IS_WALLET, true));
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					try {
						// A missing token with status "failed" shows the server's message as HTML
						// in a dialog. Any other status without a token shows nothing at all.
						if (resultObject.getString("status").equals("failed")) {
							new MaterialDialog.Builder(WalletActivity.this).content(Html.fromHtml(resultObject.getString("message"))).title("خطا").neutralText("دیدم");
							AlertDialog.Builder ab = new AlertDialog.Builder(
									WalletActivity.this);
							ab.setMessage(Html.fromHtml(resultObject
									.getString("message")));
							ab.setTitle("خطا!");
							ab.setNeutralButton("دیدم", null);
							ab.setCancelable(false);

							S.showCustomAlertDialog(ab.create());

						}
					} catch (Exception e2) {
						Toast.makeText(getApplicationContext(), "خطا!",
								Toast.LENGTH_SHORT).show();
						e2.printStackTrace();
					}

				}
			} else if (NO == NO_CHECK_LOGIN) {
				try {
					JSONObject j = new JSONObject(result);
					if (j.getString("status").equals("success")) {
						// The server's wallet value is divided by 10 with integer division before
						// it is stored, so 50005 becomes 5000. The same key feeds the label and
						// the initial display on the next launch.
						S.setPref(
								S.REFPOINT,
								j.getJSONObject("userinfo")
										.getInt("wallet") / 10);
						tv.setText("موجودی کیف پول  شما: "
								+ S.getdecformat(""
										+ S.getPref(
												S.REFPOINT, 0))
								+ " تومان");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		}

	}

}
