package com.fenrerex.mobilesdk;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * FenreRexConfig sets up the fields that are common for all the FenreRex
 * ad placements.
 * 
 */
public class FenreRexConfig {

	protected static final String SHARED_PREFERENCES = "FenreRexPreferences";
	
	/**
	 * These are static and shared by every Publisher and Trigger. A trigger keeps references to
	 * these objects rather than copies.
	 */
	private static JSONObject app;          // App summary
	private static JSONObject device;       // Device summary
	private static JSONObject user;         // Publisher's user summary
	private static JSONObject ad;           // Summary of ad creatives
	private static boolean    sUseTestServer;      // flag for whether to request ads from the QA server
	private static boolean    sNotificationsEnabled; // flag if user wants push notifications on app
	private static String     sActivityClassName; // name of activity java class to open from a push notification
	private static Context    sContext;

	private FenreRexConfig() {

	}

	/**
	 * Sets fields related to your app.
	 * 
	 * @param name Name of your app
	 * @param keywords Array of the targeting keywords and content categories related to the
	 * 		  publisher/developer's app.
	 * @param version Version of the publisher/developer app
	 * @return void
	 */
	public static void setApp (String name, ArrayList<String> keywords, String version) {
		// Replaces the whole app object. A trigger created earlier keeps the old one.
		app = new JSONObject();
		setValue(app, "name", name);    
		if (keywords != null) {
			// Joined with commas and no spaces, so ["a","b"] gives "a,b". An empty list still
			// stores "".
			String stringOfKeywords = "";
			for (int i = 0; i < keywords.size(); i++) {
				stringOfKeywords += keywords.get(i);
				if (i != keywords.size() - 1) {
					stringOfKeywords += ",";
				}
			}
			setValue(app, "keywords", stringOfKeywords);
		}
		setValue(app, "version", version);
	}

	public static void setCurrentLocation (Location location) {
		if(location != null) {
			if (device == null) {
				device = new JSONObject();
			}
			String latitude  = String.valueOf(location.getLatitude());
			String longitude = String.valueOf(location.getLongitude());
			// Stored as "lat,lon", for example "47.6,-122.3". The device object is changed in
			// place, so existing triggers also see the new location.
			setValue(device, "loc", latitude + "," + longitude);
		}
	}

	/**
	 * Sets the ID of the device; it is stored as a SHA-1 hash.
	 * 
	 * @param deviceId Device id
	 * @return void
	 */
	public static void setDeviceId(String deviceId) {
	    // Stored under "did", separate from "dpid" set by init. If hashing fails, "did" is left
	    // unset.
	    if (deviceId != null) {
    		if (device == null) {
    			device = new JSONObject();
    		}
    
    		String didHash = null;
    		try {
    			didHash = getSHA1(deviceId);
    		}
    		catch (NoSuchAlgorithmException e) {
    			e.printStackTrace();
    		}
    		catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
    		// init replaces the whole device object, so call init before this and
    		// setCurrentLocation or their values are lost.
    		setValue(device, "did", didHash);
	    }
	}

	/**
	 * Sets fields related to the user.
	 * 
	 * @param age User's age
	 * @param gender User's gender
	 * @param zip User's postal code
	 * @param country User's country
	 * @param keywords Array of the targeting keywords and content categories related to the user.
	 * @param attributes Additional attributes about the user.
	 * @return void
	 */
	public static void setUser (Integer age, String gender, String zip, String country, ArrayList<String> keywords, JSONObject attributes) {	
		// Replaces all user fields. Anything not passed in this call is dropped.
		user = new JSONObject();

		setValue(user,"age", age);
		if (age != null) {
			int year = Calendar.getInstance().get(Calendar.YEAR);
			// Year of birth is the current calendar year minus age, ignoring the birthday, so it
			// can be one year later than the real one.
			int yob = year - age;
			setValue(user,"yob",yob);
		}
		setValue(user,"gender", gender);
		setValue(user,"zip", zip);
		setValue(user,"country", country);

		if (keywords != null) {
			String stringOfKeywords = "";
			for (int i = 0; i < keywords.size(); i++) {
				stringOfKeywords += keywords.get(i);
				if (i != keywords.size() - 1) {
					stringOfKeywords += ",";
				}
			}
			setValue(user,"keywords", stringOfKeywords);
		}
		if (attributes != null) {
			// Sent as a JSON-encoded string, not as a nested object.
			setValue(user,"attributes", attributes.toString());
		}

	}

