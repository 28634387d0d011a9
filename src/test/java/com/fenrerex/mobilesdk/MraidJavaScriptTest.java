package com.fenrerex.mobilesdk;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;

/** Runs mraid.js in Rhino with a minimal window, as the ad's page would; Rhino looks for Android, so Robolectric hosts it. */
@RunWith(RobolectricTestRunner.class)
public class MraidJavaScriptTest {

    private Context context;
    private Scriptable scope;

    @Before
    public void setUp() {
        // Context.enter binds the context to the current thread, so tearDown must exit it on the
        // same thread.
        context = Context.enter();
        scope = context.initStandardObjects();
        // This must run before mraid.js so that the script finds window as the global object.
        run("var window = this;");
        run(MraidJavaScript.getMraidJS());
    }

    @After
    public void tearDown() {
        // Balances the enter in setUp so that no context stays attached to the thread between
        // tests.
        Context.exit();
    }

    private String run(String script) {
        return Context.toString(context.evaluateString(scope, script, "page", 1, null));
    }

    @Test
    public void commandsGoOutOneAtATimeAsEncodedMraidUrls() {
        // All three commands are queued, but only the first reaches window.location.
        run("mraid.credit('user=me&coins=5', 'a b/c'); mraid.close(); mraid.useCustomClose(true);");
        // The equals sign, ampersand, space and slash are all percent-encoded.
        assertEquals("mraid://credit?payload=user%3Dme%26coins%3D5&signature=a%20b%2Fc", run("window.location"));
        // Acknowledging a command by its name releases the next queued one.
        run("mraidbridge.nativeCallComplete('credit');");
        assertEquals("mraid://close", run("window.location"));
        run("mraidbridge.nativeCallComplete('close');");
        assertEquals("mraid://usecustomclose?shouldUseCustomClose=true", run("window.location"));
        // Date.UTC counts months from 0, so month 0 comes out as 01 in fireDate, and the space and
        // colons are then encoded.
        run("mraidbridge.nativeCallComplete('usecustomclose'); mraid.localNotification(new Date(Date.UTC(2030, 0, 2, 3, 4, 5)), 'Remind me?', 'Coins', 'https://r.example/c');");
        assertEquals("mraid://localnotification?fireDate=2030-01-02%2003%3A04%3A05&promptText=Remind%20me%3F&notifText=Coins&url=https%3A%2F%2Fr.example%2Fc",
                run("window.location"));
    }

    @Test
    public void theSdksEventsUpdateThePropertiesAndCallTheListeners() {
        run("var seen = [];"
                + "mraid.addEventListener('stateChange', function(state) { seen.push('state ' + state); });"
                + "mraid.addEventListener('viewableChange', function(viewable) { seen.push('viewable ' + viewable); });"
                + "mraid.addEventListener('ready', function() { seen.push('ready'); });"
                + "mraid.addEventListener('error', function(message, action) { seen.push('error ' + message + ' ' + action); });");
        // The state reads loading until the first change event arrives.
        assertEquals("loading", run("mraid.getState()"));

        run("window.mraidbridge.fireChangeEvent({screenSize: { width: 320, height: 470 }, placementType: 'interstitial', viewable: true, state: 'default'});");
        run("window.mraidbridge.fireReadyEvent();");
        // Within one change event, viewableChange fires before stateChange, and ready fires
        // afterwards.
        assertEquals("viewable true,state default,ready", run("seen.join()"));
        assertEquals("default interstitial true 320x470", run("mraid.getState() + ' ' + mraid.getPlacementType() + ' ' + mraid.isViewable() + ' '"
                + " + mraid.getScreenSize().width + 'x' + mraid.getScreenSize().height"));

        // Because viewable stays true, only stateChange fires.
        run("seen = []; window.mraidbridge.fireChangeEvent({viewable: true, state: 'hidden'});");
        run("window.mraidbridge.fireErrorEvent('open', 'No browser');");
        // The error listener receives the message first and the action second.
        assertEquals("state hidden,error No browser open", run("seen.join()"));
    }
}
