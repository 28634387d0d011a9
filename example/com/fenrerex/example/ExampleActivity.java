/*
 * Sets up an EngagementView as the whole screen and either reopens a tapped notification's page or
 * downloads engagements and shows the first one. onCreate creates the view and makes this Activity
 * its listener first, so both paths report back here. When the Intent carries the notification
 * bundle, the view loads it and onCreate returns. Otherwise FenreRexConfig.init runs before the
 * app, user, location and notification setters, and then the publisher's Trigger downloads.
 * downloadComplete hands the first engagement to the view, and onCredit checks each credit with
 * the same Publisher that made the Trigger.
 */
package com.fenrerex.example;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.fenrerex.mobilesdk.Engagement;
import com.fenrerex.mobilesdk.EngagementView;
import com.fenrerex.mobilesdk.EngagementViewListener;
import com.fenrerex.mobilesdk.FenreRexConfig;
import com.fenrerex.mobilesdk.Publisher;
import com.fenrerex.mobilesdk.Trigger;
import com.fenrerex.mobilesdk.TriggerListener;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A publisher's Activity: it describes itself and its user, downloads engagements, shows the first
 * one, validates its credits and reopens the page of the SDK's local notification.
 */
public class ExampleActivity extends Activity implements TriggerListener, EngagementViewListener {

    private static final String TAG = "FenreRexExample";

    // The extra under which the SDK's notification hands its bundle to this Activity.
    private static final String NOTIFICATION_BUNDLE = ".FenreRexNotification";

    /**
     * One Publisher serves both createTrigger in onCreate and validateCredit in onCredit, so
     * credits are checked against the same three strings the download used.
     */
    private final Publisher publisher = new Publisher("example-placement", "example-user", "example-secret-key");
    private EngagementView engagementView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engagementView = new EngagementView(this);
        engagementView.setEngagementViewListener(this);
        setContentView(engagementView);

        // The key is the package name plus the suffix, so a package com.fenrerex.example would
        // look for "com.fenrerex.example.FenreRexNotification"; a normal launch has no such extra
        // and gets null.
        Bundle notification = getIntent().getBundleExtra(getPackageName() + NOTIFICATION_BUNDLE);
        if (notification != null) {
            Log.d(TAG, "Started from the notification");
            engagementView.loadNotification(notification);
            // A launch from the notification only reloads that page: no configuration and no new
            // download happen on this path.
            return;
        }

        FenreRexConfig.init(this);
        FenreRexConfig.setApp("FenreRex Example", new ArrayList<String>(Arrays.asList("games", "rewards")), "1.0");
        // The arguments are age, gender, zip, country and keywords, in the order DownloadTest
        // reads them back from the request body; the last one is left null.
        FenreRexConfig.setUser(29, "f", "10115", "DE", new ArrayList<String>(Arrays.asList("puzzles")), null);
        Location location = new Location("example");
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        // The request's device loc field carries these as "latitude,longitude", here
        // "52.52,13.405".
        FenreRexConfig.setCurrentLocation(location);
        FenreRexConfig.enableNotifications(true);
        // The tapped notification starts the class named here, which brings the Intent back to the
        // bundle check above.
        FenreRexConfig.configureNotifications(ExampleActivity.class);

        // Asks for at most 3 engagements for a 320x480 ad space; the result arrives later in
        // downloadComplete or downloadError.
        Trigger trigger = publisher.createTrigger(320, 480, 3);
        trigger.setTriggerListener(this);
        trigger.downloadEngagements();
    }

    @Override
    public void downloadComplete(Trigger trigger, ArrayList<Engagement> engagements) {
        Log.d(TAG, "downloadComplete: " + engagements.size() + " engagements");
        for (Engagement engagement : engagements) {
            Log.d(TAG, "  #" + engagement.getId() + " " + engagement.getName() + ", " + engagement.getWindowWidth() + "x"
                    + engagement.getWindowHeight() + ", " + engagement.getCurrencyAmount() + " coins: " + engagement.getDisplayText());
        }
        // An empty list leaves the view blank; every engagement is logged, but only the first is
        // shown.
        if (!engagements.isEmpty()) {
            Log.d(TAG, "Showing #" + engagements.get(0).getId());
            engagementView.loadEngagement(engagements.get(0));
        }
    }

    @Override
    public void downloadError(Trigger trigger, String errorMessage) {
        Log.d(TAG, "downloadError: " + errorMessage);
    }

    @Override
    public void onReady(EngagementView engvw) {
        Log.d(TAG, "onReady");
    }

    @Override
    public void onError(EngagementView engvw, String error) {
        Log.d(TAG, "onError: " + error);
    }

    @Override
    public void onOpen(EngagementView engvw) {
        Log.d(TAG, "onOpen");
    }

    @Override
    public void onClose(EngagementView engvw) {
        Log.d(TAG, "onClose");
    }

    @Override
    public void onCredit(EngagementView engvw, String payload, String signature) {
        // The validity result is only logged; nothing else depends on it.
        Log.d(TAG, "onCredit: " + payload + ", valid=" + publisher.validateCredit(payload, signature));
    }

    @Override
    public void onFinish(EngagementView engvw) {
        Log.d(TAG, "onFinish");
    }
}
