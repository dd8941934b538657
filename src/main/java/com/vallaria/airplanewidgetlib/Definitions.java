package com.vallaria.airplanewidgetlib;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
* Just a few static defs we can share worldwide...
*/
public class Definitions
{   
   // PREFERENCES
    
   public static final String PREFS_NAME = "com.vallaria.airplanewidget";
    
   // Preference keys and commands
    
   public static final String AIRPLANE_CMD = "com.vallaria.airplanewidget.AIRPLANE_CMD";
   
   /**
    * Stored in the PREFS_NAME file: set true by AirplaneWidgetProvider.onUpdate, cleared by
    * UpdateService.
    */
   public static final String INITIAL_UPDATE = "AIRWDG_IS_INIT_UPDATE";
   
   public static final String REGISTER_RECEIVERS = "AIRWDG_REGISTER_RECEIVERS";
   
   public static final String SHUTDOWN_RECEIVER = "AIRWDG_SHUTDOWN_RECEIVERS";
   
   /**
    * Set true by VibrateService on a widget click; UpdateService toggles airplane mode once when
    * it finds it set, then clears it.
    */
   public static final String IS_USER_CMD = "AIRWDG_IS_USER_CMD";

   /**
	* TAG for logging.
	*/
   public static final String TAG = "AirplaneWidget";

    /**
     * Return whether the Airplane mode is on.
     */
    
    public static boolean IsAirplaneOn(Context context)
    {
    	// A missing setting reads as 0, so only an exact value of 1 counts as on.
    	return Settings.System.getInt(context.getApplicationContext().getContentResolver(),
    	        Settings.System.AIRPLANE_MODE_ON, 0) == 1;
    }
    
    /*
     * Toggle airplane mode; returns the new state.
     */
    
    public static boolean ChangeAirplane(Context context)
    {
    	
    	boolean isAirplaneOn = false;
    	
    	// Writing the setting does not by itself announce the change; UpdateService sends
    	// ACTION_AIRPLANE_MODE_CHANGED after calling this.
    	if (IsAirplaneOn(context))
    	{
    		// turn off
			Log.d(TAG, "Turning airplane mode off");
			Settings.System.putInt(context.getApplicationContext().getContentResolver(), 
					Settings.System.AIRPLANE_MODE_ON, 0);
			isAirplaneOn = false;
    	}
    	else
    	{
    		//turn on
			Log.d(TAG, "Turning airplane mode on");
			Settings.System.putInt(context.getApplicationContext().getContentResolver(), 
					Settings.System.AIRPLANE_MODE_ON, 1);
			isAirplaneOn = true;
    	}
    	
    	// This is the value just written, not a fresh read of the setting.
    	return isAirplaneOn;
    }       
}
