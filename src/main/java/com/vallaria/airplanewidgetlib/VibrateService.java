package com.vallaria.airplanewidgetlib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

/**
 * Service run on a widget click: vibrates, flags a user command and starts UpdateService
 */
public class VibrateService extends Service 
{
	/**
	 * TAG for logging.
	 */
    public static String TAGFULL = Definitions.TAG + ".VibrateService";

    /**
     * Define a vibrate time constant to make the code easier to read.
     */
    public static final int VIBRATE_TIME = 40;
    
    /**
     * Our vibration object.
     */
    public static Vibrator vibrator = null;
	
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
   	    handleCommand();
   	    this.stopSelf();
    }
    
    @Override
   	public int onStartCommand(Intent intent, int flags, int startId)
    {
        handleCommand();
        this.stopSelf();
        // handleCommand finishes before stopSelf(), so one click means one vibration and one
        // update request.
        return START_STICKY;
    }
    
    /**
     * Process after service is started.
     */
    public void handleCommand()
    {
        Log.d(TAGFULL, "starting of VibrateService");
		// Static field, looked up again on every run.
		vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);	
		
        try 
		{
			// getInt without a default throws SettingNotFoundException when the setting is
			// missing; that case is only logged, skips the vibration and still goes on to set the
			// flag.
			if (Settings.System.getInt(getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED) == 1)
			{
				// Second lookup through the service's own context if the application context gave
				// null.
				if (vibrator == null)
			       	vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			       
			   	if (vibrator != null)
			        vibrator.vibrate(VIBRATE_TIME);
			}
		} 
		catch (Settings.SettingNotFoundException e) 
		{
			Log.e(TAGFULL, e.getMessage());
		}	  
      
       SharedPreferences stor = getSharedPreferences(Definitions.PREFS_NAME, Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = stor.edit();
        
       Log.d(TAGFULL, "onReceiver(): Set user command to true");
       // commit() is synchronous, so the flag is stored before UpdateService starts and reads it.
       editor.putBoolean(Definitions.IS_USER_CMD, true).commit();
       
       Intent pushIntent = new Intent(this, UpdateService.class);
       // This is the only path from a widget click to an airplane mode toggle.
       startService(pushIntent);
    }
}
