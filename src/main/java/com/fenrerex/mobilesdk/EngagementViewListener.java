package com.fenrerex.mobilesdk;

public interface EngagementViewListener {

	/**
	 * Called when the engagement view is ready.
	 *
	 * @param engvw The engagement view that generated the callback.  
	 */
	public void onReady(EngagementView engvw);
	
	/**
	 * Called when the engagement view reports an error. 
	 *
	 * @param engvw The engagement view that generated the callback.  
	 * @param error The error message describing the failure.
	 */
	public void onError(EngagementView engvw, String error);

	
	/**
	 * Called when the engagement view has started.
	 *
	 * @param engvw The engagement view that generated the callback.  
	 */
	public void onOpen(EngagementView engvw);
	
	/**
	 * Called when the engagement view closes. 
	 *
	 * @param engvw The engagement view that generated the callback.  
	 */
	public void onClose(EngagementView engvw);

	/**
	 * Called when the engagement view requests that credit be given to a user. 
	 *
	 * @param engvw The engagement view that generated the callback.  
	 * @param payload The credit payload that was signed.
	 * @param signature The signature of the payload, for Publisher.validateCredit.
	 */	
	public void onCredit(EngagementView engvw, String payload, String signature);

	/**
	 * Called when the engagement view is finished.
	 *
	 * @param engvw The engagement view that generated the callback.  
	 */
	public void onFinish(EngagementView engvw);

}
