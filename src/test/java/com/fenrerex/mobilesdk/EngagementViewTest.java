/*
 * Tests EngagementView inside a Robolectric Activity, with a WebView shadow that records every
 * loadUrl because the SDK talks to the page through javascript: URLs. Each test shows an
 * Engagement with a 300x250 window and then plays the page's side by hand: finishPage raises
 * onPageFinished, and page hands a URL to shouldOverrideUrlLoading and idles the main looper. The
 * listener in setUp turns each callback into a string in calls, so the assertions check order and
 * arguments together. The tests cover the mraid.js rewrite and sizing, ready timing, a failed
 * write, command handling, the local notification round trip and visibility changes.
 */
package com.fenrerex.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The shadow listed in Config replaces Robolectric's WebView shadow for every WebView in these
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngagementViewTest.RecordingWebView.class)
public class EngagementViewTest {

    /** Keeps every URL that the SDK loads, where Robolectric keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Filled in call order; scripts() reads it through the view's WebView.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // Calling super keeps Robolectric's last-URL record that getLastLoadedUrl reads.
            super.loadUrl(url);
        }
    }

    private static final String MARKUP = "<script src=\"mraid.js\"></script><p>Ad</p>";
    /**
     * The script the SDK loads right after the first change event.
     */
    private static final String READY = "javascript:window.mraidbridge.fireReadyEvent();";

