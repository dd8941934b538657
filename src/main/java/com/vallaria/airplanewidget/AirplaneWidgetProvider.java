/*
 * A home-screen widget that shows whether airplane mode is on and flips it when tapped. Components
 * talk only through flags in one shared-preferences file, each committed before the service that
 * reads it is started. onUpdate sets INITIAL_UPDATE and starts UpdateService, which registers
 * MyBroadcastReceiver and draws the icon. A tap starts VibrateService, which may buzz, sets
 * IS_USER_CMD and starts UpdateService to do the toggle. onDeleted on the last widget sets
 * SHUTDOWN_RECEIVER so UpdateService unregisters instead of drawing.
 */
package com.vallaria.airplanewidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.widget.RemoteViews;

public class AirplaneWidgetProvider extends AppWidgetProvider {

	public static final String TAG = "AirplaneWidget";
	
    public static final int VIBRATE_TIME = 40;

	public static int widgetId = 0;
	
	/**
	 * Static so the instance fetched in onUpdate can be reused by VibrateService in the same
	 * process; VibrateService fetches its own when this is still null.
	 */
	public static Vibrator vibrator = null;
	
	public MyBroadcastReceiver myReceiver = null;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] intAppWidgetIds)
	{
	    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

	    Log.d(TAG, "onUpdate(), ID count: " + intAppWidgetIds.length);

        // Get the settings object
        SharedPreferences settings = context.getSharedPreferences(Definitions.PREFS_NAME, Context.MODE_PRIVATE);
        if(settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if(editor != null)
            {
                Log.d(TAG, "onEnabled - Do initial update & register receiver");
                // The flag makes the next UpdateService pass register the receiver; commit() is
                // synchronous, so the value is stored before the service below starts and reads
                // it.
                editor.putBoolean(Definitions.INITIAL_UPDATE, true); 
                editor.commit();
            }
        } 
		
		 // Build the intent to call the service
		Intent intent = new Intent(context, UpdateService.class);
    	
		// Update the widgets via the service
    	context.startService(intent);
		
	}

	@Override 
	public void onDeleted(Context context, int[] intAppWidgetIds)
	{
		Log.d(TAG, "onDeleted()");
		
		AppWidgetManager appManager = AppWidgetManager.getInstance(context);
		// Get a list of all our widget instances left, if any
        int[] widgetIds = appManager.getAppWidgetIds(new ComponentName(context, this.getClass()));

        // If this is the last widget, then:
        if(widgetIds.length > 0)
        {
        	Log.d(TAG, "More widgets left - not removing listeners");
        }
        else
        {
        	Log.d(TAG, "No more widgets left - removing listeners and notification object");
        	// Get the settings object
        	SharedPreferences settings = context.getSharedPreferences(Definitions.PREFS_NAME, Context.MODE_PRIVATE);
        	SharedPreferences.Editor editor = null;
        	if(settings != null) editor = settings.edit();
        	// Ask the service to unregister its receiver
        	if(editor != null)
        	{
	            Log.d(TAG, "Put boolean to stop the receiver");
        		// UpdateService sees this flag, unregisters its receiver, resets the flag to false
        		// and skips the widget redraw for that pass.
        		editor.putBoolean(Definitions.SHUTDOWN_RECEIVER, true).commit();
			
    			Intent intent = new Intent(context, UpdateService.class);
    	    	context.startService(intent);
        	}
        }
	}
	
    /**
     * Started by the widget's click PendingIntent; it only flags the request and hands the real
     * work to UpdateService.
     */
    public static class VibrateService extends Service
    {
		@Override
		public IBinder onBind(Intent intent) 
		{
			return null;
		}

		/**
		 * Because this override does not call super, the default path into onStart is skipped, so
		 * each start runs handleCommand once.
		 */
		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			return handleCommand(); 
		}
		
		@Override
		public void onStart(Intent intent, int startId)
		{
			handleCommand();
			
			this.stopSelf();
		}

		public int handleCommand()
		{
		    Log.d(TAG, "starting of VibrateService");

            // What is the current value of the haptic feedback setting?
            int hapticSetting = 0;
            try 
            {
                // The no-default getInt throws when the setting is absent; hapticSetting then
                // stays 0 and no vibration happens.
                hapticSetting = Settings.System.getInt(getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED);
            } 
            catch (Settings.SettingNotFoundException e) 
            {
    			Log.e(TAG, e.getMessage());
            }


            if(hapticSetting == 1)
            {			
			    if(vibrator == null)
			    {
			    	vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
			    }
				if(vibrator != null) vibrator.vibrate(AirplaneWidgetProvider.VIBRATE_TIME);
            }
			
            SharedPreferences settings = getSharedPreferences(Definitions.PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if(settings != null) editor = settings.edit();
            else editor = null;
		   	// Set service to change airplane mode?
 	    	Log.d(TAG, "onReceiver(): Set user command to true");
 	    	// Committed before starting UpdateService so that its pass finds the flag and toggles
 	    	// airplane mode exactly once.
 	    	editor.putBoolean(Definitions.IS_USER_CMD, true).commit();
			
			// Build the intent to call the service
			Intent service = new Intent(this, UpdateService.class);
	    	
			// Update the widgets via the service
	    	startService(service);
	    	
	    	return Service.START_NOT_STICKY;
		}
		
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	public static class UpdateService extends Service {
		
		/**
		 * Kept per service instance, so it survives between start commands only while the service
		 * object lives; a new instance starts with null.
		 */
		public MyBroadcastReceiver myReceiver = null;
		
		@Override
		public void onStart(Intent intent, int startId)
		{
			HandleCommand();
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			return HandleCommand();
		}
		
		public int HandleCommand()
		{
			// Build an intent filter for events to monitor

			// Create at least one intent filter
			IntentFilter mIntentFilter = new IntentFilter();
			// Screen-on is used to trigger re-registration; airplane-mode change triggers a plain
			// redraw.
			mIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
			mIntentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

			boolean setupAndRegister = false;
			boolean shutdown = false;
			SharedPreferences.Editor editor = null;
			SharedPreferences settings = this.getSharedPreferences(Definitions.PREFS_NAME, Context.MODE_PRIVATE);
			if(settings != null) 
			{
				editor = settings.edit();
				shutdown = settings.getBoolean(Definitions.SHUTDOWN_RECEIVER, false);
			}
			
			Log.d(TAG, "Getting telphony manager");

			if(shutdown)
			{
				Log.d(TAG, "Unregistering Receiver...");
				if(myReceiver != null)
				{
					// unregisterReceiver throws IllegalArgumentException for a receiver not
					// currently registered, so the failure is only logged.
					try
					{
						this.unregisterReceiver(myReceiver);
						Log.d(TAG, "Unregistered Receiver");
					}
					catch(Exception e)
					{
						Log.d(TAG, "Error unregistering receiver: " + e.getMessage());
					}
				}

				// Reset so later starts go back to the normal register/toggle/redraw path.
				if(editor != null) editor.putBoolean(Definitions.SHUTDOWN_RECEIVER, false).commit();
			}
			else
            {
				// Example: first pass after onUpdate has INITIAL_UPDATE true, so registration
				// happens; after a screen-on, REGISTER_RECEIVERS is true instead.
				setupAndRegister = settings.getBoolean(Definitions.REGISTER_RECEIVERS, false) || settings.getBoolean(Definitions.INITIAL_UPDATE, false);
				
				if(setupAndRegister) // Should this update also perform registration?
				{
					if (myReceiver == null)
					{
						Log.d(TAG, "myReceiver object was just created");
	
						myReceiver = new MyBroadcastReceiver();
					}
					else
					{
						// Unregistering first keeps the same receiver object from being registered
						// twice when this branch runs repeatedly.
						try
						{
							this.unregisterReceiver(myReceiver);
						}
						catch(Exception e)
						{
							Log.d(TAG, "Error unregister receiver: " + e.getMessage());
						}
					}
	
					// Register the broadcast receiver again
					try
					{
			            Log.d(TAG, "Registering battery/wifi Receiver");
						this.registerReceiver(myReceiver, mIntentFilter);
			            Log.d(TAG, "Finished registering: " + myReceiver.getResultCode());
					}
					catch(Exception e)
					{
						Log.e(TAG, "Error registering receiver: " + e.getMessage());
					}
				
					editor.putBoolean(Definitions.REGISTER_RECEIVERS, false);
					editor.commit();
				}
				
				// Clear the initial update flag once it has been handled
				editor = settings.edit();
				// Cleared after registration so later starts register again only when
				// REGISTER_RECEIVERS is set.
				if(settings.getBoolean(Definitions.INITIAL_UPDATE, false) && editor != null)
				{
					editor.putBoolean(Definitions.INITIAL_UPDATE, false); // Don't want more initial updates!
					editor.commit();
				}

				// Check if we should be doing anything!
				if(settings.getBoolean(Definitions.IS_USER_CMD, false))
				{				
        			Log.d("TAG", "User command to reset airplane mode command");
                    // Cleared before toggling so one tap gives one toggle even if the service
                    // starts again right after.
                    SharedPreferences.Editor editor2 = settings.edit();
                    editor2.putBoolean(Definitions.IS_USER_CMD, false).commit();
                    	
					Definitions.ChangeAirplane(this); // Change airplane mode
					
					boolean isturningon = Definitions.IsAirplaneOn(this); // Read after the toggle, so this is the new state
			        Log.d(TAG, "going to broadcast airplane mode changed");
					
		            // MyBroadcastReceiver also hears this and starts UpdateService again; since
		            // IS_USER_CMD is already false, that pass only redraws the icon.
		            Intent myIntent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		            myIntent.putExtra("state", isturningon);
		            sendStickyBroadcast(myIntent);
				}
				
				// Check for previous image update, update to the new one!
				RemoteViews updateViews = buildUpdate(this);

				if(updateViews != null)
				{							
			        try
					{	
			        	// Set handler for click images
			        	Log.d(TAG, "Set the pending intent for the airplane button");
		    			Intent intent = new Intent(this, VibrateService.class);
		    			// FLAG_ONE_SHOT lets the intent fire once; it is rebuilt on every pass, so
		    			// each redraw rearms the tap, and FLAG_UPDATE_CURRENT with request code 0
		    			// keeps reusing one PendingIntent.
		    			PendingIntent pending = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
		    			updateViews.setOnClickPendingIntent(R.id.ImageView01, pending);
					}
					catch(Exception e)
					{
						Log.e(TAG, "Error setting onclick handlers: " + e.getMessage());
					}
					
					// Get the widget component name
					try
					{
						// Get the ComponentName instance and validate it
						ComponentName thisWidget = new ComponentName(this, AirplaneWidgetProvider.class);
						
						if(thisWidget != null)
						{
							AppWidgetManager mgr = AppWidgetManager.getInstance(this);
							if((mgr != null) && (updateViews != null))
							{
								Log.i(TAG, "Going to update the app widget");
		
								// Perform the update
								mgr.updateAppWidget(thisWidget, updateViews);
							}
							else
							{
								Log.d(TAG, "Couldn't call updateAppWidget()");
							}
						}
						else
						{
							Log.d(TAG, "Couldn't get a ComponentName object for this instance");
						}
					}
					catch(Exception ex) 
					{ 
						// Report the exception
						Log.e(TAG, "Update Service failed to start", ex);
					}
				}
            }
			
			return Service.START_NOT_STICKY; 
		}
		
		@Override
		public void onDestroy()
		{
			Log.d(TAG, "onDestroy()");
			
			super.onDestroy();
		}
		
		@Override
		public IBinder onBind(Intent arg0)
		{
			return null;
		}	
		
		/**
		 * Picks the on or off image from the current airplane-mode setting at the moment of the
		 * call.
		 */
		public RemoteViews buildUpdate(Context context)
		{
			Log.d(TAG, "calling buildUpdate()");
			
			// Create remote view from main layout
	        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.airplanewidget_layout);
	        
     		boolean airplaneOn = Definitions.IsAirplaneOn(context);	        
     		Log.d(TAG, "Are we in airplane mode? : " + Boolean.toString(airplaneOn));
     		
            updateViews.setImageViewResource(R.id.ImageView01, airplaneOn ? R.drawable.airplanewidgeton : R.drawable.airplanewidgetoff);

            return updateViews;
		}
	}
}
