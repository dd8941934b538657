/*
 * Holds the preference file name and the flag keys the widget's components share, plus two helpers
 * that read and flip the system airplane-mode setting.
 */
package com.vallaria.airplanewidget;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

public class Definitions
{
	public static final String AIRPLANE_CMD = "com.vallaria.airplanewidget.AIRPLANE_CMD";
	/**
	 * Set by VibrateService on a tap and cleared by UpdateService just before it toggles.
	 */
	public static final String IS_USER_CMD = "AIRWDG_IS_USER_CMD";
	/**
	 * Set when the last widget is removed; UpdateService unregisters its receiver and resets it.
	 */
	public static final String SHUTDOWN_RECEIVER = "AIRWDG_SHUTDOWN_RECEIVERS";
	/**
	 * Set by MyBroadcastReceiver on screen-on to ask UpdateService to register again.
	 */
	public static final String REGISTER_RECEIVERS = "AIRWDG_REGISTER_RECEIVERS";
	public static final String PREFS_NAME = "com.vallaria.airplanewidget";
	public static final String INITIAL_UPDATE = "AIRWDG_IS_INIT_UPDATE";
	
	public static boolean IsAirplaneOn(Context context)
	{
        // A missing setting reads as 0, so it counts as off.
        return Settings.System.getInt(
                context.getApplicationContext().getContentResolver(),
                                Settings.System.AIRPLANE_MODE_ON, 0) == 1;
	}
	
	/**
	 * Returns the new state: with the setting at 1 it writes 0 and returns false; with 0 or unset
	 * it writes 1 and returns true.
	 */
	public static boolean ChangeAirplane(Context context)
	{
		boolean isAirplaneOn = false;
		
		if(IsAirplaneOn(context)) // Turn off
		{
			Log.d(AirplaneWidgetProvider.TAG, "Turning airplane mode off");

	        Settings.System.putInt(context.getApplicationContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
	        isAirplaneOn = false;
		}
		else // Turn on
		{
			Log.d(AirplaneWidgetProvider.TAG, "Turning airplane mode on");

	        Settings.System.putInt(context.getApplicationContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
	        isAirplaneOn = true;
		}

		return isAirplaneOn;
	}
}
