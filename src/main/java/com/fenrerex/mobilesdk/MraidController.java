/*
 * Connects an ad's WebView page to native code: it sizes the close button and web view from screen
 * metrics, pushes MRAID property changes and events into the page by loading javascript: URLs that
 * call window.mraidbridge, and routes calls arriving as URIs through MraidFunction back to its own
 * protected handlers. Those handlers notify the view's listener, launch an ACTION_VIEW intent, or
 * show a dialog that schedules a local notification. The listener's onReady depends on flags:
 * initScreenMetrics clears them, initMraidJavaScriptState sets mraidReady, and start sets
 * mraidStartReceived. Because the reset also clears the extension flag, setMraidExtEnabled only
 * takes effect when called after initScreenMetrics.
 */
package com.fenrerex.mobilesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

import com.fenrerex.mobilesdk.MraidConstants.PlacementType;
import com.fenrerex.mobilesdk.MraidConstants.StateType;

// Internal class for handling the MRAID interface to the HTML side of the ad.

public class MraidController 
{
	/**
	 * Title of the confirmation dialog shown before a local notification is scheduled.
	 */
	protected final static String ALERT_TITLE = "FenreRex";

	/**
	 * One static parser shared by every controller; the static block sets it to UTC, so a fireDate
	 * string is read as UTC whatever the device's zone.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	static {
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	// MRAID properties
	private boolean mraidReady = false;
	/**
	 * Set once onReady is delivered, so the listener hears it at most once until resetMraidState
	 * runs.
	 */
	private boolean mraidReadyCallbackSent = false;
	/**
	 * Set by the page's start call; it is needed for ready only when the extension flag is on.
	 */
	private boolean mraidStartReceived = false;
	/**
	 * DEFAULT while the view is visible and HIDDEN otherwise; sent to the page as the state
	 * property.
	 */
	private StateType viewState;
    /**
     * Nothing in this class reassigns it, so the page is always told interstitial.
     */
    private PlacementType placementType = PlacementType.INTERSTITIAL;
	/**
	 * Pixel sizes stay -1 until initScreenMetrics runs; the height excludes the status bar.
	 */
	private int screenWidth = -1;
	private int screenHeight = -1;
	private float screenDensity = 1f;
	/**
	 * Cleared by resetMraidState, so a value set before initScreenMetrics is lost.
	 */
	private boolean mraidExtEnabled = false;
	
	// Reference to the ad view
    private EngagementView  view;

    // Constructor
    protected MraidController(EngagementView view)
    {
    	this.view = view;
    }
    
	protected float getScreenDensity() { return screenDensity; }
    
    // Initialize some MRAID properties for screen size and density.
    // Also, resize the ad's view to take up as much of the screen as possible.
	@SuppressWarnings("deprecation")
	protected void initScreenMetrics(final int windowWidth, final int windowHeight)
	{
		// make sure MRAID state is cleared
		resetMraidState();
		
	    // get screen dimensions
	    Context context = view.getContext();
	    DisplayMetrics displayMetrics = new DisplayMetrics();
	    WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    // Fills the metrics with the full size and density of the default display.
	    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
	    int statusBarHeight = 0;
	    // The status bar is measured only when the context is an Activity; otherwise the offset
	    // stays 0 and the full display height is used.
	    if (context instanceof Activity)
	    {
	    	Activity activity = (Activity)context;
	    	Window window = activity.getWindow();
	    	Rect rectangle = new Rect();
	    	View decorView = window.getDecorView();
	        decorView.getWindowVisibleDisplayFrame(rectangle);
	    	// The visible frame's top edge sits below the status bar, so its y value is taken as
	    	// the bar's height.
	    	statusBarHeight = rectangle.top;
	    }
	    screenWidth  = displayMetrics.widthPixels;
	    // For example, a 1920-pixel display with a 75-pixel bar gives a usable height of 1845.
	    screenHeight = displayMetrics.heightPixels - statusBarHeight;
	    screenDensity = displayMetrics.density;
	    
	    // resize the close button
	    int closeButtonDimension = resizeCloseButton(screenDensity);
	    // resize ad web view
	    resizeWebView(windowWidth, windowHeight, closeButtonDimension);
	}
	
