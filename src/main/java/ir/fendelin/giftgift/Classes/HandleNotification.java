/*
 * Receives push broadcasts whose com.parse.Data extra is JSON. For payloads of type message, it
 * saves an ObjectNotification through S.noti and then posts a system notification that opens
 * NotificationActivity. The id handed to that activity is read with getLastIndex right after the
 * insert, so it matches the new row as long as no other insert happens in between. message and
 * isImage are fields because generateNotification reads them after onReceive sets them. Any
 * parsing or database error is caught and printed, and no notification is shown.
 */
package ir.fendelin.giftgift.Classes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.text.TextUtils;

import ir.fendelin.giftgift.MainActivity;
import ir.fendelin.giftgift.NotificationActivity;
import ir.fendelin.giftgift.R;

import java.util.Date;

import org.json.JSONObject;

public class HandleNotification extends BroadcastReceiver
{
	String message ="";
	String url ="";
	public boolean isImage=false;
	Intent mIntent;

	@Override
	public void onReceive(Context context, Intent intent) {
		mIntent=intent;

		try {
			// getString throws when a key is missing, so message, url and header are required,
			// while image is optional.
			JSONObject j = new JSONObject(intent.getExtras().getString("com.parse.Data"));
			if(j.getString("type").equals("message"))
			{
				message=j.getString("message");
				url=j.getString("url");
				ObjectNotification o = new ObjectNotification();
				o.noti = message;
				o.url = url;
				o.header = j.getString("header");
				if(j.has("image"))
				{
					o.image=j.getString("image");
					isImage=true;
				}
				Date d = new Date(System.currentTimeMillis());
				// The stored date is today's date converted by JalaliCalendar, not the time the
				// push was sent.
				o.date = new JalaliCalendar().getJalaliDate(d);
				S.noti.insert(o);
				int id = S.noti.getLastIndex();

				generateNotification(context, "گیفت گیفت",id);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void generateNotification(Context context, String header,int id)
	{
		int icon = R.drawable.ic_launcher;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, "اعلانیه جدید",
				when);


		Intent notificationIntent = new Intent(context, NotificationActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);


		notificationIntent.putExtra("data",mIntent.getExtras().getString("com.parse.Data"))
		.putExtra("id",id).putExtra("isimage",isImage);
        MainActivity.isNoti = true;
		// FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0, so the
		// activity gets this notification's extras.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(context, header,
				!TextUtils.isEmpty(message)?message:"برای مشاهده جزئیات کلیک کنید", intent);


		long[] vibrate = {500,500};

		notification.vibrate=vibrate;

		notification.sound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

		// The notification id is always 0, so each new notification replaces the one already shown
		// instead of stacking.
		notificationManager.notify(0, notification);
	}

}
