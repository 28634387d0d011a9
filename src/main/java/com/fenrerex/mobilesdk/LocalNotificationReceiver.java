/*
 * Turns an alarm broadcast scheduled by LocalNotification into a status-bar notification.
 * onReceive reads the bundle stored under the package-qualified key, builds a notification with
 * the app's label and icon, and makes tapping it open the named Activity, adding the URL only when
 * a real base URL was recorded. One id serves as both the pending-intent request code and the
 * notification id.
 */
package com.fenrerex.mobilesdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		DebugUtils.Log.d("FenreRexMobileSDK", "Notification alarm received!");
		
		try {
			// Must match the key LocalNotification.schedule used, e.g. package com.example.app
			// gives "com.example.app.FenreRexNotification".
			String bundleName = context.getPackageName() + "." + LocalNotification.ARGS_KEY_BUNDLE;
			Bundle bundle = intent.getBundleExtra(bundleName);
			
			DebugUtils.Log.d("FenreRexMobileSDK", "bundle name=" + bundleName);
			
			if (bundle != null) {
				
				// The int-cast timestamp from schedule; getInt returns 0 if the key is absent.
				int id = bundle.getInt(LocalNotification.ARGS_KEY_ID);
				String notifText = bundle.getString(LocalNotification.ARGS_KEY_NOTIFICATION_TEXT);
				String baseUrl = bundle.getString(LocalNotification.ARGS_KEY_BASE_URL);
				String url = bundle.getString(LocalNotification.ARGS_KEY_URL);
				String activityClassName = bundle.getString(LocalNotification.ARGS_KEY_ACTIVITY_CLASS_NAME);

				DebugUtils.Log.d("FenreRexMobileSDK", "id=" + id + ", notifText=" + notifText + ", url=" + url + ", activity class name=" + activityClassName);

				// Get the application info from the context.
				ApplicationInfo appInfo = context.getApplicationInfo();
				String appName = appInfo.loadLabel(context.getPackageManager()).toString();
				int appIcon = appInfo.icon;
				
				// Create the notification builder and set the properties.
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				builder.setContentTitle(appName);
				builder.setContentText(notifText); 
				builder.setSmallIcon(appIcon);
				builder.setAutoCancel(true);
				
				// Create the intent that loads the Activity when the user taps the notification.
				Intent notificationIntent = new Intent(context, Class.forName(activityClassName));
				if (!baseUrl.equalsIgnoreCase("null://null")) {
					
					// Add the notification url to the intent.
					Bundle notificationBundle = new Bundle();
					notificationBundle.putString(LocalNotification.ARGS_KEY_URL, url);
					// EngagementView.loadNotification reads the Url key from a bundle like this
					// one.
					notificationIntent.putExtra(bundleName, notificationBundle);
				}
				// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the
				// same id.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pendingIntent);
				
				// Add default notification indicators (sound, vibration, lights).
				builder.setDefaults(Notification.DEFAULT_ALL);
				
				// Post the notification.
				Notification notification = builder.build();
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.notify(id, notification);
			}
		}
		catch (Exception e){
			// Any failure, such as an unknown class from Class.forName, is printed and no
			// notification is posted.
			e.printStackTrace();
		}
	}
}
