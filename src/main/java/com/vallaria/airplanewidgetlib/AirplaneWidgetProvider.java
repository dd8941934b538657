package com.vallaria.airplanewidgetlib;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
* Main provider (or entry point) for app widget.
* Handle actions for app widget
*/
public class AirplaneWidgetProvider extends AppWidgetProvider {
    
   //
   // Private Variables
   //
    
    /**
     * TAG for logging
     */
     public static String TAGFULL = Definitions.TAG + ".AirplaneWidgetProvider";

     /**
      * Instance for saving our widget ID
      */
         
     public static int widgetId = 0; // our app widget
        
	/**
	 * Broadcast receiver instance; not used by this class.
	 */
	public MyBroadcastReceiver myReceiver = null;
 
   //
   // methods
   //
	
   /**
    * Called on initial creation of app widget or whenever widget is updated.
    * Flag the initial update and start the update service.
    */
 
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
    	
        Log.d(TAGFULL, "onUpdate(), ID count: " + appWidgetIds.length);
    	
    	// Same preferences file as UpdateService, VibrateService and MyBroadcastReceiver, so flags
    	// written here are seen there.
    	SharedPreferences settings = context.getSharedPreferences(Definitions.PREFS_NAME, Context.MODE_PRIVATE);
    	
    	if (settings != null)
    	{
    		SharedPreferences.Editor editor = settings.edit();
    		   		
    		if (editor != null)
    		{
    			// we are using this method for initial setup!!!
    			Log.d(TAGFULL, "onEnabled - Do initial update & register receiver");
    			// UpdateService clears this flag on its next run. commit() writes synchronously,
    			// so the flag is stored before the service is started below.
    			editor.putBoolean(Definitions.INITIAL_UPDATE, true);
    			editor.commit();
    		}
    	}
        
    	// start up service responsible for the update
         Intent pushIntent = new Intent(context, UpdateService.class);
         // The service redraws the icon and re-attaches the click handler for every widget of this
         // provider, not just appWidgetIds.
         context.startService(pushIntent);
    }
    
    /**
     * Log whether any widgets of this provider remain.
     */
    
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        Log.d(TAGFULL, "onDeleted()");
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        
        // Only used to pick the log message below; nothing is registered or removed here.
        int[] appIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, this.getClass()));
        
        if (appIds.length > 0)
        {
        	Log.d(TAGFULL, "More widgets left - not removing listeners");
        }
        else
        {
        	Log.d(TAGFULL, "No more widgets left - removing listeners and notification object");
        }
    }
 }
