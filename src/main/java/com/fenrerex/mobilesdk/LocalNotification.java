package com.fenrerex.mobilesdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

public class LocalNotification {
	
	/**
	 * The key to use for storing the notification parameters inside a bundle.
	 */
	protected static final String ARGS_KEY_BUNDLE = "FenreRexNotification";
	
	/**
	 * The key to use for storing the notification id inside a bundle.
	 */
	protected static final String ARGS_KEY_ID = "Id";
	
	/**
	 * The key to use for storing the notification text inside a bundle.
	 */
	protected static final String ARGS_KEY_NOTIFICATION_TEXT = "NotificationText";
	
	/**
	 * The key to use for storing the notification base URL inside a bundle.
	 */
	protected static final String ARGS_KEY_BASE_URL = "BaseUrl";
	
	/**
	 * The key to use for storing the notification URL inside a bundle.
	 */
	protected static final String ARGS_KEY_URL = "Url";
	
	/**
	 * The key to use for storing the Activity class name inside a bundle.
	 */
	protected static final String ARGS_KEY_ACTIVITY_CLASS_NAME = "ActivityClassName";
	
	private LocalNotification() {}
	
	protected static void schedule(Context context, Date date, String notifText, String url, String activityClassName) {
		
		String baseUrl = "null://null";
		try {
			Uri uri = Uri.parse(url);
			baseUrl = uri.getScheme() + "://" + uri.getHost();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		int timestamp = (int) System.currentTimeMillis();
		
		DebugUtils.Log.d("FenreRexMobileSDK", "Local notification baseUrl=" + baseUrl);
		
		Bundle bundle = new Bundle();
		bundle.putInt(ARGS_KEY_ID, timestamp);
		bundle.putString(ARGS_KEY_NOTIFICATION_TEXT, notifText);
		bundle.putString(ARGS_KEY_BASE_URL, baseUrl);
		bundle.putString(ARGS_KEY_URL, url);
		bundle.putString(ARGS_KEY_ACTIVITY_CLASS_NAME, activityClassName);
		
		String bundleName = context.getPackageName() + "." + ARGS_KEY_BUNDLE;
		
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.putExtra(bundleName, bundle);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, timestamp, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), pendingIntent);
	}
}
