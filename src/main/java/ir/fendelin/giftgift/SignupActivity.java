/*
 * Registers a new account or logs in, chosen by a boolean intent extra, and offers password
 * recovery by email or by mobile number. Sign-up and login each take two round trips: a click
 * records the wanted action in NO and runs a PostTask for NO_TOKEN, whose onPostExecute keeps the
 * raw reply in token and then chains a PostTask for that action. Post runs in the background,
 * builds a JSON body from the static fields, sends it to S.url and returns the reply text. The
 * matching handle method parses that reply, saves values through S.setPref and finishes with
 * RESULT_OK on success.
 */
package ir.fendelin.giftgift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;

import ir.fendelin.giftgift.Classes.GsonLoginResponse;
import ir.fendelin.giftgift.Classes.S;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.steamcrafted.loadtoast.LoadToast;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends Activity {

	/**
	 * Static so that the static Post method can read the form from the worker thread; define()
	 * fills them again on every onCreate.
	 */
	public static EditText etFname,
			etLname, etEmail, etUsername,
			etPass, etPassConfirm, etMobile,
			etPhone;

	Button btnOk, btnCancel;

	PostTask post;
	LoadToast loadToast;

	/**
	 * Request type codes passed to PostTask and Post. NO starts at 0, which matches none of them,
	 * and holds the action to chain once the NO_TOKEN reply arrives.
	 */
	public static int NO_TOKEN = 1, NO_SIGN_UP = 2,
			NO_LOGIN = 3 , NO_FORGET = 4 , NO = 0;

	/**
	 * Cleared on each sign-up or login click so the first task's onPreExecute shows the load
	 * toast; Post then sets it to true, so the chained second task does not show it again.
	 */
	public static boolean isLoadToastShowing = false;

	/**
	 * Holds the raw NO_TOKEN reply until Post, while building a sign-up or login body, replaces it
	 * with its "token" member; if that parse fails, the value is sent as it stands.
	 */
	public static String token;
	EditText et2 , ett;
	/**
	 * Recovery values that Post reads for NO_FORGET: input holds the email or the mobile dialog's
	 * et2 field, and user holds the mobile dialog's ett field.
	 */
	public static String input = "" , user = "";

	@InjectView(R.id.tv_forget_pass)
	TextView tvForgot;
	/**
	 * The content view must be set before ButterKnife.inject and define look up views, and both
	 * must run before init, which uses tvForgot and the form fields.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_signup);
		getWindow().setWindowAnimations(R.style.fade);


		S.SetFontViewGroup((ViewGroup) findViewById(R.id.root_layer));
		ButterKnife.inject(this);
		define();
		init();
	}

	private void define() {
		btnOk 				= (Button)findViewById(R.id.btn_ok);
		btnCancel 			= (Button)findViewById(R.id.btn_cancel);
		etFname     		= (EditText)findViewById(R.id.et_fname);
		etLname  			= (EditText)findViewById(R.id.et_lname);
		etEmail 			= (EditText)findViewById(R.id.et_email);
		etUsername 			= (EditText)findViewById(R.id.et_username);
		etPass    	 	 	= (EditText)findViewById(R.id.et_password);
		etPassConfirm       = (EditText)findViewById(R.id.et_password_confirm);
		etMobile			= (EditText)findViewById(R.id.et_mobile);
		etPhone 			= (EditText)findViewById(R.id.et_phone);
	}

	boolean isSignUp = false;
	private void init() {
		// getExtras() must not be null here, so the launching intent has to carry S.ISSIGNUP; a
		// missing boolean reads as false and gives the login form.
		isSignUp = getIntent().getExtras().getBoolean(S.ISSIGNUP);

		loadToast = new LoadToast(this);

		if(!isSignUp){
			((TextView)findViewById(R.id.tv_title)).setText("\u0648\u0631\u0648\u062f");
			// Login mode caps the username field at 55 characters, while sign-up leaves it
			// uncapped.
			int maxLength = 55;
			etUsername.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});

		}

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SignupActivity.this.setResult(Activity.RESULT_CANCELED);
				SignupActivity.this.finish();
			}
		});

		// Each branch installs its own click listener on btnOk, so the OK button's behaviour
		// depends only on the extra read above.
		if(isSignUp){
			initSignUp();
		}else{
			initLogin();
		}

		// Recovery is offered in both modes: the positive button leads to the email dialog and the
		// neutral button to the mobile dialog.
		tvForgot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new MaterialDialog.Builder(SignupActivity.this)
				.content("\u0628\u0631\u0627\u06cc \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0631\u0645\u0632 \u0639\u0628\u0648\u0631 \u06cc\u06a9\u06cc \u0627\u0632 \u062f\u0648 \u0631\u0648\u0634 \u0632\u06cc\u0631 \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0646\u06cc\u062f")
				.contentGravity(GravityEnum.CENTER)
				.positiveText("\u0627\u06cc\u0645\u06cc\u0644")
				.neutralText("\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u06cc\u0644")
				.callback(new MaterialDialog.ButtonCallback() {
					
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						showEmailMethod();
					}

					@Override
					public void onNeutral(MaterialDialog dialog) {
						super.onNeutral(dialog);
						showMobileMethod();
					}
					
				})
				.show();
			}
		});


	}

	/**
	 * Builds the mobile recovery dialog from forgot_pass_dialog and rebinds ett and et2 to its two
	 * fields. The callback reads those fields only when a button is pressed, which is after this
	 * method has assigned them.
	 */
	public void showMobileMethod(){
		MaterialDialog dialog = new MaterialDialog.Builder(SignupActivity.this)
		.title("\u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0631\u0645\u0632 \u0639\u0628\u0648\u0631")
		.customView(R.layout.forgot_pass_dialog, true)
		.positiveText("\u0627\u0631\u0633\u0627\u0644")
		.negativeText("\u0644\u063a\u0648")
		.callback(new MaterialDialog.ButtonCallback() {
			
			@Override
			public void onPositive(MaterialDialog dialog) {
				// Both fields must hold something other than whitespace; otherwise a toast is
				// shown and a fresh dialog is opened in place of this one.
				if (et2.getText().toString().trim().length() == 0 || ett.getText().toString().trim().length() == 0) {
					Toast.makeText(getApplicationContext(), "\u0644\u0637\u0641\u0627 \u0647\u0631 \u062f\u0648 \u0641\u06cc\u0644\u062f \u0631\u0627 \u067e\u0631 \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
					showMobileMethod();
				} else {
					// The untrimmed text is stored, so surrounding spaces are sent along with the
					// value.
					input = et2.getText().toString();
					user = ett.getText().toString();
					NO = NO_FORGET;
					new PostTask().execute(NO_FORGET);
				}
			}
			
			@Override
			public void onNegative(MaterialDialog dialog) {}
			
		}).build();

		ett = (EditText) dialog.getCustomView().findViewById(R.id.et);
		et2 = (EditText) dialog.getCustomView().findViewById(R.id.et2);

		S.setTypeFace(ett);
		S.setTypeFace(et2);
		S.setTypeFace(dialog.findViewById(R.id.tv));
		
		dialog.show();
	}

	/**
	 * Reuses the same layout for email recovery, with et2 hidden so that only ett is read.
	 */
	public void showEmailMethod(){
		MaterialDialog dialog = new MaterialDialog.Builder(SignupActivity.this)
		.title("\u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0631\u0645\u0632 \u0639\u0628\u0648\u0631")
		.customView(R.layout.forgot_pass_dialog, true)
		.positiveText("\u0627\u0631\u0633\u0627\u0644")
		.negativeText("\u0644\u063a\u0648")
		.callback(new MaterialDialog.ButtonCallback() {
			
			@Override
			public void onPositive(MaterialDialog dialog) {
				if ( ett.getText().toString().trim().length() == 0 ) {
					Toast.makeText(getApplicationContext(), "\u0644\u0637\u0641\u0627 \u0627\u06cc\u0645\u06cc\u0644 \u062e\u0648\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
					showEmailMethod();
				} else {
					// user is not touched here, so a value left from an earlier mobile attempt, or
					// the initial empty one, goes out with the email request.
					input = ett.getText().toString();
					NO = NO_FORGET;
					new PostTask().execute(NO_FORGET);
				}
			}
			
			@Override
			public void onNegative(MaterialDialog dialog) {}
			
		}).build();
		
		ett = (EditText) dialog.getCustomView().findViewById(R.id.et);
		ett.setHint("\u0627\u06cc\u0645\u06cc\u0644");

		S.setTypeFace(ett);
		S.setTypeFace(dialog.findViewById(R.id.tv));
		((TextView) dialog.getCustomView().findViewById(R.id.tv)).setText("\u0644\u0637\u0641\u0627 \u0627\u06cc\u0645\u06cc\u0644 \u062e\u0648\u062f \u0631\u0627 \u062c\u0647\u062a \u0628\u0627\u0632\u06cc\u0627\u0628\u06cc \u0631\u0645\u0632 \u0639\u0628\u0648\u0631 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f");
		dialog.findViewById(R.id.et2).setVisibility(View.GONE);
		dialog.show();
	}

	private void initSignUp(){
		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is sent unless every required field passes. The first task only fetches
				// a token, and NO tells its completion to follow with a sign-up request.
				if(isValid()){
					isLoadToastShowing = false;
					NO = NO_SIGN_UP;
					post = new PostTask();
					post.execute(NO_TOKEN);	
				}
			}
		});
	}

	/**
	 * Hides every field except username and password, so login sends only those two values; no
	 * validation runs before the request.
	 */
	private void initLogin(){
		etPassConfirm.setVisibility(View.GONE);
		etFname.setVisibility(View.GONE);
		etLname.setVisibility(View.GONE);
		etEmail.setVisibility(View.GONE);
		etMobile.setVisibility(View.GONE);
		etPhone.setVisibility(View.GONE);
		btnOk.setText("\u0648\u0631\u0648\u062f");

		btnOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isLoadToastShowing = false;
				NO = NO_LOGIN;
				post = new PostTask();
				post.execute(NO_TOKEN);
			}
		});
	}

	/**
	 * Checks fields in a fixed order and stops at the first failure, showing a toast and focusing
	 * that field. For example, matching passwords with an empty username fail only at the last
	 * check. Mobile and phone are never checked, and a field holding only spaces counts as filled.
	 */
	private boolean isValid(){
		boolean isValid = false;
		if(etFname.getText().toString().length() == 0){
			Toast.makeText(getApplicationContext(), "\u0644\u0637\u0641\u0627 \u0646\u0627\u0645 \u062e\u0648\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
			etFname.requestFocus();
		}else if(etLname.getText().toString().length() == 0){
			Toast.makeText(getApplicationContext(), "\u0644\u0637\u0641\u0627 \u0646\u0627\u0645 \u062e\u0627\u0646\u0648\u0627\u062f\u06af\u06cc \u062e\u0648\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
			etLname.requestFocus();
		}else if(etEmail.getText().toString().length() == 0){
			Toast.makeText(getApplicationContext(), "\u0644\u0637\u0641\u0627 \u067e\u0633\u062a \u0627\u0644\u06a9\u062a\u0631\u0648\u0646\u06cc\u06a9 \u062e\u0648\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
			etEmail.requestFocus();
		}else if(etPass.getText().toString().length() == 0){
			Toast.makeText(getApplicationContext(), "\u0644\u0637\u0641\u0627 \u0631\u0645\u0632 \u0639\u0628\u0648\u0631 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
			etPass.requestFocus();
		}else if(etPassConfirm.getText().toString().length() == 0){
			Toast.makeText(getApplicationContext(), "\u0644\u0637\u0641\u0627 \u0631\u0645\u0632 \u0639\u0628\u0648\u0631 \u062f\u0648\u0645 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
			etPassConfirm.requestFocus();
		}else if(!etPassConfirm.getText().toString().equals(etPass.getText().toString())){
			Toast.makeText(getApplicationContext(), "\u0644\u0637\u0641\u0627 \u0631\u0645\u0632 \u0639\u0628\u0648\u0631 \u06cc\u06a9\u0633\u0627\u0646 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
			etPassConfirm.requestFocus();
		}else if(etUsername.getText().toString().length() == 0){
			Toast.makeText(getApplicationContext(), "\u0644\u0637\u0641\u0627 \u0646\u0627\u0645 \u06a9\u0627\u0631\u0628\u0631\u06cc \u062e\u0648\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u06cc\u062f", Toast.LENGTH_SHORT).show();
			etUsername.requestFocus();
		}else{
			isValid = true;
		}

		return isValid;
	}

	/**
	 * Shows the server's message in a dialog whatever the status, after marking the load toast as
	 * success or error. A reply without status or message, or one that is not JSON at all, ends in
	 * the catch.
	 */
	private void handleForgotResponse(String result){
		try{
			JSONObject j = new JSONObject(result);
			if(j.getString("status").equals("success")){
				loadToast.success();
			}else{
				loadToast.error();
			}

			new MaterialDialog.Builder(this)
			.content(j.getString("message"))
			.positiveText("\u062f\u06cc\u062f\u0645")
			.positiveColor(Color.parseColor("#836633"))
			.typeface("yekan.ttf", "yekan.ttf")
			.show();

		}catch(JSONException e){
			loadToast.error();
			Toast.makeText(getApplicationContext(), "\u062e\u0637\u0627!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A success status alone is not enough: the whole reply must also map onto GsonLoginResponse,
	 * or the load toast shows an error and nothing is stored.
	 */
	private void handleLoginResponse(String responce){
		try {
			JSONObject j = new JSONObject(responce);
			if (j.getString("status").equals("success")) {
				Gson gson = new Gson();
				GsonLoginResponse log = new GsonLoginResponse();

				try {
					log = gson.fromJson(responce, GsonLoginResponse.class);
				} catch (Exception e) {
					e.printStackTrace();
					loadToast.error();
					Toast.makeText(getApplicationContext(), "\u062e\u0637\u0627!", Toast.LENGTH_SHORT).show();
					return;
				}
				loadToast.success();
				Toast.makeText(getApplicationContext(), "\u062f\u0648\u0633\u062a \u0639\u0632\u06cc\u0632 " + log.userinfo.fullname + "\u060c  \u062e\u0648\u0634 \u0622\u0645\u062f\u06cc\u062f", Toast.LENGTH_SHORT).show();
				S.setPref(S.LOGIN_TOKEN, log.userinfo.logintoken);
				S.setPref(S.PREF_LOGIN, true);				
				// The stored value is wallet divided by 10; for example, a wallet of 250 gives 25.
				S.setPref(S.REFPOINT, log.userinfo.wallet / 10);
				S.setPref("Refer_link", log.userinfo.reflink);
				S.setPref(S.NAME, log.userinfo.fullname);

				// RESULT_OK tells the caller the user is now logged in, while a failed login keeps
				// the screen open for another try.
				setResult(RESULT_OK);
				finish();

			} else {
				if(loadToast != null) loadToast.error();
				Toast.makeText(getApplicationContext(), "\u0646\u0627\u0645 \u06a9\u0627\u0631\u0628\u0631\u06cc \u06cc\u0627 \u0631\u0645\u0632 \u0639\u0628\u0648\u0631 \u0627\u0634\u062a\u0628\u0627\u0647 \u0627\u0633\u062a", Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			loadToast.error();
			Toast.makeText(getApplicationContext(), "\u062e\u0637\u0627!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * On success it saves the returned logintoken, then login() copies the form values, so the
	 * user is signed in without a separate login request. On failure the server's message is shown
	 * as HTML.
	 */
	public void handleSignUpResponse(String responce) {
		try {
			JSONObject j = new JSONObject(responce);
			if (j.getString("status").equals("success")) {
				loadToast.success();
				S.setPref(S.LOGIN_TOKEN, j.getString("logintoken"));
				Toast.makeText(getApplicationContext(), "\u062b\u0628\u062a \u0646\u0627\u0645 \u0628\u0627 \u0645\u0648\u0641\u0642\u06cc\u062a \u0627\u0646\u062c\u0627\u0645 \u0634\u062f", Toast.LENGTH_SHORT).show();
				login();
				setResult(RESULT_OK);
				finish();
			} else {
				loadToast.error();
				showAlertDialog(j.getString("message"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			loadToast.error();
			Toast.makeText(getApplicationContext(), "\u062e\u0637\u0627!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Takes the username, the password and a "first last" name from the form, so it must run while
	 * the sign-up fields still hold what was sent.
	 */
	private void login(){
		S.setPref(S.PREF_LOGIN, true);
		S.setPref(S.USERNAME, etUsername.getText().toString());
		S.setPref(S.PASSWORD, etPass.getText().toString());
		S.setPref(S.NAME, etFname.getText().toString() + " " + etLname.getText().toString());
	}

	/**
	 * The dialog cannot be dismissed by back or by an outside touch; only the neutral button
	 * closes it, and that button switches the load toast to success.
	 */
	private void showAlertDialog(String message){
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(Html.fromHtml(message));
		ab.setNeutralButton("\u062f\u06cc\u062f\u0645", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				loadToast.success();
			}
		});
		ab.setCancelable(false);
		S.showCustomAlertDialog(ab.create());
	}

	/**
	 * Builds one JSON request for the given type, posts it to url with JSON headers and returns
	 * the body text. Any exception is logged and leaves the empty result, which the handlers then
	 * reject as invalid JSON. A type matching no branch sends an empty object.
	 */
	public static String Post(String url , int type) {

		InputStream inputStream = null;
		String result = "";
		try {

			HttpClient httpclient = new DefaultHttpClient();

			HttpPost httpPost = new HttpPost(url);

			String json = "";

			JSONObject jsonObject = new JSONObject();

			// A token request carries only the action. The flag set here keeps the chained task
			// from showing the load toast a second time.
			if(type == NO_TOKEN){
				jsonObject.accumulate("action", "RequestToken");
				isLoadToastShowing = true;
			}else if(type == NO_SIGN_UP){
				jsonObject.accumulate("action", "SignUp");
				jsonObject.accumulate("firstname",   etFname.getText().toString());
				jsonObject.accumulate("lastname", etLname.getText().toString());
				jsonObject.accumulate("email",  	 etEmail.getText().toString());
				jsonObject.accumulate("mobilephone", 	etMobile.getText().toString());
				jsonObject.accumulate("username", 	etUsername.getText().toString());
				jsonObject.accumulate("password", 	etPass.getText().toString());
				jsonObject.accumulate("phone", etPhone.getText().toString());
				jsonObject.accumulate("IMEI", S.getIMEI());
				isLoadToastShowing = true;

				// token arrives as the whole NO_TOKEN reply and is reduced here to its token
				// member. On a later send, the already reduced value fails to parse and is kept
				// unchanged.
				try {
					token = new JSONObject(token).getString("token");
				} catch (Exception e) {}

				jsonObject.accumulate("token", token);
			}else if(type == NO_LOGIN){
				jsonObject.accumulate("action", "Login");
				jsonObject.accumulate("username", etUsername.getText().toString());
				jsonObject.accumulate("password", etPass.getText().toString());
				isLoadToastShowing = true;

				try {
					token = new JSONObject(token).getString("token");
				} catch (Exception e) {}

				jsonObject.accumulate("token", token);
			} else if (type == NO_FORGET) {
				jsonObject.accumulate("action", "ForgotPassword");
				jsonObject.accumulate("input", input);
				jsonObject.accumulate("username", user);
				jsonObject.accumulate("IMEI", S.getIMEI());
			}


			// Each key is added once to a fresh object, so accumulate behaves like put and every
			// value stays a plain string rather than an array.
			json = jsonObject.toString();

			// set json to StringEntity
			StringEntity se = new StringEntity(json, "UTF-8");

			// set httpPost Entity
			httpPost.setEntity(se);

			// Set some headers to inform server about the type of the content   
			httpPost.setHeader("Accept", "application/json");
			httpPost.setHeader("Content-type", "application/json");

			// Execute POST request to the given URL
			HttpResponse httpResponse = httpclient.execute(httpPost);

			// receive response as inputStream
			inputStream = httpResponse.getEntity().getContent();

			// convert inputstream to string
			if(inputStream != null)
				result = convertInputStreamToString(inputStream);
			else
				result = "Did not work!";

		} catch (Exception e) {
			Log.d("InputStream", "" + e.getLocalizedMessage());
		}

		return result;

	}


	/**
	 * Runs Post off the main thread and routes its reply on the main thread by the type it was
	 * started with; a NO_TOKEN result only starts the next task.
	 */
	public class PostTask extends AsyncTask<Integer, Void, String>{

		/**
		 * Set in doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
		 */
		int type;

		@Override
		protected String doInBackground(Integer... params) {
			type = params[0];
			return Post(S.url , params[0]);											
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The load toast is shown only when the flag is false; because the flag is static, its
			// value at execute() time is what counts.
			if(!isLoadToastShowing){
				loadToast.setText("\u0686\u0646\u062f \u0644\u062d\u0638\u0647...");
				loadToast.show();
			}
		}

		@Override
		protected void onPostExecute(String result) {

			// The raw reply becomes token, and NO decides whether a sign-up or login request
			// follows; any other NO starts nothing.
			if(type == NO_TOKEN){
				token = result;
				cancel(true);

				if(NO == NO_SIGN_UP){
					new PostTask().execute(NO_SIGN_UP);
				}else if(NO == NO_LOGIN){
					new PostTask().execute(NO_LOGIN);
				}
			}else if(type == NO_SIGN_UP){
				handleSignUpResponse(result);
			}else if(type == NO_LOGIN){
				handleLoginResponse(result);
			} else if (type == NO_FORGET) {
				handleForgotResponse(result);
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Reads every line and joins them with no separator, dropping the line breaks, then closes the
	 * stream; the readers use the platform default charset.
	 */
	private static String convertInputStreamToString(InputStream inputStream) throws IOException{
		BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while((line = bufferedReader.readLine()) != null)
			result += line;

		inputStream.close();
		return result;
	}
}
