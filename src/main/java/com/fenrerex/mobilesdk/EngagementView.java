package com.fenrerex.mobilesdk;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;

public class EngagementView extends RelativeLayout {

	/**
	 * Serves as the script reference that loadMarkupWithMraid rewrites to a local file, as that
	 * file's name, and as the shared-preferences key that stores the versionCode the file was
	 * written for.
	 */
	private static String MRAID_FILENAME = "mraid.js";
	/**
	 * Its presence anywhere in the markup turns on the controller's extension support; it does not
	 * contain "mraid.js", so the rewrite leaves it untouched.
	 */
	private static String MRAID_EXT_FILENAME = "mraid_ext.js";
	
	private WebView webView;
	private ImageView closeButton;
	private FrameLayout customViewContainer;
	/**
	 * True while a full-screen video is in the container; onShowCustomView sets it,
	 * onHideCustomView clears it, and onVisibilityChanged reads it.
	 */
	private boolean customViewShowing = false;
	/**
	 * Delays the WebView pause after the view is hidden, so a quick return to visible can cancel
	 * it.
	 */
	private Handler handler;
	private MraidWebChromeClient mraidWebChromeClient;
	
	private EngagementViewListener listener;
	private MraidController controller;
	
	/**
	 * Shared by all instances and only ever moved upward by generateUniqueId, starting from 1.
	 */
	private static int uniqueId = 1;
	
	public EngagementView(Context context) {
		super(context);
		init();
	}

