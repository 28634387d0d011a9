/*
 * Holds mraid.js as one Java string, and getMraidJS returns it as is; EngagementView writes it to
 * mraid.js in the app's files directory and points the markup's script tag there, as
 * EngagementViewTest checks. Inside the script, state, viewability, placement type and screen size
 * live in closure variables that only mraidbridge.fireChangeEvent updates and the mraid getters
 * read. Every mraid command goes through sendCommand into a queue, and the commandPending flag
 * blocks the next URL until the native side calls nativeCallComplete.
 */
package com.fenrerex.mobilesdk;

// The source of mraid.js, the script through which the HTML side of the ad talks to the SDK.
// The ad calls window.mraid; each command reaches MraidController as a mraid:// URL, one at a time.
// MraidController answers through window.mraidbridge.

public class MraidJavaScript
{
	private static final String MRAID_JS =
		"(function() {\n" +
		"	var mraid = window.mraid = {};\n" +
		"	var mraidbridge = window.mraidbridge = {};\n" +
		"	var state = 'loading';\n" +
		"	var viewable = false;\n" +
		"	var placementType = '';\n" +
		"	var screenSize = { width: 0, height: 0 };\n" +
		"	var listeners = {};\n" +
		"	var commandQueue = [];\n" +
		"	var commandPending = false;\n" +
		"\n" +
		"	var fireEvent = function(event, args) {\n" +
		"		var eventListeners = (listeners[event] || []).slice();\n" +
		"		for (var i = 0; i < eventListeners.length; i++) {\n" +
		"			eventListeners[i].apply(window, args);\n" +
		"		}\n" +
		"	};\n" +
		"\n" +
		"	var sendNextCommand = function() {\n" +
		"		commandPending = commandQueue.length > 0;\n" +
		"		if (commandPending) {\n" +
		"			window.location = commandQueue.shift();\n" +
		"		}\n" +
		"	};\n" +
		"\n" +
		"	var sendCommand = function(command, parameters) {\n" +
		"		var query = [];\n" +
		"		for (var name in parameters) {\n" +
		"			if (parameters[name] !== undefined && parameters[name] !== null) {\n" +
		"				query.push(encodeURIComponent(name) + '=' + encodeURIComponent(parameters[name]));\n" +
		"			}\n" +
		"		}\n" +
		"		commandQueue.push('mraid://' + command + (query.length > 0 ? '?' + query.join('&') : ''));\n" +
		"		if (!commandPending) {\n" +
		"			sendNextCommand();\n" +
		"		}\n" +
		"	};\n" +
		"\n" +
		"	var pad = function(n) {\n" +
		"		return (n < 10 ? '0' : '') + n;\n" +
		"	};\n" +
		"\n" +
		"	// fireDate is sent as yyyy-MM-dd HH:mm:ss in UTC.\n" +
		"	var formatDate = function(date) {\n" +
		"		date = new Date(date);\n" +
		"		return date.getUTCFullYear() + '-' + pad(date.getUTCMonth() + 1) + '-' + pad(date.getUTCDate()) + ' ' +\n" +
		"			pad(date.getUTCHours()) + ':' + pad(date.getUTCMinutes()) + ':' + pad(date.getUTCSeconds());\n" +
		"	};\n" +
		"\n" +
		"	mraidbridge.fireChangeEvent = function(properties) {\n" +
		"		if (properties.screenSize !== undefined) {\n" +
		"			screenSize = properties.screenSize;\n" +
		"		}\n" +
		"		if (properties.placementType !== undefined) {\n" +
		"			placementType = properties.placementType;\n" +
		"		}\n" +
		"		if (properties.viewable !== undefined && properties.viewable !== viewable) {\n" +
		"			viewable = properties.viewable;\n" +
		"			fireEvent('viewableChange', [viewable]);\n" +
		"		}\n" +
		"		if (properties.state !== undefined && properties.state !== state) {\n" +
		"			state = properties.state;\n" +
		"			fireEvent('stateChange', [state]);\n" +
		"		}\n" +
		"	};\n" +
		"\n" +
		"	mraidbridge.fireReadyEvent = function() {\n" +
		"		fireEvent('ready', []);\n" +
		"	};\n" +
		"\n" +
		"	mraidbridge.fireErrorEvent = function(action, message) {\n" +
		"		fireEvent('error', [message, action]);\n" +
		"	};\n" +
		"\n" +
		"	mraidbridge.nativeCallComplete = function(command) {\n" +
		"		sendNextCommand();\n" +
		"	};\n" +
		"\n" +
		"	mraid.getVersion = function() {\n" +
		"		return '1.0';\n" +
		"	};\n" +
		"\n" +
		"	mraid.addEventListener = function(event, listener) {\n" +
		"		(listeners[event] = listeners[event] || []).push(listener);\n" +
		"	};\n" +
		"\n" +
		"	mraid.removeEventListener = function(event, listener) {\n" +
		"		var eventListeners = listeners[event] || [];\n" +
		"		for (var i = eventListeners.length - 1; i >= 0; i--) {\n" +
		"			if (eventListeners[i] === listener) {\n" +
		"				eventListeners.splice(i, 1);\n" +
		"			}\n" +
		"		}\n" +
		"	};\n" +
		"\n" +
		"	mraid.getState = function() {\n" +
		"		return state;\n" +
		"	};\n" +
		"\n" +
		"	mraid.getPlacementType = function() {\n" +
		"		return placementType;\n" +
		"	};\n" +
		"\n" +
		"	mraid.isViewable = function() {\n" +
		"		return viewable;\n" +
		"	};\n" +
		"\n" +
		"	mraid.getScreenSize = function() {\n" +
		"		return { width: screenSize.width, height: screenSize.height };\n" +
		"	};\n" +
		"\n" +
		"	mraid.open = function(url) {\n" +
		"		sendCommand('open', { url: url });\n" +
		"	};\n" +
		"\n" +
		"	mraid.close = function() {\n" +
		"		sendCommand('close', {});\n" +
		"	};\n" +
		"\n" +
		"	mraid.useCustomClose = function(flag) {\n" +
		"		sendCommand('usecustomclose', { shouldUseCustomClose: flag ? 'true' : 'false' });\n" +
		"	};\n" +
		"\n" +
		"	mraid.start = function() {\n" +
		"		sendCommand('start', {});\n" +
		"	};\n" +
		"\n" +
		"	mraid.credit = function(payload, signature) {\n" +
		"		sendCommand('credit', { payload: payload, signature: signature });\n" +
		"	};\n" +
		"\n" +
		"	mraid.finish = function() {\n" +
		"		sendCommand('finish', {});\n" +
		"	};\n" +
		"\n" +
		"	mraid.localNotification = function(fireDate, promptText, notifText, url) {\n" +
		"		sendCommand('localnotification', { fireDate: formatDate(fireDate), promptText: promptText,\n" +
		"			notifText: notifText, url: url });\n" +
		"	};\n" +
		"})();\n";

	/**
	 * The class holds only the script; there is nothing to instantiate.
	 */
	private MraidJavaScript() {}

	/**
	 * Protected static, so code in com.fenrerex.mobilesdk, including the tests that compare it
	 * with the written file, can read it.
	 */
	protected static String getMraidJS()
	{
		return MRAID_JS;
	}
}
