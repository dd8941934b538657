package com.vallaria.airplanewidgetlib;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

/**
* Service we call to request an update of app widget
*/
public class UpdateService extends Service
{
 /**
  * TAG for logging.
  */
     public static String TAGFULL = Definitions.TAG + ".UpdateService";
     
     /**
      * Broadcast receiver instance; not used by this class.
      */
     
     public MyBroadcastReceiver myReceiver = null;
         
     /**
     * Unsupported binding for the service.
     */
     
     @Override
     public IBinder onBind(Intent intent)
     {
    	 return null;
     }
    
     @Override
     @Deprecated
     public void onStart(Intent intent, int startId)
     {
    	 // onStartCommand below is overridden and does the same work itself, so it does not route
    	 // through here.
    	 HandleCommand();
    	 this.stopSelf();
     }
    
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId)
	 {
	     // All work is done synchronously before returning, and stopSelf() ends the service, so
	     // each start is a single pass.
	     HandleCommand();
	     this.stopSelf();
	     return START_STICKY;
	 }
     
	 /**
	  * Central command processor for service
	  */
	 
     public void HandleCommand()
     {
         // airplane mode filter (built but never registered)
     	 IntentFilter myReceiveFilter = new IntentFilter();
     	 myReceiveFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    	 
         SharedPreferences settings = getSharedPreferences(Definitions.PREFS_NAME, Context.MODE_PRIVATE);
         
         if (settings != null)
         {
       		// the shutdown flag is read but not acted on
      		boolean shutdownReceiver = settings.getBoolean(Definitions.SHUTDOWN_RECEIVER, false);
         }     	            
         
 	     final SharedPreferences.Editor editor = settings.edit();
 	     
     	 // clear the initial update flag

     	 if (settings.getBoolean(Definitions.INITIAL_UPDATE, false))
     	 {
     		 if (editor != null)
    		 {
     			 // Nothing later in this method reads INITIAL_UPDATE.
     			 editor.putBoolean(Definitions.INITIAL_UPDATE, false);
     			 editor.commit();
    		 }
     	 }
     	 
     	 // if the user sent us an intent, switch to/away from Airplane mode...
     	 
     	 if (settings.getBoolean(Definitions.IS_USER_CMD, false))
     	 {
			Log.d("TAG", "User command to reset airplane mode command");
			
   	        // blow away the flag until next time
   	        
            settings.edit().putBoolean(Definitions.IS_USER_CMD, false).commit();
			
			// toggle airplane mode
			
			Definitions.ChangeAirplane(this);
			
			// Re-read rather than taking ChangeAirplane's return value, so the extra reflects the
			// stored setting.
			boolean state = Definitions.IsAirplaneOn(this);
			
			Log.d(TAGFULL, "going to broadcast airplane mode changed");
			Intent airplaneIntent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			airplaneIntent.putExtra("state", state);
			sendBroadcast(airplaneIntent);
     	 }

     	 // Built after any toggle above, so the icon shows the new state.
     	 RemoteViews updateViews = buildUpdate(this);
     	 
     	 if (updateViews != null)
     	 {
        	try
        	{
        		Log.d(TAGFULL, "Set the pending intent for the airplane button");
        		
        		// when the user presses the button, turn airplane mode on and off
        	 
        		Intent vibrateSvc = new Intent(this, VibrateService.class);
        		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across runs.
        		// FLAG_ONE_SHOT lets it fire only once, which is why every run attaches it again.
        		PendingIntent pending1 = PendingIntent.getService(this, 0, vibrateSvc,
        				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
     
        		updateViews.setOnClickPendingIntent(R.id.ImageView01, pending1);
        	}
        	catch(Exception e)
        	{
        		Log.e(TAGFULL, "Error setting onclick handlers: " + e.getMessage());
        	}
        	
	        try 
	        {
		        // Push update for this widget to the home screen
	           ComponentName thisWidget = new ComponentName(this, AirplaneWidgetProvider.class);
	           AppWidgetManager manager = AppWidgetManager.getInstance(this);
	           if (manager != null && updateViews != null)
	           {
	        	   Log.i(TAGFULL, "Going to update the app widget");
	        	   // Updating by ComponentName applies the same views to every placed instance of
	        	   // the widget.
	        	   manager.updateAppWidget(thisWidget, updateViews);
	           }
	           else
	           {
	        	   Log.d(TAGFULL, "Couldn't call updateAppWidget()");	   
	           }
	        } 
	        catch (Exception e) 
	        {
		       Log.e(Definitions.TAG, "Update Service failed to start", e);
	        }     	 
     	 } // END if updateViews
     } // END method HandleCommand()
     
     /**
      * Cleanup
      */
     
     @Override
     public void onDestroy()
     {
         Log.d(TAGFULL, "onDestroy()");
         super.onDestroy();
     }
 	 
	 /**
	  * Simply update the icon to match the airplane mode.
	  */
	 public RemoteViews buildUpdate(Context context)
	 {
	     Log.d(TAGFULL, "calling buildUpdate()");
	     	     
	     // Create an update to apply to the widget
	     
	     RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.airplanewidget_layout);
	     
		 boolean isAirplane = Definitions.IsAirplaneOn(context);		 
		 Log.d(TAGFULL, "Are we in airplane mode? : " + Boolean.toString(isAirplane));

		 // The off icon is the default; the on icon is used only when IsAirplaneOn returns true.
		 int resource = R.drawable.airplanewidgetoff;
		 
		 if (isAirplane)
		 {
			 // turn on
		     resource = R.drawable.airplanewidgeton;
		 }
		 
		 updateViews.setImageViewResource(R.id.ImageView01, resource);
	     
	     return updateViews;
	 }
}
