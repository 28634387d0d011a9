package com.fenrerex.mobilesdk;

import java.util.ArrayList;

/**
 * Listener for Trigger callbacks.
 * 
 */
public interface TriggerListener {
	/**
	 * Notifies when the download of FenreRex ads completes.
	 * 
	 * @param trigger The Trigger that has completed download.
	 * @param engagements List of downloaded FenreRex ads.
	 */
	void downloadComplete(Trigger trigger, ArrayList<Engagement> engagements);

	/**
	 * Notifies when there's an error in downloading FenreRex ads.
	 * 
	 * @param trigger The Trigger that has encountered the error.
	 * @param errorMessage Description of the error.
	 */
	void downloadError(Trigger trigger, String errorMessage);
}
