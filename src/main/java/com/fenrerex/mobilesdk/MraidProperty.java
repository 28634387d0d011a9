/*
 * Holds one of four MRAID properties, chosen by the constructor used, and prints it as a key-value
 * fragment of a JavaScript object literal; the controller joins these fragments into the object it
 * sends to fireChangeEvent. Fields that belong to the other kinds keep their defaults.
 */
package com.fenrerex.mobilesdk;

import com.fenrerex.mobilesdk.MraidConstants.PlacementType;
import com.fenrerex.mobilesdk.MraidConstants.StateType;

// Represents a read-only MRAID property.

public class MraidProperty 
{
    private enum MraidPropertyType { STATE, VIEWABLE, PLACEMENTTYPE, SCREENSIZE };
    
    private StateType stateType;
    private boolean viewable;
    private PlacementType placementType;
    private int width;
    private int height;
    /**
     * Set by every constructor; it picks which fields toString reads.
     */
    private MraidPropertyType propertyType;
    
    protected MraidProperty(StateType state)
    {
    	propertyType = MraidPropertyType.STATE;
    	stateType = state;
    }
    
    protected MraidProperty(boolean viewable)
    {
    	propertyType = MraidPropertyType.VIEWABLE;
    	this.viewable = viewable;
    }
    
    protected MraidProperty(PlacementType placementType)
    {
    	propertyType = MraidPropertyType.PLACEMENTTYPE;
    	this.placementType = placementType;
    }

    protected MraidProperty(int width, int height)
    {
    	propertyType = MraidPropertyType.SCREENSIZE;
    	this.width = width;
    	this.height = height;
    }
    
    @Override
    public String toString()
	{
		switch(propertyType)
		{
			case STATE:
			{
				// The enum name is lowercased, so DEFAULT prints as state: 'default'.
				return "state: '" + stateType.toString().toLowerCase() + "'";
			}
			case VIEWABLE:
			{
				return "viewable: " + (viewable ? "true" : "false");
			}
			case PLACEMENTTYPE:
			{
				return "placementType: '" + placementType.toString().toLowerCase() + "'";
			}
			case SCREENSIZE:
			{
				// For example, screenSize: { width: 1080, height: 1845 }.
				return "screenSize: { " + "width: " + width + ", height: " + height + " }";
			}
		}
		// Every constructor sets one of the four kinds handled above, so those constructors never
		// lead here.
		return "";
	}
}
