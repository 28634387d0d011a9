package com.fenrerex.mobilesdk;

public class Engagement {
	
	// Engagement properties
	private int appId;
	private int id;
	private String baseUrl;
	private String imageUrl;
	private int revenueAmount;
	private int windowHeight;
	private int windowWidth;
	private String windowUrl;
	private String displayText;
	private int campaignId;
	private int currencyAmount;
	private String name;
	
	// MRAID markup
	private String markup;
	
	protected Engagement(int appId, 
			  			 int id, 
			  			 String baseUrl, 
			  			 String imageUrl, 
			  			 int revenueAmount, 
			  			 int windowHeight, 
			  			 int windowWidth, 
			  			 String windowUrl, 
			  			 String displayText, 
			  			 int campaignId, 
			  			 int currencyAmount, 
			  			 String name, 
			  			 String markup) {
		
		this.appId = appId;
		this.id = id;
		this.baseUrl = baseUrl;
		this.revenueAmount = revenueAmount;
		this.windowHeight = windowHeight;
		this.windowWidth = windowWidth;
		this.windowUrl = windowUrl;
		this.displayText = displayText;
		this.campaignId = campaignId;
		this.currencyAmount = currencyAmount;
		this.name = name;
		this.imageUrl = imageUrl;
		this.markup = markup;
	}
	
	/**
	 * Get the application id.
	 * @return The application id.
	 */
	public int getAppId() {
		return appId;
	}
	
	/**
	 * Get the engagement id.
	 * @return The engagement id.
	 */
	public int getId() {
		return id;
	}

	protected String getBaseUrl() {
		return baseUrl;
	}
	
	/**
	 * Get the current image url for this engagement.
	 * @return The image url for this engagement.
	 */
	public String getImageUrl() {
		return this.imageUrl;
	}
	
	/**
	 * Get the revenue amount of this engagement.
	 * @return The revenue amount.
	 */
	public int getRevenueAmount() {
		return this.revenueAmount;
	}
	
	/**
	 * Get the preferred height of the webview.
	 * This is the height you should use for your EngagementView.
	 * @return The preferred height of the EngagementView.
	 */
	public int getWindowHeight() {
		return this.windowHeight;
	}
	
	/**
	 * Get the preferred width of the webview.
	 * This is the width you should use for your EngagementView.
	 * @return The preferred width of the EngagementView.
	 */
	public int getWindowWidth() {
		return this.windowWidth;
	}

	protected String getWindowUrl() {
		return this.windowUrl;
	}
	
	/**
	 * Get the display text for the engagement.
	 * @return The display text for the engagement.
	 */
	public String getDisplayText() {
		return this.displayText;
	}
	
	/**
	 * Get the campaign id of the engagement.
	 * @return The campaign id of the engagement.
	 */
	public int getCampaignId() {
		return this.campaignId;
	}
	
	/**
	 * Get the value of credit a user will receive after completing the engagement.
	 * @return The value of credit a user will receive.
	 */
	public int getCurrencyAmount() {
		return this.currencyAmount;
	}
	
	/**
	 * Get the name of the engagement.
	 * @return The name of the engagement.
	 */
	public String getName() {
		return this.name;
	}

	protected String getMarkup() {
		return this.markup;
	}
}
