/*
 * Runs one pass of ExampleActivity under Robolectric against a local AdServerStandIn. The server
 * URL and a secure device id are set before the Activity is built, because its onCreate starts the
 * download straight away. The run polls the main looper until markup reaches the WebView, then
 * plays the page's side in order: page finished, start if the markup uses mraid_ext.js, credit,
 * local notification with its dialog, alarm and tap, and close. Every page command goes through
 * send, which idles the main looper so the SDK's replies happen before the next step. The server
 * is stopped in finally even when a step throws.
 */
package com.fenrerex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenrerex.stubs.AdServerStandIn;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the host's part for ExampleActivity under Robolectric: starts the stand-in ad server, starts the
 * Activity, runs the network and the main looper, and stands in for the page, whose JavaScript
 * Robolectric's WebView doesn't run: it sends the mraid:// URLs that the shown markup sends through
 * mraid.js. It answers the notification's dialog, fires the alarm and taps the notification.
 * Its name keeps it out of the tests; the README gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AdServerStandIn server = new AdServerStandIn();
        System.setProperty("fenrerex.server", server.getUrl());
        Application application = RuntimeEnvironment.getApplication();
        // Without a secure id the request carries no dpid, as DownloadTest checks.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            // The content frame's first child is the EngagementView passed to setContentView, and
            // its first child is the WebView.
            ViewGroup engagementView = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            WebView webView = (WebView) engagementView.getChildAt(0);
            ShadowWebView page = shadowOf(webView);
            // Polls every 20 ms for up to 10 s, idling the main looper so the download result is
            // delivered; if nothing loads in time, shown stays null and the run stops with an
            // exception at its first use.
            for (long end = System.currentTimeMillis() + 10000; page.getLastLoadDataWithBaseURL() == null
                    && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            ShadowWebView.LoadDataWithBaseURL shown = page.getLastLoadDataWithBaseURL();
            WebViewClient client = page.getWebViewClient();
            // The shadow WebView never finishes a page by itself, so the call is made here; it
            // makes the SDK send the change and ready events.
            client.onPageFinished(webView, shown.baseUrl);

            // Markup that loads mraid_ext.js gets its ready event only after start.
            if (shown.data.contains("mraid_ext.js")) {
                send(client, webView, "mraid://start");
            }
            // Takes the two single-quoted arguments of the first mraid.credit call; they are
            // URL-encoded because the SDK decodes the query, so a payload such as
            // "user=me&coins=5" survives as one value.
            Matcher credit = Pattern.compile("mraid\\.credit\\('([^']*)', '([^']*)'\\)").matcher(shown.data);
            if (credit.find()) {
                send(client, webView, "mraid://credit?payload=" + Uri.encode(credit.group(1)) + "&signature=" + Uri.encode(credit.group(2)));
            }
            // Group 1 is the delay in milliseconds added to Date.now(); groups 2 to 4 are
            // promptText, notifText and url.
            Matcher notification = Pattern.compile("mraid\\.localNotification\\(new Date\\(Date\\.now\\(\\) \\+ (\\d+)\\), '([^']*)', '([^']*)', '([^']*)'\\)").matcher(shown.data);
            if (notification.find()) {
                // Same format mraid.js sends: yyyy-MM-dd HH:mm:ss in UTC, so a delay of 60000
                // gives the current UTC time plus one minute.
                SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                utc.setTimeZone(TimeZone.getTimeZone("UTC"));
                String fireDate = utc.format(new Date(System.currentTimeMillis() + Long.parseLong(notification.group(1))));
                send(client, webView, "mraid://localnotification?fireDate=" + Uri.encode(fireDate) + "&promptText=" + Uri.encode(notification.group(2))
                        + "&notifText=" + Uri.encode(notification.group(3)) + "&url=" + Uri.encode(notification.group(4)));
                System.out.println("Host: pressing OK on \"" + notification.group(2) + "\"");
                // The SDK asks first in a dialog; only the positive button schedules the alarm.
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();

                AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
                System.out.println("Host: firing the alarm");
                // Fires the next scheduled alarm at once instead of waiting for fireDate.
                shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
                shadowOf(Looper.getMainLooper()).idle();

                NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification posted = shadowOf(notificationManager).getAllNotifications().get(0);
                System.out.println("Host: notification posted: " + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + posted.extras.getCharSequence(Notification.EXTRA_TEXT) + "; tapping it");
                // Starting a second ExampleActivity with the saved Intent takes the notification
                // branch of onCreate.
                Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
                Robolectric.buildActivity(ExampleActivity.class, tapped).setup();
            }
            // Close is sent whether or not a notification was found.
            send(client, webView, "mraid://close");
        } finally {
            server.stop();
        }
    }

    /**
     * Hands the URL to the WebViewClient as the page's navigation would, then idles the main
     * looper so the SDK's answer runs before the caller goes on.
     */
    private static void send(WebViewClient client, WebView webView, String url) {
        System.out.println("Host: the page sends " + url);
        client.shouldOverrideUrlLoading(webView, url);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
