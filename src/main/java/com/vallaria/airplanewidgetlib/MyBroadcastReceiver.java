package com.vallaria.airplanewidgetlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/** 
* Broadcast receiver for screen on and airplane mode changes;
* starts UpdateService to refresh the widget.
*/
public class MyBroadcastReceiver extends BroadcastReceiver {
	
   /**
    * TAG for logging.
    */
	public static String TAG = "MyBroadcastReceiver";
	
    /**
     * Called on receipt of broadcast. In this case, start the update service
     */
    
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Actions are read from this copy; the incoming intent is left untouched.
		Intent myIntent = (Intent)intent.clone();
		         
        SharedPreferences settings =
        		context.getSharedPreferences(Definitions.PREFS_NAME, Context.MODE_PRIVATE);

        // If settings is null, editor stays null, and the screen-on branch throws into the catch
        // below before starting the service.
        SharedPreferences.Editor editor = null;
        if (settings != null)
        	editor = settings.edit();
        
        Log.d(TAG, "Intent Received: " + myIntent.getAction());
        
        try
        {
        	// A null action throws here and ends in the catch below, so nothing is started.
        	if (myIntent.getAction().equals(Intent.ACTION_SCREEN_ON))
        	{
     			Log.d(TAG, "Intent: Screen on");
        		
        		// set the flag that receivers should be registered
         		editor.putBoolean(Definitions.REGISTER_RECEIVERS, true).commit();
         		
         		// now, start pushing updates
         		
         		Intent pushIntent = new Intent(context, UpdateService.class);
         		context.startService(pushIntent);
        	}
        	else if (myIntent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
            {
         		// When this is the broadcast UpdateService sends after a toggle, IS_USER_CMD has
         		// already been cleared, so the new run only redraws the icon.
         		context.startService(new Intent(context, UpdateService.class));            	
            }
            else
            {           
        		Log.d(TAG, "Unknown broadcast received: " + myIntent.toString());
        	}
	    }
	    catch (Exception e)
	    {
	    	Log.d("MyMonitorService", "Exception in MyMonitorService: " + e.getMessage());
	    	System.out.println("Message: " + e.getMessage());
	    	System.out.println("Stack trace: " + e.getStackTrace().toString());
	    }       
	}
}