	/**
	 * Scales the close button by density and pulls it past the view's top-right corner with
	 * negative margins; returns its side length for resizeWebView. At density 3 the side is 123
	 * and the margins are -63 and -60; at 1.5 the side is 55 (55.5 truncated) and the margins are
	 * -28 and -27, since the int cast truncates toward zero.
	 */
	private int resizeCloseButton(float screenDensity)
	{
	    int widthHeight, marginTop, marginRight;
	    // Densities of 2 or more use the larger base sizes.
	    if (screenDensity >= 2f)
	    {
	    	widthHeight = (int)(41 * screenDensity);
	    	marginTop   = (int)(-21 * screenDensity);
	    	marginRight = (int)(-20 * screenDensity);
	    }
	    else
	    {
	    	widthHeight = (int)(37 * screenDensity);
	    	marginTop   = (int)(-19 * screenDensity);
	    	marginRight = (int)(-18 * screenDensity);
	    }
	    ImageView closeButton = view.getCloseButton();
        // The cast requires the close button to sit in a RelativeLayout; any other parent's params
        // would throw here.
        RelativeLayout.LayoutParams closeButtonLP = (RelativeLayout.LayoutParams)closeButton.getLayoutParams();
    	closeButtonLP.width = widthHeight;
    	closeButtonLP.height = widthHeight;
    	closeButtonLP.setMargins(0, marginTop, marginRight, 0);
    	closeButton.setLayoutParams(closeButtonLP);
    	return widthHeight;
	}
	
	/**
	 * Shrinks the screen by the button's side on each axis and scales the ad's window size by the
	 * smaller ratio, keeping its aspect. With 1080x1845 and a 123 button the space is 957x1722; a
	 * 320x480 window gives ratios 2.990625 and 3.5875, so the view becomes 957x1435.
	 */
	private void resizeWebView(int windowWidth, int windowHeight, int closeButtonDimension)
	{
        float viewWidth  = screenWidth  - closeButtonDimension;
        float viewHeight = screenHeight - closeButtonDimension;
        // get the proper scaling
        float widthScaling  = viewWidth / windowWidth;
        float heightScaling = viewHeight / windowHeight;
        float scaling = Math.min(widthScaling, heightScaling);
        // A non-positive ratio, when the button is as large as the screen, leaves the web view's
        // size unchanged, but the button is still shown.
        if (scaling > 0)
        {
		    WebView mraidView = view.getWebView();
		    ViewGroup.LayoutParams viewLP = mraidView.getLayoutParams();
		    viewLP.width  = (int)(windowWidth  * scaling);
		    viewLP.height = (int)(windowHeight * scaling);
		    mraidView.setLayoutParams(viewLP);
        }
        // make close button visible
        ImageView closeButton = view.getCloseButton();
        closeButton.setVisibility(View.VISIBLE);
	}

    /**
     * Runs once per reset: sets DEFAULT, sends screen size, placement, viewable and state in one
     * change event, then fires the page's ready event.
     */
    protected void initMraidJavaScriptState()
    {
    	if (!mraidReady)
    	{
    		// initialize MRAID properties
    		viewState = StateType.DEFAULT;
    		ArrayList<MraidProperty> properties = new ArrayList<MraidProperty>();
    		properties.add(new MraidProperty(screenWidth, screenHeight));
    		properties.add(new MraidProperty(placementType));
    		properties.add(new MraidProperty(true)); // assume view is visible
    		properties.add(new MraidProperty(viewState));
    		// fire MRAID events
			fireChangeEventForProperties(properties);
    		fireReadyEvent();
    		// try to send ready callback
    		mraidReady = true;
        	// mraidReady must already be true here, because sendReadyCallback checks it.
        	sendReadyCallback();
    	}
    }

    // Updates the MRAID viewable and state properties when visibility changes
    protected void visibilityChanged(int visibility)
    {
    	// Ignored until initMraidJavaScriptState has run, so the page gets no changes before its
    	// ready event.
    	if (mraidReady)
    	{
    		// INVISIBLE and GONE both count as hidden.
    		boolean visible = visibility == View.VISIBLE;
    		if (visible)
    		{
    			viewState = StateType.DEFAULT;
    		}
    		else
    		{
    			viewState = StateType.HIDDEN;
    		}
    		ArrayList<MraidProperty> properties = new ArrayList<MraidProperty>();
    		properties.add(new MraidProperty(visible));
    		properties.add(new MraidProperty(viewState));
			fireChangeEventForProperties(properties);
    	}
    }

