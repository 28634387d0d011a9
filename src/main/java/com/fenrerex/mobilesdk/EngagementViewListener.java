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
	 * @param dest The credit destination.
	 * @param args The credit arguments.
	 */	
	public void onCredit(EngagementView engvw, String dest, String args);

	/**
	 * Called when the engagement view is finished.
	 *
	 * @param engvw The engagement view that generated the callback.  
	 */
	public void onFinish(EngagementView engvw);

}
