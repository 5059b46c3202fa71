/*
 * Fetches question and answer pairs from S.url when opened and shows them in an expandable list,
 * one group per question with the answer as its single child. PostTask shows a non-cancelable
 * progress dialog, runs getFAQs off the main thread and hands the reply to handleResponce. That
 * method parses it with Gson and either fills the list and expands the first item or shows an
 * error and closes the screen. Analytics start and stop are reported in onStart and onStop.
 */
package ir.fendelin.giftgift;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ir.fendelin.giftgift.Classes.S;
import ir.fendelin.giftgift.Classes.gsonFAQ;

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
import org.json.JSONObject;

public class FAQActivity extends Activity {
	ProgressDialog pDialog;
	/**
	 * Held in a field so the progress dialog's back-key handler can cancel it.
	 */
	PostTask post;
	ExpandableListView ex;
	ArrayList<gsonFAQ> ol;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.faq_activity);
		define();
		init();
	}

	private void define() {
		ex = (ExpandableListView) findViewById(R.id.ex);
	}

	private void init() {
		S.sendEvent("activity","Opened","FAQ");
	 post = new PostTask();
	S.setTypeFace(findViewById(R.id.tv_title));
	 post.execute();
	}

	/**
	 * Empty, null or unparsable replies, including "" and "failed" from getFAQs, all end in an
	 * error toast and finish().
	 */
	@SuppressLint("NewApi")
	private void handleResponce(String responce) {
		Gson gson = new Gson();
		Type listType = new TypeToken<ArrayList<gsonFAQ>>() {
		}.getType();
		ArrayList<gsonFAQ> ol = new ArrayList<gsonFAQ>();
		try {

			ol = gson.fromJson(responce, listType);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ol != null && ol.size() > 0) {
			ex.setAdapter(new CustomExListAdapter(ol));
			// Index 0 exists because the list was checked to be non-empty; true animates the
			// expansion.
			ex.expandGroup(0, true);

		} else {
			Toast.makeText(getApplicationContext(), "خطا!", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Returns the reply body, "failed" if the entity has no stream, or "" after any exception.
	 */
	public String getFAQs() {
		String result = "";

		try {
			HttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(S.url);

			JSONObject jsonObject = new JSONObject();
			jsonObject.accumulate("action", "getFAQ");

			String json = jsonObject.toString();

			StringEntity se = new StringEntity(json, HTTP.UTF_8);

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
	 * Joins lines with no separator, since readLine drops line endings, and uses the platform
	 * default charset.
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
	 * Paired with onStop so the tracker sees the span during which the activity is visible.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	  protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	  }
	private class CustomExListAdapter extends BaseExpandableListAdapter {
		ArrayList<gsonFAQ> ol;

		public CustomExListAdapter(ArrayList<gsonFAQ> ol) {
			this.ol = ol;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int gPos, boolean isExpanded, View arg2, ViewGroup arg3) {
			TextView tv = (TextView) View.inflate(getApplicationContext(), R.layout.ex_header, null);
			tv.setText(ol.get(gPos).q);
			S.setTypeFace(tv);
			return tv;
		}

		/**
		 * All ids are 0, which matches hasStableIds returning false.
		 */
		@Override
		public long getGroupId(int arg0) {
			return 0;
		}

		@Override
		public int getGroupCount() {
			return ol.size();
		}

		@Override
		public Object getGroup(int arg0) {
			return null;
		}

		@Override
		public long getChildId(int arg0, int arg1) {
			return 0;
		}

		/**
		 * Each question has exactly one child, its answer.
		 */
		@Override
		public int getChildrenCount(int arg0) {
			return 1;
		}

		@Override
		public View getChildView(int gPos, int arg1, boolean arg2, View arg3, ViewGroup arg4) {
			TextView tv = new TextView(getApplicationContext());
			int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
			tv.setPadding(pad + 70, pad, pad, pad);
			tv.setTextColor(Color.parseColor("#ddffffff"));
			tv.setGravity(Gravity.RIGHT);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tv.setText(ol.get(gPos).a);
			tv.setBackgroundColor(Color.parseColor("#22000000"));
			S.setTypeFace(tv);
			return tv;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}
	}

	private class PostTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(FAQActivity.this);
			pDialog.setMessage("در حال دریافت اطلاعات ...");
			pDialog.setCancelable(false);
			S.showCustomAlertDialog(pDialog);
			pDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int key, KeyEvent arg2) {
					// Back closes the dialog, cancels the fetch and leaves the screen, since
					// nothing can be shown without data.
					if (key == KeyEvent.KEYCODE_BACK) {
						pDialog.dismiss();
						post.cancel(true);
						FAQActivity.this.finish();
					}
					return false;
				}
			});
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			return getFAQs();
		}

		@Override
		protected void onPostExecute(String result) {
			pDialog.dismiss();
			handleResponce(result);
			// These run after handleResponce; if it called finish(), they change views on a
			// closing screen.
			findViewById(R.id.pb).setVisibility(View.GONE);
			findViewById(R.id.ex).setVisibility(View.VISIBLE);

		}
	}
}