    // Runs the MRAID function described by the URI; returns true if it is supported
    protected boolean runMraidJavaScript(URI uri)
    {
    	DebugUtils.Log.d("FenreRexMobileSDK", "MRAID function call: " + uri.toString());
    	// parse the URI into parameters
        String function = uri.getHost();
    	// The query is decoded as UTF-8; for a repeated key, the later value overwrites the
    	// earlier one in the map.
    	List<NameValuePair> list = URLEncodedUtils.parse(uri, "UTF-8");	
    	HashMap<String,String> params = new HashMap<String,String>();
    	for (NameValuePair pair : list)
    	{
    		String key   = pair.getName();
    		String value = pair.getValue();
    		params.put(key, value);
    	}
    	// instantiate an MRAID function and call it
        MraidFunction mraidFunction = new MraidFunction(function, params, this);
        // The completion event fires in both branches, and after call returns, so it follows
        // anything that call sent to the page.
        if (mraidFunction.isSupported())
        {
        	mraidFunction.call();
        	fireNativeCommandCompleteEvent(function);
        	return true;
        }
        else
        {
            fireNativeCommandCompleteEvent(function);
            return false;
        }
    }

    protected void setMraidExtEnabled(boolean enabled)
    {
    	mraidExtEnabled = enabled;
    }
    
    /**
     * Resets only the four flags; viewState and the screen metrics keep their values.
     */
    private void resetMraidState()
    {
    	mraidReady = false;
    	mraidStartReceived = false;
    	mraidReadyCallbackSent = false;
    	mraidExtEnabled = false;
    }
    
    /**
     * Runs script in the page by loading it as a javascript: URL; a null string is ignored.
     */
    private void callJavaScript(String jsString)
    {
        if (jsString != null)
        {
            view.getWebView().loadUrl("javascript:" + jsString);
        }
    }
    
    private void fireChangeEventForProperty(MraidProperty property)
    {
    	// Wraps the one property in braces, giving for example {viewable: true}.
    	String s = "{" + property.toString() + "}";
        callJavaScript("window.mraidbridge.fireChangeEvent(" + s + ");");
        DebugUtils.Log.d("FenreRexMobileSDK", "Fire change event: " + s);
    }
    
    private void fireChangeEventForProperties(ArrayList<MraidProperty> properties)
    {
    	// A list prints as "[a, b]"; the brackets are replaced with braces to form an object
    	// literal such as {viewable: false, state: 'hidden'}. An empty list prints as "[]", length
    	// 2, so it passes the check and fires {}.
    	String allPropsString = properties.toString();
    	if (allPropsString.length() < 2)
    	{
    		 // bail if nothing to fire
    		return;
    	}
    	String s = "{" + allPropsString.substring(1, allPropsString.length() - 1) + "}";
        callJavaScript("window.mraidbridge.fireChangeEvent(" + s + ");");
        DebugUtils.Log.d("FenreRexMobileSDK", "Fire change events: " + s);
    }
    
    private void fireErrorEvent(String action, String message)
    {
        // The action and message are placed between single quotes exactly as given.
        callJavaScript("window.mraidbridge.fireErrorEvent('" + action + "', '" + message + "');");
        DebugUtils.Log.d("FenreRexMobileSDK", "Fire error event: " + action + ", " + message);
    }

    private void fireReadyEvent()
    {
        callJavaScript("window.mraidbridge.fireReadyEvent();");
        DebugUtils.Log.d("FenreRexMobileSDK", "Fire ready event");
    }
    
    private void fireNativeCommandCompleteEvent(String command)
    {
        callJavaScript("window.mraidbridge.nativeCallComplete('" + command + "');");
        DebugUtils.Log.d("FenreRexMobileSDK", "Fire native call complete: " + command);
    }

    // <<interface>>
    protected void notifyErrorListener(String message)
    {
        if (this.view.getListener() != null)
        {
            this.view.getListener().onError(this.view, message);
        }
    }