	public EngagementView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public EngagementView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		// The id is needed before the close button is built, since the button's layout rules align
		// it to the WebView by id.
		int webViewId = generateUniqueId();
		webView = new WebView(getContext());
		RelativeLayout.LayoutParams webViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
																				RelativeLayout.LayoutParams.MATCH_PARENT);
		webViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		webView.setLayoutParams(webViewLP);
		webView.setId(webViewId);
		webView.setScrollContainer(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		
		// MraidWebViewClient runs MRAID commands and hands other URLs to the system.
		webView.setWebViewClient(new MraidWebViewClient());
		
		// MraidWebChromeClient logs JavaScript alerts and shows full-screen HTML5 video
		// in a custom view container.
		mraidWebChromeClient = new MraidWebChromeClient();
		// Kept in a field so onVisibilityChanged can end a showing video through it.
		webView.setWebChromeClient(mraidWebChromeClient);
		
		closeButton = new ImageView(getContext());
		// Fixed at 50 by 50 pixels and hidden until something else makes it visible.
		RelativeLayout.LayoutParams closeButtonLP = new RelativeLayout.LayoutParams(50, 50);
		closeButtonLP.addRule(RelativeLayout.ALIGN_RIGHT, webViewId);
		closeButtonLP.addRule(RelativeLayout.ALIGN_TOP, webViewId);
		closeButton.setLayoutParams(closeButtonLP);
		closeButton.setImageBitmap(getCloseButtonBitmap());
		closeButton.setVisibility(View.GONE);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// controller is assigned at the end of init, before any click can arrive.
				controller.close();
			}
		});
		
		customViewContainer = new FrameLayout(getContext());
		RelativeLayout.LayoutParams customViewLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT); 
		customViewContainer.setLayoutParams(customViewLP);
		customViewContainer.setBackgroundColor(Color.BLACK);
		customViewContainer.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
																			RelativeLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(lp);
		
		// Views added later draw on top, so the visible video container covers both the WebView
		// and the close button.
		this.addView(webView);
		this.addView(closeButton);
		this.addView(customViewContainer);
		
		// Created after the views exist, since the controller is given this view.
		controller = new MraidController(this);
		handler = new Handler();
	}

	/**
	 * Skips ids already used in this view's own tree; the counter is not advanced after returning,
	 * so separate instances get the same id unless one finds it taken.
	 */
	private synchronized int generateUniqueId() {
		while (findViewById(uniqueId) != null) { ++uniqueId; }
		return uniqueId;
	}
	
	private Bitmap getCloseButtonBitmap() {
		// Reads the PNG from the class path; a missing resource returns null and leaves the button
		// without an image.
		InputStream inputStream = EngagementView.class.getClassLoader().getResourceAsStream("com/fenrerex/mobilesdk/close_button.png");
		if (inputStream != null) {
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			try { inputStream.close(); } catch (IOException e) {}
			return bitmap;
		}
		else {
			return null;
		}
	}
	
	protected EngagementViewListener getListener() {
		return this.listener;
	}
	
	/**
	 * Set the EngagementViewListener to handle callbacks.
	 * @param listener The EngagementViewListener instance to handle callbacks.
	 */
	public void setEngagementViewListener(EngagementViewListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Use the provided engagement to load the MRAID markup.
	 * @param engagement The engagement that contains the MRAID markup.
	 */
	public void loadEngagement(Engagement engagement) {

		// A null engagement is ignored. Screen metrics are set from the engagement's preferred
		// size before the markup loads, and so before onPageFinished calls
		// initMraidJavaScriptState.
		if (engagement != null) {
			controller.initScreenMetrics(engagement.getWindowWidth(), engagement.getWindowHeight());
			DebugUtils.Log.d("FenreRexMobileSDK", "Load engagement: " + engagement.getWindowUrl());
			DebugUtils.Log.d("FenreRexMobileSDK", "baseUrl=" + engagement.getBaseUrl());
			loadMarkupWithMraid(engagement.getMarkup(), engagement.getBaseUrl());
		}
	}
	
	/**
	 * Load the notification page.
	 * @param bundle The bundle containing the page's URL.
	 */
	public void loadNotification(Bundle bundle) {

		if (bundle != null) {
			// Reads the same Url key that LocalNotificationReceiver puts into the intent's bundle;
			// a null or empty URL loads nothing.
			String url = bundle.getString(LocalNotification.ARGS_KEY_URL);
			if (url != null && url.length() > 0) {
				DebugUtils.Log.d("FenreRexMobileSDK", "Load notification: " + url);
				webView.loadUrl(url);
			}
		}
	}
	
	protected ImageView getCloseButton() {
		return this.closeButton;
	}
	
	protected WebView getWebView() {
		return this.webView;
	}
	
	private void loadMarkupWithMraid(String markup, String baseUrl) {
		
		// Null or empty markup loads nothing and leaves the controller's extension flag unchanged.
		if (markup != null && markup.length() > 0) {
			
			// Embed the markup inside <html></html> if needed.
			if (markup.indexOf("<html>") == -1) {
				// The test is an exact, case-sensitive substring match, e.g. "<div>ad</div>"
				// becomes "<html><div>ad</div></html>".
				markup = "<html>" + markup + "</html>";
			}
			
			// Check if mraid_ext.js is required.
			if (markup.indexOf(MRAID_EXT_FILENAME) != -1) {
				controller.setMraidExtEnabled(true);
			}
			else {
				controller.setMraidExtEnabled(false);
			}
			
			// Replace the hosted mraid.js file with the JavaScript code packaged
			// inside the SDK.
			String mraidPath = getMraidLocation();
			// An empty path means the local copy could not be written, so the markup keeps its
			// original reference.
			if (mraidPath != null && mraidPath.length() > 0) {
				markup = markup.replace(MRAID_FILENAME, "file://" + mraidPath);
			}

			// Load the final markup.
			DebugUtils.Log.d("FenreRexMobileSDK", markup);
			// Relative references in the markup resolve against the base URL; no history URL is
			// set.
			webView.loadDataWithBaseURL(baseUrl, markup, "text/html", "utf-8", null);
		}
	}
	
	private String getMraidLocation() {
		
		// Points into the app's private files directory and is returned on success whether or not
		// a rewrite happened.
		String mraidPath = getContext().getFilesDir().getAbsolutePath() + File.separator + MRAID_FILENAME;
		File mraidFile = new File(mraidPath);
		
		boolean updateMraidFileNeeded = false;		
		SharedPreferences sharedPrefs = getContext().getSharedPreferences(FenreRexConfig.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		try {			
			PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
			// The stored value defaults to 0 and the test is "at least", so with versionCode 5 and
			// 5 stored the file is still rewritten.
			if (packageInfo.versionCode >= sharedPrefs.getInt(MRAID_FILENAME, 0)) {
				updateMraidFileNeeded = true;
			}
			
			if (!mraidFile.exists() || updateMraidFileNeeded) {
			
				// Write the mraid.js file.
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(mraidPath);
				}
				catch (FileNotFoundException e) {
					controller.notifyErrorListener("Encountered a problem loading MRAID.");
					// Returning "" makes loadMarkupWithMraid keep the hosted script reference.
					return "";
				}
				
				String mraidJS = MraidJavaScript.getMraidJS();
				// getBytes encodes with the platform default charset.
				InputStream is = new ByteArrayInputStream(mraidJS.getBytes());
				try {
					// Copies in 8 KB chunks until read returns -1.
					byte[] buffer = new byte[8192];
					int bytesRead = is.read(buffer);
					while(bytesRead != -1) {		
						fos.write(buffer, 0, bytesRead);
						bytesRead = is.read(buffer);
					}
					
					// The versionCode is stored only after the whole script has been written.
					SharedPreferences.Editor editor = sharedPrefs.edit();
					editor.putInt(MRAID_FILENAME, packageInfo.versionCode);
					editor.commit();
				}
				catch (IOException e) {
					controller.notifyErrorListener("Encountered a problem loading MRAID.");
					return "";
				}
				finally {
					// Runs on both success and failure; a close failure reports an error, but the
					// path is still returned if the copy succeeded.
					try {
						is.close();
						fos.close();
					} 
					catch (IOException e) {
						controller.notifyErrorListener("Encountered a problem loading MRAID.");
					}
				}
			}
		}
		catch (PackageManager.NameNotFoundException e) {
			// If the package cannot be looked up, nothing is written and the path is returned even
			// when the file does not exist.
			e.printStackTrace();
		}
		
		return mraidPath;
	}
	
	private class MraidWebViewClient extends WebViewClient {
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			
			DebugUtils.Log.d("FenreRexMobileSDK", "Error: " + description);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			DebugUtils.Log.d("FenreRexMobileSDK", "Loading URL: " + url);
			
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			// The scheme comes from Android's Uri, but the command is passed on as a java.net.URI.
			if (scheme.equals("mraid")) {
				
				// If the URL begins with mraid://, treat it as an MRAID command.
				return controller.runMraidJavaScript(URI.create(url));
			}
			else {
				
				// This could be a URL to open a third-party application, such as mailto://, tel://, etc.
				// Let the system find an activity that can handle the intent.
				Intent intent = new Intent();
				// ACTION_VIEW with the browsable category lets whichever app handles the scheme,
				// such as a browser, dialer or mail client, take the link.
				intent.setAction(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_BROWSABLE);
				intent.setData(uri);
				intent.setComponent(null);
				// Required because getContext() may not be an Activity, and starting an activity
				// from a non-Activity context needs a new task.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					getContext().startActivity(intent);
					// true tells the WebView not to load the URL itself.
					return true;
				}
				catch (ActivityNotFoundException e) {
					// false lets the WebView load the URL itself when no app can take it.
					return false;
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			
			DebugUtils.Log.d("FenreRexMobileSDK", "Finished loading: " + url);
			// Runs after every finished page load, including those started by loadEngagement and
			// loadNotification.
			controller.initMraidJavaScriptState();
		}
	}
	
	private class MraidWebChromeClient extends WebChromeClient {
		
		private View customView;
		private CustomViewCallback customCallback;

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {

			DebugUtils.Log.d("FenreRexMobileSDK", message);
			// Returning false leaves the alert to the WebView's default handling after it is
			// logged.
			return false;
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			
			DebugUtils.Log.d("FenreRexMobileSDK", "onShowCustomView");
			
			// Set before the check, so it stays true even when a second video request is refused.
			customViewShowing = true;
			
			if (customView != null) {
				// Only one custom view is shown at a time; a second is dismissed at once through
				// its own callback.
				callback.onCustomViewHidden();
			}
			else {
				webView.setVisibility(View.GONE);
				closeButton.setVisibility(View.GONE);
				customViewContainer.setVisibility(View.VISIBLE);
				// Index -1 appends the video view as the container's last child.
				customViewContainer.addView(view, -1);
				customView = view;
				customCallback = callback;
			}
		}

		@Override
		public void onHideCustomView() {
			
			DebugUtils.Log.d("FenreRexMobileSDK", "onHideCustomView");
			
			// Does nothing unless a video is showing, so a second call has no effect.
			if (customViewShowing) {
				customViewContainer.setVisibility(View.GONE);
				customViewContainer.removeView(customView);
				customView = null;
				// Tells the WebView that its video view was dismissed.
				customCallback.onCustomViewHidden();
				webView.setVisibility(View.VISIBLE);
				// The close button is made visible here even if it was hidden before the video
				// started.
				closeButton.setVisibility(View.VISIBLE);
				customViewShowing = false;
			}
		}

		@Override
		public View getVideoLoadingProgressView() {
			
			// A new spinner is built on each call.
			return new ProgressBar(getContext());
		}
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		// Also called when an ancestor's visibility changes, with that ancestor's visibility
		// passed in.
		super.onVisibilityChanged(changedView, visibility);
		
		// Notify the MRAID controller of the visibility change.
		if (controller != null) {
			// The null checks cover calls that arrive before init has assigned the fields.
			controller.visibilityChanged(visibility);
		}
		
		// Pause the WebView when hidden and resume it when visible.
		if (visibility == View.INVISIBLE || visibility == View.GONE) {
			
			// Remove any full-screen HTML5 video.
			if (customViewShowing) {
				// Ends the video first, restoring the WebView and close button before the pause.
				mraidWebChromeClient.onHideCustomView();
			}

			// Pause the WebView after a short delay.
			if (handler == null) {
				handler = new Handler();
			}
			// The pause runs 150 ms later rather than at once; a change back to VISIBLE in between
			// cancels it.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {										
					callHiddenWebViewMethod("onPause");
				}
			}, 150);
		}
		else if (visibility == View.VISIBLE) {
			// Cancel a delayed pause that has not run yet.
			if (handler != null) handler.removeCallbacksAndMessages(null);
			// The preceding line drops every pending callback on this handler, including a delayed
			// pause, before the WebView resumes.
			callHiddenWebViewMethod("onResume");
		}
	}
	
	/**
	 * Calls a public no-argument WebView method by name through reflection; a null webView does
	 * nothing, and any failure is only logged.
	 */
	private void callHiddenWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			}
			catch (NoSuchMethodException e) {
				DebugUtils.Log.d("FenreRexMobileSDK", "WebView, No such method: " + name, e);
			}
			catch (IllegalAccessException e) {
				DebugUtils.Log.d("FenreRexMobileSDK", "WebView, Illegal Access: " + name, e);
			}
			catch (InvocationTargetException e) {
				DebugUtils.Log.d("FenreRexMobileSDK", "WebView, Invocation Target Exception: " + name, e);
			}
		}
	}
}
