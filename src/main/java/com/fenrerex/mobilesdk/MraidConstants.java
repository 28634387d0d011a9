/*
 * Holds the MRAID placement and state enums for this package.
 */
package com.fenrerex.mobilesdk;

public class MraidConstants {
	
	protected enum PlacementType {
		UNKNOWN,
		INLINE,
		INTERSTITIAL
	}

	protected enum StateType {
		LOADING,
		DEFAULT,
		EXPANDED,
		HIDDEN
	}
}
