/*
 * Shows a comment screen: a header with a rating bar, a text box and two buttons sits above a list
 * of earlier user comments. On creation GetTask fetches the comment list in the background from
 * S.url and swaps in a filled adapter; until then the list shows only the header over an empty
 * adapter. Submitting passes a text check, a login check and one or two confirmation dialogs
 * before PostTask sends the text, rating, stored login token and device id. Both requests post a
 * JSON body with an action name to the same endpoint and read the whole reply as one string.
 */
package ir.fendelin.giftgift;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ir.fendelin.giftgift.Classes.GsonComment;
import ir.fendelin.giftgift.Classes.S;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends Activity {

	/**
	 * Inflated header holding the input widgets; it is added to lv as a header view, so it scrolls
	 * together with the comments.
	 */
	View header;
	RatingBar rate;
	Button btnOk, btnCancel;
	EditText et;
	ListView lv;
	ProgressDialog pDialog;
	/**
	 * Current submit task, kept in a field so the progress dialog's back-key handler can cancel
	 * it.
	 */
	PostTask post;
	GetTask get;
	/**
	 * Read once in init and sent as the IMEI field of every submitted comment.
	 */
	public String deviceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_comment);
		define();
		init();
	}

	private void define() {
		// Inflated with no parent; it is attached to the list later through addHeaderView.
		header = View.inflate(getApplicationContext(), R.layout.comment_header, null);
		rate = (RatingBar) header.findViewById(R.id.rate);
		btnOk = (Button) header.findViewById(R.id.btn_ok);
		btnCancel = (Button) header.findViewById(R.id.btn_cancel);
		et = (EditText) header.findViewById(R.id.et_comment);
		lv = (ListView) findViewById(R.id.lv);

	}

	private void init() {
		S.SetFontViewGroup(((ViewGroup) header.findViewById(R.id.root_layer)));
		get = new GetTask();
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The fetch starts before the device id is read and the listeners are set; it needs
		// neither, and its result is applied on the main thread only after init has returned.
		get.execute();

		deviceId = telephonyManager.getDeviceId();

		btnCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				S.showCustomAlertDialog(new AlertDialog.Builder(CommentActivity.this).setMessage("آیا برای بازگشت اطمینان دارید؟")
						.setPositiveButton("بله", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								S.sendEvent("leave", "Comment", "");
								CommentActivity.this.finish();
							}
						}).setNegativeButton("خیر", null).create());

			}
		});
		btnOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Whitespace-only text counts as empty, but the untrimmed text is what gets sent.
				if (et.getText().toString().trim().length() == 0) {
					Toast.makeText(getApplicationContext(), "لطفا قسمت متن را پر کنید", Toast.LENGTH_SHORT).show();
				} else {
					// Login is checked before any confirmation, using the stored flag with false
					// as default.
					if (!S.getPref(S.PREF_LOGIN, false)) {
						Toast.makeText(getApplicationContext(), "لطفا از صفحه اصلی وارد حساب کاربری خود شوید", Toast.LENGTH_SHORT).show();
					} else {
						S.showCustomAlertDialog(new AlertDialog.Builder(CommentActivity.this).setMessage("آیا برای ارسال نظر اطمینان دارید؟").setPositiveButton("بله", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// A rating of 3 or less asks a second time and shows the stars
								// cast to int, so 2.5 is shown as 2; a rating of 3.5 skips this
								// step.
								if (rate.getRating() <= 3) {
									S.showCustomAlertDialog(new AlertDialog.Builder(CommentActivity.this).setMessage("واقعا برنامه ارزش " + (int) rate.getRating() + " ستاره رو داره ؟؟؟").setNegativeButton("نه اشتباه شد", null).setPositiveButton("بله", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											post = new PostTask();
											post.execute();
										}
									}).create());
								} else {
									post = new PostTask();
									post.execute();
								}

							}
						}).setNegativeButton("خیر", null).create());
					}

				}

			}
		});

		// Older ListView versions require header views to be added before setAdapter; the empty
		// adapter lets the header show while comments load.
		lv.addHeaderView(header);
		lv.setAdapter(new CustomListAdapter(new ArrayList<GsonComment>()));
	}

	/**
	 * Runs on the PostTask worker thread. Returns the reply body, "failed" when the entity has no
	 * stream, or "" after any exception, and "" then fails JSON parsing in PostTask.
	 */
	public String PostComment() {
		String result = "";

		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(S.url);

			JSONObject jsonObject = new JSONObject();
			jsonObject.accumulate("action", "SubmitComment");
			jsonObject.accumulate("comment", et.getText().toString());
			jsonObject.accumulate("LoginToken", S.getPref(S.LOGIN_TOKEN, ""));
			// The rating is sent as a truncated integer string, so 4.5 becomes "4".
			jsonObject.accumulate("rate", "" + (int) rate.getRating());
			jsonObject.accumulate("IMEI", "" + deviceId);

			String json = jsonObject.toString();

			StringEntity se = new StringEntity(json, HTTP.UTF_8);

			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			httpPost.setEntity(se);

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
	 * Joins lines with no separator, since readLine drops line endings, and decodes with the
	 * platform default charset; the stream is closed once its end is reached.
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
	 * Same request shape as PostComment but carrying only the action; its reply is later parsed in
	 * GetTask as a JSON array of GsonComment.
	 */
	public String getComment() {
		String result = "";

		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(S.url);

			JSONObject jsonObject = new JSONObject();
			jsonObject.accumulate("action", "getUserComments");

			String json = jsonObject.toString();

			StringEntity se = new StringEntity(json);

			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");
			httpPost.setEntity(se);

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
	 * getItem and getItemId return placeholders; only getView and getCount carry data.
	 */
	private class CustomListAdapter extends BaseAdapter {
		ArrayList<GsonComment> ol;

		public CustomListAdapter(ArrayList<GsonComment> ol) {
			this.ol = ol;
		}

		@Override
		public View getView(int pos, View view, ViewGroup arg2) {

			// Each call inflates a new row and ignores the recycled view, so the reply block is
			// only ever switched on, never hidden again.
			view = View.inflate(getApplicationContext(), R.layout.comment_items, null);
			TextView tvName = (TextView) view.findViewById(R.id.tv_username);
			TextView tvDate = (TextView) view.findViewById(R.id.tv_date);
			TextView tvComment = (TextView) view.findViewById(R.id.tv_comment);
			TextView tvReply = (TextView) view.findViewById(R.id.tv_reply);
			RatingBar rate = (RatingBar) view.findViewById(R.id.rate);

			tvName.setText(ol.get(pos).name);
			tvComment.setText(ol.get(pos).comment);
			tvDate.setText(ol.get(pos).date);
			rate.setRating(ol.get(pos).rate);
			// TextUtils.isEmpty also covers null, so the first check repeats it.
			if(ol.get(pos).reply != null && !TextUtils.isEmpty(ol.get(pos).reply))
			{
				((LinearLayout) tvReply.getParent()).setVisibility(View.VISIBLE);
				tvReply.setText(ol.get(pos).reply);
				S.setTypeFace(tvReply);
				S.setTypeFace(view.findViewById(R.id.lbl_reply));
			}
			S.setTypeFace(tvComment);
			S.setTypeFace(tvDate);
			S.setTypeFace(tvName);
			return view;
		}

		@Override
		public int getCount() {
			return ol.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
	}

	private class GetTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			return getComment();
		}

		@Override
		protected void onPostExecute(String result) {
			// The spinner is hidden whatever the outcome of the fetch.
			findViewById(R.id.pb).setVisibility(View.GONE);
			Gson gson = new Gson();
			Type listType = new TypeToken<ArrayList<GsonComment>>() {
			}.getType();
			ArrayList<GsonComment> ol = new ArrayList<GsonComment>();
			try {
				// On a parse exception ol keeps the empty list; Gson returns null for an empty
				// string, which the null check below handles.
				ol = gson.fromJson(result, listType);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// With no comments the empty adapter set in init stays in place.
			if (ol != null && ol.size() > 0) {
				// The typed comment and rating are saved before the adapter swap and written back
				// after it.
				String tempComment = et.getText().toString();
				int rateTemp = (int) rate.getRating();
				lv.setAdapter(new CustomListAdapter(ol));
				rate.setRating(rateTemp);
				et.setText(tempComment);
			}
		}
	}

	private class PostTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(CommentActivity.this);
			pDialog.setMessage("در حال ارسال نظر...");
			pDialog.setCancelable(false);
			S.showCustomAlertDialog(pDialog);
			// Back dismisses the dialog and cancels the task; a cancelled AsyncTask skips
			// onPostExecute, so no result toast appears.
			pDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int key, KeyEvent arg2) {
					if (key == KeyEvent.KEYCODE_BACK) {
						pDialog.dismiss();
						post.cancel(true);
					}
					return false;
				}
			});
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			return PostComment();
		}

		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			try {

				// A reply of "" or "failed" is not JSON and lands in the catch; a missing status
				// or message key also throws JSONException.
				JSONObject o = new JSONObject(result);
				if (o.getString("status").equals("success")) {
					Toast.makeText(getApplicationContext(), "نظر شما با موفقیت ارسال شد", Toast.LENGTH_SHORT).show();
					// Only success clears the text box; the rating keeps its value.
					et.setText("");
				} else
					Toast.makeText(getApplicationContext(), o.getString("message"), Toast.LENGTH_SHORT).show();
			} catch (JSONException e) {
				Toast.makeText(getApplicationContext(), "خطا!", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}
}