    private Activity activity;
    private EngagementView view;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new EngagementView(activity);
        view.setEngagementViewListener(new EngagementViewListener() {
            public void onReady(EngagementView engvw) { calls.add("ready"); }
            public void onError(EngagementView engvw, String error) { calls.add("error " + error); }
            public void onOpen(EngagementView engvw) { calls.add("open"); }
            public void onClose(EngagementView engvw) { calls.add("close"); }
            public void onCredit(EngagementView engvw, String payload, String signature) { calls.add("credit " + payload + " " + signature); }
            public void onFinish(EngagementView engvw) { calls.add("finish"); }
        });
        activity.setContentView(view);
    }

    private void show(String markup) {
        // Only the base URL, the 300x250 window and the markup matter to these tests.
        view.loadEngagement(new Engagement(1, 2, "http://ads.example/", "", 0, 250, 300, "", "", 0, 0, "Ad", markup));
    }

    private void finishPage() {
        // Robolectric doesn't finish pages by itself, so the client is called directly.
        shadowOf(view.getWebView()).getWebViewClient().onPageFinished(view.getWebView(), "http://ads.example/");
    }

    private boolean page(String url) {
        // The return value tells whether the SDK took the URL; idling then runs any work it
        // posted.
        boolean handled = shadowOf(view.getWebView()).getWebViewClient().shouldOverrideUrlLoading(view.getWebView(), url);
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    private List<String> scripts() {
        // Shadow.extract returns the RecordingWebView because of the Config annotation on the
        // class.
        return ((RecordingWebView) Shadow.extract(view.getWebView())).urls;
    }

    @Test
    public void showingAnEngagementPointsItsMarkupAtTheWrittenMraidJsAndTellsThePageWhenReady() throws Exception {
        show(MARKUP);
        File mraid = new File(activity.getFilesDir(), "mraid.js");
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(view.getWebView()).getLastLoadDataWithBaseURL();
        // The markup is wrapped in html tags, and mraid.js in the src becomes the absolute path of
        // the file in the files directory.
        assertEquals("<html><script src=\"file://" + mraid.getAbsolutePath() + "\"></script><p>Ad</p></html>", loaded.data);
        assertEquals("http://ads.example/", loaded.baseUrl);
        assertEquals(MraidJavaScript.getMraidJS(), new String(Files.readAllBytes(mraid.toPath()), "UTF-8"));
        // The 300x250 window scaled into the 320x470 screen less the 37 pixel close button.
        assertEquals(283, view.getWebView().getLayoutParams().width);
        // Width 320 - 37 = 283 gives a scale of 283/300, so the height is 250 × 283/300 ≈ 235.8,
        // cut to 235; the 470 limit doesn't bind.
        assertEquals(235, view.getWebView().getLayoutParams().height);
        assertEquals(37, view.getCloseButton().getLayoutParams().width);
        assertEquals(View.VISIBLE, view.getCloseButton().getVisibility());
        // No callback fires before the page has finished.
        assertTrue(calls.isEmpty());

        finishPage();
        // Page finished sends the screen size, placement type, viewability and state first, and
        // the ready event second; onReady follows.
        assertEquals(Arrays.asList("javascript:window.mraidbridge.fireChangeEvent({screenSize: { width: 320, height: 470 }, "
                + "placementType: 'interstitial', viewable: true, state: 'default'});", READY), scripts());
        assertEquals(Arrays.asList("ready"), calls);
    }

    @Test
    public void withMraidExtOnReadyWaitsForStart() {
        show("<html><script src=\"mraid.js\"></script><script src=\"mraid_ext.js\"></script></html>");
        finishPage();
        assertTrue(calls.isEmpty());
        assertTrue(page("mraid://start"));
        assertEquals(Arrays.asList("ready"), calls);
    }

    @Test
    public void anMraidJsThatCannotBeWrittenIsReportedAsAnError() {
        // A directory at the file's path makes writing mraid.js fail.
        new File(activity.getFilesDir(), "mraid.js").mkdirs();
        show(MARKUP);
        assertEquals(Arrays.asList("error Encountered a problem loading MRAID."), calls);
        // After the failure the markup is only wrapped in html tags, and its src still names
        // mraid.js.
        assertEquals("<html>" + MARKUP + "</html>", shadowOf(view.getWebView()).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void theAdsCommandsReachTheListenerAndTheSystem() {
        show(MARKUP);
        finishPage();
        calls.clear();
        // Query values are decoded: "user%3Dme%26coins%3D5" becomes "user=me&coins=5" and "a%20b"
        // becomes "a b".
        assertTrue(page("mraid://credit?payload=user%3Dme%26coins%3D5&signature=a%20b"));
        assertTrue(page("mraid://finish"));
        assertTrue(page("mraid://close"));
        // Each handled command is acknowledged with nativeCallComplete naming it, which lets
        // mraid.js send its next queued URL.
        assertEquals("javascript:window.mraidbridge.nativeCallComplete('close');", scripts().get(scripts().size() - 1));
        assertTrue(page("mraid://open?url=https%3A%2F%2Fshop.example%2Fsale"));
        assertEquals(Arrays.asList("credit user=me&coins=5 a b", "finish", "close", "open"), calls);
        // open starts an ACTION_VIEW Intent on the decoded URL.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/sale", opened.getDataString());

        assertTrue(page("mraid://usecustomclose?shouldUseCustomClose=true"));
        // A custom close hides the SDK's own close button.
        assertEquals(View.GONE, view.getCloseButton().getVisibility());

        // An mraid command the SDK doesn't know is left to the WebView; a tel: URL is handled by
        // starting an ACTION_VIEW Intent.
        assertFalse(page("mraid://expand"));
        assertTrue(page("tel:5551234"));
        Intent dialed = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dialed.getAction());
        assertEquals("tel:5551234", dialed.getDataString());
    }

    @Test
    public void theCloseButtonClosesTheAd() {
        show(MARKUP);
        assertNotNull(view.getCloseButton().getDrawable());
        view.getCloseButton().performClick();
        assertEquals(Arrays.asList("close"), calls);
    }

    @Test
    public void aLocalNotificationIsAskedForScheduledPostedAndOpened() throws Exception {
        FenreRexConfig.enableNotifications(true);
        // Both calls come before the command: the flag allows the dialog, and the class becomes
        // the target of the tapped notification.
        FenreRexConfig.configureNotifications(Activity.class);
        show(MARKUP);
        assertTrue(page("mraid://localnotification?fireDate=2030-01-02%2003%3A04%3A05&promptText=Remind%20me%3F"
                + "&notifText=Coins%20waiting&url=https%3A%2F%2Frewards.example%2Fcoins"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // promptText arrives decoded as the dialog's message.
        assertEquals("Remind me?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        // fireDate is read as UTC, so the alarm time equals the same text parsed as a UTC instant.
        assertEquals(Instant.parse("2030-01-02T03:04:05Z").toEpochMilli(), alarm.triggerAtTime);
        shadowOf(alarmManager).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notificationManager).getAllNotifications().get(0);
        // The title is the application's label, which here comes from the test app's label
        // resource.
        assertEquals("FenreRex Mobile SDK", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Coins waiting", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tapped = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Activity.class.getName(), tapped.getComponent().getClassName());
        // The bundle sits under the package name, a dot and ARGS_KEY_BUNDLE; loading it opens the
        // notification's url directly.
        view.loadNotification(tapped.getBundleExtra(activity.getPackageName() + "." + LocalNotification.ARGS_KEY_BUNDLE));
        assertEquals("https://rewards.example/coins", shadowOf(view.getWebView()).getLastLoadedUrl());

        // An app whose manifest gives its label as literal text has no label resource.
        activity.getApplicationInfo().labelRes = 0;
        activity.getApplicationInfo().nonLocalizedLabel = "Literal label";
        // Sending the alarm's operation again makes a new notification, so its title is worked out
        // again under the changed label settings.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        posted = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Literal label", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void withNotificationsNotEnabledNoDialogAsks() {
        FenreRexConfig.enableNotifications(false);
        FenreRexConfig.configureNotifications(Activity.class);
        show(MARKUP);
        assertTrue(page("mraid://localnotification?fireDate=2030-01-02%2003%3A04%3A05&promptText=Remind&notifText=Coins&url=https%3A%2F%2Fr.example"));
        // With notifications off, the command still counts as handled, but no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void hidingAndShowingTheViewTellsThePagePausesTheWebViewAndEndsFullScreenVideo() {
        show(MARKUP);
        finishPage();
        scripts().clear();
        boolean[] videoHidden = {false};
        // Showing a full-screen custom view hides the WebView.
        shadowOf(view.getWebView()).getWebChromeClient().onShowCustomView(new View(activity), () -> videoHidden[0] = true);
        assertEquals(View.GONE, view.getWebView().getVisibility());

        view.setVisibility(View.GONE);
        // Hiding the EngagementView ends the full-screen video through its callback and shows the
        // WebView again.
        assertTrue(videoHidden[0]);
        assertEquals(View.VISIBLE, view.getWebView().getVisibility());
        // The pause is posted with a delay, so the looper is run 150 ms ahead before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(shadowOf(view.getWebView()).wasOnPauseCalled());

        view.setVisibility(View.VISIBLE);
        assertTrue(shadowOf(view.getWebView()).wasOnResumeCalled());
        // Hiding sends viewable false and state hidden; showing sends viewable true and state
        // default, in that order.
        assertEquals(Arrays.asList("javascript:window.mraidbridge.fireChangeEvent({viewable: false, state: 'hidden'});",
                "javascript:window.mraidbridge.fireChangeEvent({viewable: true, state: 'default'});"), scripts());
    }
}
