package com.velvarex.velvarex.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * 
 * Klasa obsługująca obszar notyfikacji systemowych
 */
public class NotificationHandler {
	/**
	 * These are single choices, not combinable bits: SOUND (0x3) equals VIBRATE|LED. Pass one
	 * option per setOption call.
	 */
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

	/**
	 * constructor
	 * @param context
	 * @param orderId unused
	 * @param ico icon of notify
	 * @param title title
	 * @param header header
	 * @param content notify details
	 */
	public NotificationHandler(Context context, Long orderId, int ico, String title,
			String header, String content) {
		this.context = context;
		notificationHeader = header;
		notificationContent = content;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(ico, title, System.currentTimeMillis());

	}
	
	/**
	 * 
	 * @param option (ie. LED)
	 * @param on enable?
	 */
	public void setOption(int option, boolean on) {
		// Unknown option values are ignored. ALL sets all three flags to the same value.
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

	/**
	 * defaults is reset to 0 on every call, so only the current options apply. flags are only
	 * OR-ed, so FLAG_SHOW_LIGHTS stays set once added.
	 */
	private void cookNotification() {
		// zmienne do mrugania
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = 0;

		if (vibrate)
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		if (led) {
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
		}
		if (sound)
			notification.defaults |= Notification.DEFAULT_SOUND;

		// Request code 0 with an Intent whose action is the empty string.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(""), 0);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(context, notificationHeader,
				notificationContent, contentIntent);

	}
	
	/**
	 * show notification
	 * @param id id
	 */
	public void showNotification(int id) {
		// Must run before notify. Posting again with the same id replaces the shown notification.
		cookNotification();
		notificationManager.notify(id, notification);
	}
	
	/**
	 * starts sound notification 
	 * @param context context
	 * @param resId notification id
	 */
	public static void startSoundNotification(Context context,int resId){
		// resId is used as the notification id. Icon 0 and empty texts are passed.
		NotificationHandler hn = new NotificationHandler(context, 0L,
				0, "", "", "");
		// Clears all options first so that only sound is on after the next call. Reversing these
		// two calls would switch sound back off.
		hn.setOption(NotificationHandler.ALL, false);
		hn.setOption(NotificationHandler.SOUND, true);
		hn.showNotification(resId);

	}
}
