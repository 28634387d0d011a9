package com.fenrerex.mobilesdk;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

// Represents an MRAID function call from the HTML side of the ad.

public class MraidFunction
{
    private static List<String> supportedFunctions = Arrays.asList("open", "close", "usecustomclose", 
    															   "start", "credit", "finish", "localnotification");
    
    private String function;
    private HashMap<String,String> parameters;
    private MraidController controller;
    
    protected MraidFunction(String function, HashMap<String,String> parameters, MraidController controller)
    {
        this.function = function;
        this.parameters = parameters;
        this.controller = controller;
    }
    
    // Call an MRAID function.
    // Based on the underlying controller method, the entire argument list may not be required.
    protected void call()
    {
        if ("open".equalsIgnoreCase(this.function))
        {
            String url = getString("url");
            controller.open(url);
        }
        else if ("close".equalsIgnoreCase(this.function))
        {
            controller.close();
        }
        else if ("usecustomclose".equalsIgnoreCase(this.function))
        {
            boolean shouldUseCustomClose = getBoolean("shouldUseCustomClose");
            controller.useCustomClose(shouldUseCustomClose);
        }
        else if ("start".equalsIgnoreCase(this.function))
        {
            controller.start();
        }
        else if ("credit".equalsIgnoreCase(this.function))
        {
            String payload = getString("payload");
            String signature = getString("signature");
            controller.credit(payload, signature);
        }
        else if ("finish".equalsIgnoreCase(this.function))
        {
            controller.finish();
        }
        else if ("localnotification".equalsIgnoreCase(this.function))
        {
            String fireDate = getString("fireDate");
            String promptText = getString("promptText");
            String notifText = getString("notifText");
            String url = getString("url");
            controller.localNotification(fireDate, promptText, notifText, url);
        }
        else
        {
        	DebugUtils.Log.d("FenreRexMobileSDK", "MRAID function call: unsupported");
        }
    }
    
    // Returns true iff this function is supported.
    protected boolean isSupported()
    {
        if (this.function != null && MraidFunction.supportedFunctions.contains(this.function))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    // Returns the boolean representation of the associated key or false if it doesn't exist.
    private boolean getBoolean(String key)
    {
        return "true".equals(this.parameters.get(key));
    }

    // Returns the float representation of the associated key or 0 if it doesn't exist.
    private float getFloat(String key)
    {
        String parameter = this.parameters.get(key);
        if (parameter == null)
        {
            return 0;
        }
        else
        {
            try
            {
                return Float.parseFloat(parameter);
            }
            catch (NumberFormatException nfe)
            {
                return 0;
            }
        }
    }
    
    // Returns the int representation of the associated key or -1 if it doesn't exist.
    private int getInteger(String key)
    {
        String parameter = this.parameters.get(key);
        if (parameter == null)
        {
            return -1;
        }
        else
        {
            try
            {
                return Integer.parseInt(parameter, 10);
            }
            catch (NumberFormatException nfe)
            {
                return -1;
            }
        }
    }
    
    // Returns the String representation of the associated key or null if it doesn't exist.
    private String getString(String key)
    {
        return this.parameters.get(key);
    }
}
