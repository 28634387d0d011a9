package com.fenrerex.mobilesdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fenrerex.mobilesdk.networking.Request;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONObject;

/**
 * Represents a trigger/hook to receive rewards.
 *
 */
public class Trigger {

	private JSONObject placement = null;
	private JSONObject app = null;
	private JSONObject adspace = null;
	private JSONObject device = null;
	private JSONObject user = null;
	private JSONObject ad = null;
	private JSONObject response = null;
	/**
	 * The no-argument Handler binds to the Looper of the thread constructing the Trigger. Results
	 * and listener callbacks arrive on that thread, and that thread must have a Looper.
	 */
	private NetworkHandler networkHandler = new NetworkHandler();
	private TriggerListener listener;
	private ArrayList<Engagement> engagementsArrayList = new ArrayList<Engagement>();

	/**
	 * Creates a Trigger instance for downloading engagements.
	 * 
	 * @param width - Width of the ad space.
	 * @param height - Height of the ad space.
	 * @param maxResults - Maximum number of activities requested.
	 */
	protected Trigger(Integer width, Integer height, Integer maxResults, JSONObject placement, JSONObject app, JSONObject device, JSONObject user, JSONObject ad) {
		// Without a listener, a download result only updates the list of engagements.
		listener = null;

		adspace = new JSONObject();
		setValue(adspace,"width",width);
		setValue(adspace,"height",height);

		response = new JSONObject();
		setValue(response,"max_activities",maxResults);

		// References, not copies. In-place config changes such as location show up here, while
		// setApp and setUser replacements do not.
		this.placement = placement;
		this.app = app;
		this.device = device;
		this.user = user;
		this.ad = ad;
	}

	private void setValue (JSONObject jsonObj, String name, Object value) {
		if(value != null) {
			try {
				jsonObj.put(name, value);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Sets the listener for callbacks.
	 * 
	 * @param listener Listener to be set for callbacks.
	 */
	public void setTriggerListener (TriggerListener listener) {
		this.listener = listener;
	}

	/**
	 * Downloads the list of engagements.
	 */
	public void downloadEngagements(){
		// Create a JSONObject with the fields that the FenreRex server needs for creating the engagement object.
		JSONObject postBody = new JSONObject();
		try {
			// putOpt skips null values, so any section never configured is left out of the body.
			postBody.putOpt("placement", placement);
			postBody.putOpt("app", app);
			postBody.putOpt("adspace", adspace);
			postBody.putOpt("device", device);
			postBody.putOpt("user", user);
			postBody.putOpt("ad", ad);
			postBody.putOpt("response", response);
		} catch (Exception e) {}

		//	for debugging
		DebugUtils.Log.d("FenreRexMobileSDK","Post body=" + postBody.toString());

		// Always queued as high priority. A dropped request produces no callback.
		NetworkManager.getInstance().addEngagementRequest(postBody.toString(),networkHandler, Request.PRIORITY.HIGH_PRIORITY);
	}

	/**
	 * Gets the list of engagements.
	 * It returns an empty list if downloadEngagements() is not called or the call to downloadEngagements() has not returned.
	 * 
	 * @return ArrayList<Engagement> List of engagements.
	 */
	public ArrayList<Engagement> getEngagements() {
		// Returns the list itself, which is replaced by each completed download.
		return engagementsArrayList;
	}

	private void returnEngagements(ArrayList<Engagement> engagements) {
		if (engagements == null) {
			if (listener != null) listener.downloadError(this, "There was a problem downloading engagements. Please check your network connection and try again.");
		}
		else {
			synchronized (engagementsArrayList) {
				engagementsArrayList = engagements;
				if (listener != null) listener.downloadComplete(this, engagementsArrayList);
			}
		}
	}

	private class NetworkHandler extends Handler {

		@Override
		public void handleMessage(Message msg) { 

			Bundle data = msg.getData();
			int resultCode = data.getInt("resultCode");

			// Code -1 from exceptions and any non-2xx status both end here as a download error.
			if (resultCode != HttpStatus.SC_OK && resultCode != HttpStatus.SC_CREATED) {
				byte[] errorData = data.getByteArray("error");
				System.out.println("error code: " + resultCode + " error message: " + (errorData != null ? new String(errorData) : ""));
				returnEngagements(null);
			}
			else {
				Object o = data.get("result");
				// A missing "result" key, from a failed parse, is also reported as an error.
				if (o instanceof ArrayList) {		
					// result is the list of engagements
					try {
						ArrayList<Engagement> engagements = (ArrayList<Engagement>)o;
						returnEngagements(engagements);
					}
					catch (ClassCastException e) {
						returnEngagements(null);
					}
				}
				else {
					returnEngagements(null);
				}
			}
		}
	}
}
