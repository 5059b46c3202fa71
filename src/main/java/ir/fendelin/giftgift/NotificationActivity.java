/*
 * Lists the stored notifications and opens one in a dialog: a plain AlertDialog for text, or a
 * MaterialDialog whose image is downloaded in the background. onCreate reads the "isimage" extra
 * and binds the views, then init fills the list from S.noti.getAll(). If the launching intent
 * carries "id", that notification opens at once; tapping a row opens the tapped one. The dialog's
 * button loads the notification url in WebViewActivity, or, when the url contains "market", hands
 * it to the system through ACTION_VIEW in a new task.
 */
package ir.fendelin.giftgift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import ir.fendelin.giftgift.Classes.AppStatus;
import ir.fendelin.giftgift.Classes.ObjectNotification;
import ir.fendelin.giftgift.Classes.S;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class NotificationActivity extends Activity {
    ListView      lv;
    TextView      tv;
    TextView      tvm;
    ArrayList<ObjectNotification> ol;
    int  id;
    /**
     * Starts as true, but onCreate overwrites it with the "isimage" extra, which defaults to
     * false; each row tap then replaces it again.
     */
    public  boolean isImage = true;
    ImageView     iv;
    ProgressBar   pb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_result);
        isImage=getIntent().getBooleanExtra("isimage", false);
        define();
        init();
    }

    private void define() {
        lv = (ListView) findViewById(R.id.lv);
        tv = (TextView) findViewById(R.id.tv_title);

    }

    private void init() {
        ol = new ArrayList<>();

        tv.setText("اعلانیه های اخیر");
        S.setTypeFace(tv);
        ol = S.noti.getAll();
        // An empty list hides the ListView and finishes 500 ms later so the toast can appear;
        // during that delay the adapter is still set and the "id" branch below still runs.
        if (ol.size() == 0) {
            lv.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "لیست اعلانات خالیست", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 500);
        }
        lv.setAdapter(new MyListAdapter(ol));
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // The item's own image field decides the dialog style here: a null or empty image
                // string means text only, whatever the intent said.
                isImage=!TextUtils.isEmpty(ol.get(pos).image);
                showNotification(ol.get(pos), isImage);
            }
        });

        if (getIntent().hasExtra("id")) {
            id = getIntent().getIntExtra("id", 1);
            // The notification is looked up by id in S.noti and shown with the isImage value taken
            // from the intent, not derived from the item as row taps do.
            showNotification(S.noti.getById(id), isImage);
        }
    }

    /**
     * The isImage parameter shadows the field, so only the value passed in picks the branch.
     */
    private void showNotification(final ObjectNotification o, boolean isImage) {
        if (!isImage) {
            try {

                AlertDialog.Builder ab = new AlertDialog.Builder(this);
                ab.setMessage(o.noti);
                ab.setPositiveButton("مشاهده", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!o.url.contains("market"))
                            startActivity(new Intent(NotificationActivity.this, WebViewActivity.class).putExtra("type", "noti").putExtra("url", o.url));
                        else {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(o.url));
                            // NEW_TASK with NEW_DOCUMENT and MULTIPLE_TASK opens the target in its
                            // own task, and NO_HISTORY keeps it off the back stack once the user
                            // leaves it.
                            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                    | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }
                    }
                });
                S.showCustomAlertDialog(ab.create());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .customView(R.layout.dialog_custom_view_with_image, true)
                    .positiveText("مشاهده")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog materialDialog) {
                            super.onPositive(materialDialog);
                            if (!o.url.contains("market"))
                                startActivity(new Intent(NotificationActivity.this, WebViewActivity.class).putExtra("type", "noti").putExtra("url", o.url));
                            else {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(o.url));
                                i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }
                        }

                        @Override
                        public void onNeutral(MaterialDialog dialog) {
                            super.onNeutral(dialog);
                        }
                    }).build();

            // The custom layout's views are fetched after build() and before show(), so the text,
            // typeface and download are set up before the dialog appears.
            iv = (ImageView) dialog.getCustomView().findViewById(R.id.iv);
            tvm = (TextView) dialog.getCustomView().findViewById(R.id.tv);
            S.setTypeFace(tvm);
            tvm.setLineSpacing(0, 1.5f);
            pb = (ProgressBar) dialog.getCustomView().findViewById(R.id.pb);

            try {
                // The download runs only when AppStatus reports the device online; otherwise the
                // dialog shows text alone. The URL travels in the ImageView tag, and the task gets
                // the ImageView's parent, which must be a RelativeLayout or the cast throws and is
                // caught below.
                if (AppStatus.getInstance(this).isOnline()) {
                    iv.setTag(o.image);
                    new DownloadImagesTask().execute((RelativeLayout) iv.getParent());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            tvm.setText(o.noti);
            dialog.show();
        }
    }


    /**
     * The result is null when the bytes are not a decodable image.
     */
    public static Bitmap decodeBase64(String input)
    {
        // Base64.decode throws IllegalArgumentException on malformed input rather than returning
        // null.
        byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }


    /**
     * Each row is a new TextView built from scratch, since convertView is ignored. getItem and
     * getItemId return fixed placeholders, so the click listener reads items from the activity's
     * list by position.
     */
    private class MyListAdapter extends BaseAdapter {
        ArrayList<ObjectNotification> ol;

        public MyListAdapter(ArrayList<ObjectNotification> ol) {
            this.ol = ol;
        }

        @Override
        public int getCount() {
            return ol.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
            TextView tv = new TextView(getApplicationContext());
            int padding = (int) getResources().getDimension(R.dimen.m10dp);
            tv.setTextColor(Color.WHITE);
            tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            tv.setPadding(padding, padding, padding, padding);
            // Row text joins date and header with " - ", e.g. date "d" and header "h" give "d -
            // h".
            tv.setText(ol.get(pos).date + " - " + ol.get(pos).header);
            S.setTypeFace(tv);

            return tv;
        }
    }


    // Loads the image whose URL is stored in the ImageView's tag inside the given layout
    public class DownloadImagesTask extends AsyncTask<RelativeLayout, Void, Bitmap> {
        ImageView imageView = null;
        ProgressBar progressBar = null;

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // publishProgress from doInBackground routes here, so the progress bar is shown on the
            // UI thread rather than from the worker thread.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Bitmap doInBackground(RelativeLayout... layouts) {
            // The views are located in the passed layout by the same ids the dialog layout uses,
            // R.id.iv and R.id.pb.
            this.imageView = (ImageView) layouts[0].findViewById(R.id.iv);
            progressBar = (ProgressBar) layouts[0].findViewById(R.id.pb);
            publishProgress();
            // The tag holds the image URL string that showNotification set before executing the
            // task.
            return downloadImage((String) imageView.getTag());
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread; result is null when the download or decoding failed, in which
            // case the ImageView is left with no image.
            progressBar.setVisibility(View.GONE);
            imageView.setImageBitmap(result);
        }

        private Bitmap downloadImage(String url) {
            Bitmap bmp = null;
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
                InputStream is = con.getInputStream();
                // decodeStream yields null for data that is not an image, and any connection or
                // read exception is caught, so the caller receives null in both cases.
                bmp = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bmp;
        }
    }
}
