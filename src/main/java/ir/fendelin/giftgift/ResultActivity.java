/*
 * Shows the outcome of a purchase and the list of stored purchases. When the launching intent
 * carries both "json" and "status" extras, the JSON is parsed and shown in a details dialog. A
 * "wallet" type goes through org.json; any other type goes through Gson. A parsed record with a
 * date is stored through S.purchases. The whole stored list is then read back from S.purchases and
 * bound to the list view, and tapping a row opens the same dialog. define must run before init,
 * because init uses lv.
 */
package ir.fendelin.giftgift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import ir.fendelin.giftgift.Classes.GsonPurchase;
import ir.fendelin.giftgift.Classes.ObjectPurchased;
import ir.fendelin.giftgift.Classes.S;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultActivity extends Activity {
	ListView lv;
	ArrayList<ObjectPurchased> ol;
	/**
	 * isShowing becomes true once a result payload is present, and isSuccess takes the "status"
	 * extra, defaulting to false.
	 */
	boolean isSuccess = false,isShowing = false,isFailed = false;
	String jsondata = "",type="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to be called before setContentView, or it throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_result);
		define();
		init();
	}
	private void define() {
		lv = (ListView) findViewById(R.id.lv);
	}
	private void init() {
		ol = new ArrayList<ObjectPurchased>();
		// type is null when the extra is absent; the null check in init then sends the payload
		// down the Gson path.
		type = getIntent().getStringExtra("type");
		TextView tvtitle = (TextView)findViewById(R.id.tv_title);
		S.setTypeFace(tvtitle);
		if(getIntent().hasExtra("json") && getIntent().hasExtra("status")){
			isShowing = true;
			jsondata = getIntent().getExtras().getString("json");
			convert(jsondata);
			if(!isFailed){
				if(type!=null && type.equals("wallet")){
					ObjectPurchased oo = convertForWallet(jsondata);
					// Only a record with a parsed date is stored and shown; if parsing throws
					// before datetime is read, the date stays null and nothing happens.
					if(oo.date!=null && !TextUtils.isEmpty(oo.date)){
						oo.isWallet = true;
						S.purchases.insert(oo);
						if(S.purchases.isFirst()){
							S.purchases.insert(oo);
							S.purchases.deleteFirst(oo, true);
						}
						showDetails(oo);
					}
				}else{
					GsonPurchase o = convert(jsondata);
					if(o.datetime!=null && !TextUtils.isEmpty(o.datetime)){
						S.purchases.insert(o,false);
						if(S.purchases.isFirst()){
							S.purchases.insert(o,false);
							S.purchases.deleteFirst(o,false);
						}
						showDetails(S.purchases.convertGSONToObjPurchased(o));
					}
				}
			}else{
				Toast.makeText(getApplicationContext(), "خطا!", Toast.LENGTH_SHORT).show();
			}
		}
		isSuccess = getIntent().getBooleanExtra("status", false);

		// ol is replaced by the stored list, so the click listener indexes the same list the
		// adapter displays.
		ol = S.purchases.getAll();
		if(ol.size()==0){
			lv.setVisibility(View.GONE);
			Toast.makeText(getApplicationContext(), "لیست خریدهای اخیر خالیست", Toast.LENGTH_SHORT).show();
			// finish runs 500 ms later on the main thread; the adapter and listener below are
			// still set in the meantime.
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run(){
					finish();
				}
			}, 500);
		}
		lv.setAdapter(new MyListAdapter(ol));
		lv.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				showDetails(ol.get(pos));
			}});

		
	}
    private void showDetails(ObjectPurchased o){
		// The message is HTML, so the <br> tags make the line breaks once Html.fromHtml renders
		// it, and the newlines count only as whitespace.
		String message ="آیتم: ";
		// A field counts as absent when it is null, empty or the literal text "null"; the same
		// rule applies to redeem and text below.
		if(o.item!=null && !TextUtils.isEmpty(o.item) && !o.item.equals("null"))
			message+=o.item;
		else
			message +="افزایش موجودی";
		
		message+="<br><br>\n\nتاریخ: "+o.date+"<br><br>\n\nمبلغ: "+S.getdecformat(o.price)+" تومان<br><br>\n\nشماره رسید: "+o.paymentRef+"<br><br>\n\nدرگاه پرداختی: "+o.paymentGate+"<br><br>\n\n";
		
		if(o.redeem!=null && !TextUtils.isEmpty(o.redeem) && !o.redeem.equals("null"))
			message+=o.redeem;
			
		if(o.text!=null && !TextUtils.isEmpty(o.text) && !o.text.equals("null"))
			message+=o.text;
		
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setMessage(Html.fromHtml(message))
        .setNeutralButton("دیدم", null);
		
		// The contact button opens ContactUs and also finishes this screen; it appears only when
		// o.text is non-empty.
		if(!TextUtils.isEmpty(o.text))
			ab.setPositiveButton("تماس با ما", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					startActivity(new Intent(ResultActivity.this, ContactUs.class));
					finish();
				}});
		S.showCustomAlertDialog(ab.create());
    }
	/**
	 * If Gson throws, o keeps the fresh GsonPurchase created above. A positive wallet is divided
	 * by 10, so 150 becomes 15.
	 */
	private GsonPurchase convert(String json){
		GsonPurchase o = new GsonPurchase();
		Gson gson = new Gson();
		try{
			o = gson.fromJson(json, GsonPurchase.class);
		}catch(Exception ex){ex.printStackTrace();}
		if(o.wallet>0)o.wallet = o.wallet/10;
		// drop the last digit of the price string
		o.result.totalprice = o.result.totalprice.substring(0, o.result.totalprice.length()-1);
		return o;
	}
	   /**
	    * Fields are filled in order, so a JSONException stops filling at that point and returns a
	    * partly filled object. The price loses its last character, so "50000" becomes "5000". The
	    * wallet string is parsed and integer-divided by 10, so "155" stores 15 under S.REFPOINT.
	    */
	   private ObjectPurchased convertForWallet(String json){
			ObjectPurchased o = new ObjectPurchased();
			try{
				JSONObject jsondata = new JSONObject(json);
				o.date = jsondata.getString("datetime");
				JSONObject result = jsondata.getJSONObject("result");
				o.paymentRef = result.getString("paymentref");
				o.purchaseCode = result.getString("purchasecode");
				o.price = result.getString("totalprice").substring(0, result.getString("totalprice").length()-1);
				o.paymentGate = result.getString("paymentgateway");
				S.setPref(S.REFPOINT, Integer.parseInt(result.getString("wallet"))/10);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return o;
	    }


	
	/**
	 * getView builds a new TextView on every call rather than reusing convertView. Each row shows
	 * the item or the fallback label, then the date and the formatted price.
	 */
	private class MyListAdapter extends BaseAdapter {
		ArrayList<ObjectPurchased> ol;
		public MyListAdapter(ArrayList<ObjectPurchased> ol) {
			this.ol = ol;
		}
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			TextView tv = new TextView(getApplicationContext());
			int padding= (int) getResources().getDimension(R.dimen.m10dp);
			tv.setTextColor(Color.WHITE);
			tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			tv.setPadding(padding, padding, padding, padding);
			String text;
			if(ol.get(pos).item!=null && !TextUtils.isEmpty(ol.get(pos).item) && !ol.get(pos).item.equals("null"))
				text = ol.get(pos).item;
			else
				text = "افزایش موجودی";
			tv.setText(text+" - "+ol.get(pos).date + " - "+S.getdecformat(ol.get(pos).price)+" تومان");
			S.setTypeFace(tv);
			return tv;
		}
		@Override
		public int getCount() {
			return ol.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns null, so the click listener reads from ol directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return ol.get(position).id;
		}}}
