package com.fenrerex.mobilesdk;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a publisher to receive rewards.
 *
 */
public class Publisher{
	private JSONObject placement = new JSONObject();
	private String userId;
	private String secretKey;

	/**
	 * Creates a Publisher instance.
	 * 
	 * @param placementKey - Key of this placement.
	 * @param userId - Id of the user, sent with each trigger.
	 * @param secretKey - Secret key which is used to validate the credit.
	 */
	public Publisher (String placementKey, String userId, String secretKey){
		// A null placement key leaves "key" out of the placement object.
		setValue(placement, "key", placementKey);
		this.userId = userId;
		this.secretKey = secretKey;
	}

	/**
	 * Creates a Trigger instance for downloading engagements.
	 * 
	 * @param maxWidth - Width of the ad space.
	 * @param maxHeight - Height of the ad space.
	 * @param maxResults - Maximum number of activities requested.
	 */
	public Trigger createTrigger (int maxWidth, int maxHeight, int maxResults) {
		
		JSONObject app = FenreRexConfig.getAppSettings();
		JSONObject device = FenreRexConfig.getDeviceSettings();
		JSONObject ad = FenreRexConfig.getAdSettings();
		JSONObject user = FenreRexConfig.getUserSettings();
		
		// The user settings are null until FenreRexConfig.setUser is called.
		if (user == null) {
			user = new JSONObject();
		}
		else {
			try { user = new JSONObject(user.toString()); } catch (JSONException e) {}
		}
		
		// "uid" goes into this trigger's own copy of the user settings, not the shared config object.
		setValue(user,"uid",userId);
			    
		Trigger trigger = new Trigger(maxWidth, maxHeight, maxResults, placement, app, device, user, ad);
		
		return trigger;
	}
	
	/**
	 * Validates the credit.
	 * 
	 * @param payload - Credit payload that was signed.
	 * @param signature - Signature which is used to validate the credit.
	 * @return true if the HMAC-SHA256 of the payload matches the signature
	 */
	public boolean validateCredit(String payload, String signature) {
		
		boolean valid = false;
		// Without a secret key, every credit is reported invalid.
		if (secretKey != null) {
			try {
				String encryptedString = getHMACSHA256(payload, secretKey);
				DebugUtils.Log.d("FenreRexMobileSDK","Calculated credit signature=" + encryptedString);
			    // The computed hex is lowercase, so the comparison ignores case to accept
			    // uppercase signatures. A null signature compares as not equal.
			    if (encryptedString.equalsIgnoreCase(signature)) {
			        valid = true;
			    }
			}
			catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			catch (GeneralSecurityException e) {
				e.printStackTrace();
			}
		}
		DebugUtils.Log.d("FenreRexMobileSDK","Credit signature valid=" + valid);
		return valid;
	}
	
	private static String getHMACSHA256(String message, String secret) throws GeneralSecurityException, UnsupportedEncodingException {
		Mac mac = Mac.getInstance("HmacSHA256");
		SecretKey secretKey = new SecretKeySpec(secret.getBytes("UTF-8"), mac.getAlgorithm());
		mac.init(secretKey);
		mac.update(message.getBytes("UTF-8"));
		byte[] digest = mac.doFinal();
		return convertToHex(digest);
	}
	
	/**
	 * Two lowercase hex digits per byte, high nibble first. For example, 0xAB gives "ab" and 0x05
	 * gives "05", so a 32-byte HMAC gives 64 characters.
	 */
	private static String convertToHex(byte[] data) { 
	    StringBuilder buf = new StringBuilder();
	    
	    for (byte b : data) { 
	        // The byte is sign-extended to int. The mask keeps only the correct nibble, so
	        // (byte)0xF0 gives 15.
	        int halfbyte = (b >>> 4) & 0x0F;
	        int two_halfs = 0; 
	        do { 
	            buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10))); 
	            halfbyte = b & 0x0F; 
	        } while (two_halfs++ < 1); 
	    } 
	    return buf.toString(); 
	} 
	
	private void setValue (JSONObject jsonObj, String name, Object value) {
		if (value != null) {
		  	try {
		  		jsonObj.put(name, value);
		  	}
		  	catch (Exception e) {
		  		e.printStackTrace();
		  	}
		}
	}
}
