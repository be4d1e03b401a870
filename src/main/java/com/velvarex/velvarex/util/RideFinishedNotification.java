/*
 * Builds and posts a system notification that opens RateRide for a given order when tapped. The
 * constructor creates the notification with its icon, ticker title and timestamp. setOption
 * toggles vibration, lights and sound. showNotification applies those options, attaches the intent
 * and posts the notification under the caller's id, so options must be set before it is called.
 */
package com.velvarex.velvarex.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.velvarex.velvarex.views.RateRide;

public class RideFinishedNotification {
	public static final int VIBRATE = 0x1;
	public static final int LED = 0x2;
	public static final int SOUND = 0x3;
	public static final int ALL = 0x4;

	private Context context;
	private NotificationManager notificationManager;
	private Notification notification;
	private boolean vibrate = false;
	private boolean led = false;
	private boolean sound = false;
	private String notificationHeader;
	private String notificationContent;
	private int orderId;

	/**
	 * 
	 * @param context
	 * @param orderId
	 * @param ico
	 * @param title
	 * @param header
	 * @param content
	 */
	public RideFinishedNotification(Context context, int orderId, int ico, String title,
			String header, String content) {
		this.context = context;
		notificationHeader = header;
		notificationContent = content;
		this.orderId = orderId;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(ico, title, System.currentTimeMillis());

	}

	/**
	 * Option values are matched as separate codes, not combined as bits. ALL sets all three
	 * options to the same value, and unknown values are ignored.
	 */
	public void setOption(int option, boolean on) {
		switch (option) {
		case VIBRATE:
			vibrate = on;
			break;
		case LED:
			led = on;
			break;
		case SOUND:
			sound = on;
			break;
		case ALL:
			sound = vibrate = led = on;
			break;
		}
	}

	private void cookNotification() {
		// zmienne do mrugania
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// defaults is cleared before the chosen options are added back, so an option turned off
		// since an earlier showNotification does not stay on. Flags are only ever added.
		notification.defaults = 0;

		if (vibrate)
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		if (led) {
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
		}
		if (sound)
			notification.defaults |= Notification.DEFAULT_SOUND;

		Intent intent = new Intent(context,RateRide.class);
		// The order id goes into the intent as an int extra under Constants.ORDER_ID.
		intent.putExtra(Constants.ORDER_ID, orderId);
		// Extras are not part of PendingIntent matching, so each order asks with its own request code.
		PendingIntent contentIntent = PendingIntent.getActivity(context, orderId,
				intent, 0);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(context, notificationHeader,
				notificationContent, contentIntent);

	}

	public void showNotification(int id) {
		cookNotification();
		notificationManager.notify(id, notification);
	}
}
