/*
 * Tests the download path against a local AdServerStandIn whose URL goes into the fenrerex.server
 * property before each test. tearDown stops it and clears that property, the QA property and the
 * test-server flag, so no test's setup reaches the next. download attaches a listener that records
 * "complete" or "error", starts the Trigger and spins the main looper through waitFor until an
 * outcome arrives. The tests check the JSON body the server received, the parsed engagements, the
 * QA switch, failure reporting, and NetworkManager's queue counts, cancelling and priority order.
 */
package com.fenrerex.mobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.fenrerex.mobilesdk.networking.Request;
import com.fenrerex.stubs.AdServerStandIn;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads through Publisher, Trigger and NetworkManager from the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private AdServerStandIn server;
    /**
     * Written by download's listener and read by the assertions; download clears it before each
     * start.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new AdServerStandIn();
        System.setProperty("fenrerex.server", server.getUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("fenrerex.server");
        System.clearProperty("fenrerex.qa.server");
        FenreRexConfig.enableTestServer(false);
    }

    /**
     * Polls every 10 ms for up to 10 s, idling the main looper each time because listener calls
     * are delivered there; a timeout returns silently and leaves the failure to the assertions
     * that follow.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ArrayList<Engagement> download(Trigger trigger) throws InterruptedException {
        // A one-slot list lets the anonymous listener hand back the engagements; it stays empty on
        // error, so download then returns null.
        final ArrayList<ArrayList<Engagement>> downloaded = new ArrayList<>();
        trigger.setTriggerListener(new TriggerListener() {
            public void downloadComplete(Trigger trigger, ArrayList<Engagement> engagements) {
                results.add("complete");
                downloaded.add(engagements);
            }

            public void downloadError(Trigger trigger, String errorMessage) {
                results.add("error");
            }
        });
        // Cleared first so an earlier outcome doesn't end the wait at once.
        results.clear();
        trigger.downloadEngagements();
        waitFor(() -> !results.isEmpty());
        return downloaded.isEmpty() ? null : downloaded.get(0);
    }

    @Test
    public void theConfigThePlacementAndTheAdspaceArriveInTheRequestBody() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Read before any secure id is stored, so no dpid is sent.
        FenreRexConfig.init(context); // a device that gives no secure id
        assertFalse(FenreRexConfig.getDeviceSettings().has("dpid"));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id");
        // Called again after the secure id is stored, so init picks it up.
        FenreRexConfig.init(context);
        FenreRexConfig.setDeviceId("device-id");
        Location location = new Location("test");
        location.setLatitude(1.5);
        location.setLongitude(-2.25);
        FenreRexConfig.setCurrentLocation(location);
        FenreRexConfig.setApp("App", new ArrayList<>(Arrays.asList("games", "puzzles")), "2.1");
        FenreRexConfig.setUser(30, "m", "12345", "US", new ArrayList<>(Arrays.asList("chess")), null);
        download(new Publisher("placement-key", "user-7", "secret").createTrigger(320, 50, 2));

        JSONObject body = new JSONObject(server.getRequestBodies().get(0));
        // Whole objects are compared as strings, so these checks also fix the order in which the
        // body's keys are printed.
        assertEquals("{\"key\":\"placement-key\"}", body.getJSONObject("placement").toString());
        assertEquals("{\"name\":\"App\",\"keywords\":\"games,puzzles\",\"version\":\"2.1\"}", body.getJSONObject("app").toString());
        assertEquals("{\"width\":320,\"height\":50}", body.getJSONObject("adspace").toString());
        assertEquals("{\"max_activities\":2}", body.getJSONObject("response").toString());
        assertEquals("{\"mraid\":1,\"representation\":\"markup\"}", body.getJSONObject("ad").toString());
        JSONObject user = body.getJSONObject("user");
        // Age is sent as given and also as a year of birth: the current year minus 30.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, user.getInt("yob"));
        assertEquals("30 m 12345 US chess user-7", user.getInt("age") + " " + user.getString("gender") + " " + user.getString("zip")
                + " " + user.getString("country") + " " + user.getString("keywords") + " " + user.getString("uid"));
        JSONObject device = body.getJSONObject("device");
        // Both values depend only on what this test set above, so they are compared literally.
        assertEquals("00d9e5f86ac75bf910ceb6216ee32c391a5c9014", device.getString("dpid"));
        assertEquals("4e1fc5a3baddf50cb5dded703cef0338329f5bb0", device.getString("did"));
        // Latitude and longitude are joined by a comma as Java prints the doubles.
        assertEquals("1.5,-2.25", device.getString("loc"));
        assertEquals("Android", device.getString("os"));
    }

    @Test
    public void theEngagementsThatComeBackReachTheListenerAndTheTrigger() throws Exception {
        Trigger trigger = new Publisher("placement-key", "user-7", "secret").createTrigger(320, 250, 5);
        ArrayList<Engagement> engagements = download(trigger);
        // The listener receives the very list the Trigger keeps, not a copy.
        assertSame(engagements, trigger.getEngagements());
        assertEquals(2, engagements.size());
        Engagement first = engagements.get(0);
        assertEquals("7 101 131 Watch and earn 300x250 25 40", first.getAppId() + " " + first.getId() + " " + first.getCampaignId() + " "
                + first.getName() + " " + first.getWindowWidth() + "x" + first.getWindowHeight() + " "
                + first.getCurrencyAmount() + " " + first.getRevenueAmount());
        assertEquals("Watch a clip, earn 25 coins", first.getDisplayText());
        assertEquals("https://ads.fenrerex.example/images/101.png", first.getImageUrl());
        assertEquals("https://ads.fenrerex.example/engagements/101", first.getWindowUrl());
        // The engagement's base URL is the server URL with "v1" removed, so ".../v1" becomes
        // ".../".
        assertEquals(server.getUrl().replace("v1", ""), first.getBaseUrl());
        assertTrue(first.getMarkup().contains("mraid.credit("));
        assertEquals(102, engagements.get(1).getId());

        // A Trigger with no listener still stores its engagements, so the wait watches
        // getEngagements instead of results.
        Trigger withoutListener = new Publisher("placement-key", "user-7", "secret").createTrigger(320, 250, 5);
        withoutListener.downloadEngagements();
        waitFor(() -> !withoutListener.getEngagements().isEmpty());
        assertEquals(2, withoutListener.getEngagements().size());
    }

    @Test
    public void theTestServerSettingSendsTheRequestToTheQaServer() throws Exception {
        AdServerStandIn qaServer = new AdServerStandIn();
        System.setProperty("fenrerex.qa.server", qaServer.getUrl());
        try {
            // With the flag on, the request goes to the fenrerex.qa.server URL and the main server
            // receives nothing.
            FenreRexConfig.enableTestServer(true);
            download(new Publisher("placement-key", "user-7", "secret").createTrigger(320, 50, 1));
            assertEquals(Arrays.asList("complete"), results);
            assertEquals(1, qaServer.getRequestBodies().size());
            assertTrue(server.getRequestBodies().isEmpty());
        } finally {
            qaServer.stop();
        }
    }

    @Test
    public void anErrorStatusAndAServerThatDoesNotAnswerReachDownloadError() throws Exception {
        // The server answers this path with an error status, which must reach downloadError rather
        // than downloadComplete.
        System.setProperty("fenrerex.server", server.getUrl().replace("v1", "missing"));
        download(new Publisher("placement-key", "user-7", "secret").createTrigger(320, 50, 1));
        assertEquals(Arrays.asList("error"), results);

        // Binding port 0 picks a free port; closing the socket at once leaves nothing listening
        // there, so the connection fails.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        closed.close();
        System.setProperty("fenrerex.server", "http://127.0.0.1:" + closed.getLocalPort() + "/v1");
        download(new Publisher("placement-key", "user-7", "secret").createTrigger(320, 50, 1));
        assertEquals(Arrays.asList("error"), results);
    }

    /**
     * Each reply on the main looper adds its name and the resultCode from the message data, such
     * as "high 200".
     */
    private static Handler recorder(final List<String> served, final String name) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                served.add(name + " " + message.getData().getInt("resultCode"));
            }
        };
    }

    @Test
    public void theQueueCountsCancelsAndServesHighPriorityFirst() throws Exception {
        NetworkManager manager = NetworkManager.getInstance();
        Thread.sleep(200); // lets the workers reach their wait before they are stopped
        final List<String> served = new ArrayList<>();
        Handler high = recorder(served, "high");
        Handler low = recorder(served, "low");
        String body = "{\"adspace\":{\"width\":320,\"height\":50},\"response\":{\"max_activities\":1}}";
        // With the workers stopped, added requests stay queued and can be counted.
        manager.stop();
        manager.addEngagementRequest(body, high, Request.PRIORITY.HIGH_PRIORITY);
        manager.addEngagementRequest(body, high, Request.PRIORITY.HIGH_PRIORITY);
        manager.addEngagementRequest(body, low, Request.PRIORITY.LOW_PRIORITY);
        assertEquals(2, manager.getNumOfRequests(Request.PRIORITY.HIGH_PRIORITY));
        assertEquals(1, manager.getNumOfRequests(Request.PRIORITY.LOW_PRIORITY));
        // Empties both queues: the combined count drops from 3 to 0.
        manager.cancelAllRequests();
        assertEquals(0, manager.getNumOfRequests(Request.PRIORITY.HIGH_PRIORITY) + manager.getNumOfRequests(Request.PRIORITY.LOW_PRIORITY));

        // One low-priority request, then one high-priority request for each of the five workers: the
        // low one waits until a high one is done.
        manager.addEngagementRequest(body, low, Request.PRIORITY.LOW_PRIORITY);
        for (int i = 0; i < 5; i++) {
            manager.addEngagementRequest(body, high, Request.PRIORITY.HIGH_PRIORITY);
        }
        // Restarting the workers lets the six queued requests run.
        manager.start();
        waitFor(() -> served.size() == 6);
        // Only the first reply's priority is fixed; the low one may come anywhere after it.
        assertEquals("high 200", served.get(0));
        assertTrue(served.contains("low 200"));
        // Six bodies means the three cancelled requests never reached the server.
        assertEquals(6, server.getRequestBodies().size());
    }
}