	private static void setValue (JSONObject jsonObj, String name, Object value) {
		if (value != null) {
			try {
				jsonObj.put(name, value);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected static JSONObject getAppSettings() {
		return app;
	}

	protected static JSONObject getDeviceSettings() {
		return device;
	}

	protected static JSONObject getUserSettings() {
		return user;
	}

	/**
	 * Created once with fixed values and then shared by every trigger.
	 */
	protected static JSONObject getAdSettings() {
		if (ad == null) {
			ad = new JSONObject();
			setValue(ad,"mraid", 1);
			setValue(ad,"representation", "markup");
		}
		return ad;
	}
	
	/**
	 * Initialize the FenreRexConfig class and collect the device settings.
	 */
	public static void init(Context context) {
		sContext = context;
		initDeviceSettings();
	}
		
	/**
	 * Enables or disables making ad requests to the QA server instead of the production server.
	 * By default the production server is used.
	 */
	public static void enableTestServer(boolean enable) {
		sUseTestServer = enable;
	}

	/**
	 * Enables or disables push notifications; they are only enabled after
	 * {@link FenreRexConfig#configureNotifications} has also been called
	 * with an activity class.
	 */
	public static void enableNotifications(boolean enable) {
		sNotificationsEnabled = enable;
	}

	/**
	 * Informs the FenreRex SDK of the activity to launch when a push notification
	 * is clicked and {@link FenreRexConfig#enableNotifications} has been called
	 */
	public static void configureNotifications(Class<? extends Activity> activityClass) {
		if (activityClass != null) {
			sActivityClassName = activityClass.getName();
		}
	}	

	protected static boolean useTestServer() {
		return sUseTestServer;
	}

	protected static boolean areNotificationsEnabled() {
		// Both the flag and an activity class are required for notifications.
		return (sNotificationsEnabled && sActivityClassName != null) ? true : false;
	}
	
	protected static String getNotificationActivityClassName() {
		return sActivityClassName;
	}
	
	private static void initDeviceSettings() {
		if (sContext != null) {
			device = new JSONObject();
			String did = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);    		
			String didHash = null;
			try {
				if (did != null) didHash = getSHA1(did);
			}
			catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (didHash != null) {
				setValue(device, "dpid", didHash);
			}
			TelephonyManager manager = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
			setValue(device, "country", manager.getNetworkCountryIso());
			setValue(device, "carrier", manager.getNetworkOperatorName());
			// The WebView is created only to read the default user agent. Creating a WebView
			// requires the main thread, so init belongs there.
			WebView webView = new WebView(sContext);
			WebSettings webSettings = webView.getSettings();
			setValue(device, "ua", webSettings.getUserAgentString());
			setValue(device, "make", Build.MANUFACTURER);
			setValue(device, "model", Build.MODEL);
			setValue(device, "os","Android");
			setValue(device, "osv", Build.VERSION.RELEASE);
		}
	}

	/**
	 * SHA-1 of the UTF-8 bytes as 40 lowercase hex characters.
	 */
	private static String getSHA1(String message) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest digester = MessageDigest.getInstance("SHA-1");
		digester.update(message.getBytes("UTF-8"));
		byte[] digest = digester.digest();
		return convertToHex(digest);
	}

	private static String convertToHex(byte[] data) { 
		StringBuilder buf = new StringBuilder();

		for (byte b : data) { 
			int halfbyte = (b >>> 4) & 0x0F;
			int two_halfs = 0; 
			do { 
				buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10))); 
				halfbyte = b & 0x0F; 
			} while (two_halfs++ < 1); 
		} 
		return buf.toString(); 
	} 
}
