/*
 * Receives screen-on and airplane-mode-changed broadcasts for the receiver registration that
 * UpdateService makes. Both start UpdateService so the icon is redrawn; screen-on first sets
 * REGISTER_RECEIVERS so that pass also registers the receiver again.
 */
package com.vallaria.airplanewidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class MyBroadcastReceiver extends BroadcastReceiver
{
	public static String TAG = "MyBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent myIntent = (Intent)intent.clone();

		SharedPreferences.Editor editor = null;
		SharedPreferences settings = context.getSharedPreferences(Definitions.PREFS_NAME, Context.MODE_PRIVATE);
		if(settings != null) editor = settings.edit();
		
    	Log.d(TAG, "Intent Received: "+myIntent.getAction());
		// Any exception here, such as from a broadcast with no action, is logged and swallowed.
		try
		{
	    	if (myIntent.getAction().equals(Intent.ACTION_SCREEN_ON)) // When the screen comes on
	    	{
	    		Log.d(TAG, "Intent: Screen on");
	    		
	    		// Committed before the start below so UpdateService reads the flag on that pass.
	    		if(editor != null) 
	    			editor.putBoolean(Definitions.REGISTER_RECEIVERS, true).commit();
	    		
				context.startService(new Intent(context, AirplaneWidgetProvider.UpdateService.class));
	    	}
	    	else if(myIntent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED))
	    	{
				// No flag is set, so UpdateService only redraws the icon for the new state.
				context.startService(new Intent(context, AirplaneWidgetProvider.UpdateService.class));
	    	}
	    	else
	    	{
	    		Log.d(TAG, "Unknown broadcast received: " + myIntent.toString());
	    	} 
		}
		catch(Exception e)
		{
			Log.d("MyMonitorService", "Exception in MyMonitorService: " + e.getMessage());
			System.out.println( "Message: " + e.getMessage());
			System.out.println( "Stack trace: " + e.getStackTrace().toString() );          
		}
	}
}