    // <<interface>>
    protected void open(String url)
    {
        // onOpen is sent before the launch, so the listener hears it even if no app can handle the
        // link.
        if (this.view.getListener() != null)
        {
            this.view.getListener().onOpen(this.view);
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // NEW_TASK lets startActivity work when the view's context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
	        this.view.getContext().startActivity(intent);
        }
        catch(ActivityNotFoundException anfe)
        {
            // A failed launch is reported both to the page and to the listener.
            fireErrorEvent("open", "No application can open the link.");
            notifyErrorListener("No application can open the link.");
        }
    }
    
    // <<interface>>
    protected void close()
    {
        if (this.view.getListener() != null)
        {
            this.view.getListener().onClose(this.view);
        }
    }

    // <<interface>>
    protected void useCustomClose(boolean shouldUseCustomClose)
    {
        // It only hides the button; passing false does not show it again.
        if (shouldUseCustomClose)
        {
        	view.getCloseButton().setVisibility(View.GONE);
        }
    }

    // <<interface>>
    protected void start()
    {
    	mraidStartReceived = true;
    	sendReadyCallback();
    }
    
    // <<interface>>
    protected void credit(String payload, String signature)
    {
        if (this.view.getListener() != null)
        {
            this.view.getListener().onCredit(this.view, payload, signature);
        }
    }
    
    // <<interface>>
    protected void finish()
    {
        if (this.view.getListener() != null)
        {
            this.view.getListener().onFinish(this.view);
        }
    }
    
    /**
     * If the listener is null the flag stays false, so a later start call can deliver onReady.
     * With the extension on, onReady comes from whichever of initMraidJavaScriptState and start
     * runs second.
     */
    private void sendReadyCallback()
    {
    	if (mraidReadyCallbackSent) return;
    	if (mraidExtEnabled)
    	{
    		// wait for both MRAID ready and start received
    		if (mraidReady && mraidStartReceived)
    		{
    	        if (this.view.getListener() != null)
    	        {
    	            this.view.getListener().onReady(this.view);
    	            mraidReadyCallbackSent = true;
    	        }    		
    		}
    	}
    	else
    	{
    		// only wait for MRAID ready
    		if (mraidReady)
    		{
    	        if (this.view.getListener() != null)
    	        {
    	            this.view.getListener().onReady(this.view);
    	            mraidReadyCallbackSent = true;
    	        }    		
    		}
    	}
    }
    
    // <<interface>>
    protected void localNotification(String fireDate, final String promptText, final String notifText, final String url)
    {
    	// Does nothing when notifications are turned off in the configuration.
    	if (FenreRexConfig.areNotificationsEnabled())
    	{
	    	try
	    	{
	    		// A malformed or null fireDate throws here; the catch below logs it, so no dialog
	    		// is shown.
	    		final Date date = sdf.parse(fireDate);
		    	DebugUtils.Log.d("FenreRexMobileSDK","fireDate=" + date.toString() + ", promptText=" + promptText +
		    			", notifText=" + notifText + ", url=" + url);
		    	
		    	AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		    	builder.setTitle(ALERT_TITLE);
		    	builder.setMessage(promptText);
		    	builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		    	{
		    	    public void onClick(DialogInterface dialog, int which) 
		    	    {
		    	    	// The activity class name is read when OK is pressed, not when the dialog
		    	    	// is built.
		    	    	String activityClassName = FenreRexConfig.getNotificationActivityClassName();
		    	    	LocalNotification.schedule(view.getContext(), date, notifText, url, activityClassName);
		    	    }
		    	});
		    	// Cancel and the back key both just dismiss, so nothing is scheduled.
		    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		    	{
		    	    public void onClick(DialogInterface dialog, int which) 
		    	    {
		    	        dialog.dismiss();
		    	    }
		    	});
		    	builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
		    	{    
		    	    public void onCancel(DialogInterface dialog) 
		    	    {
		    	        dialog.dismiss();           
		    	    }
		    	});
		    	AlertDialog alert = builder.create();
		    	alert.show();
	    	}
	    	catch(Exception e)
	    	{
	    		e.printStackTrace();
	    	}
    	}
    }
}
