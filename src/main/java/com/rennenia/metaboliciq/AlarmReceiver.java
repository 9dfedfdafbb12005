/*
 * Handles an alarm broadcast and decides whether to show the alarm dialog. Three gates run in
 * order against the default shared preferences: the global alarms_on switch, a check that the
 * broadcast has not arrived in a later hour than its fire_time extra, and a per-weekday switch. A
 * failed gate calls abortBroadcast and returns. Passing all three starts DialogAlarmActivity in a
 * new task.
 */
package com.rennenia.metaboliciq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("IQ", "Received alarm at " + System.currentTimeMillis());
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context); 
		// Every key read here defaults to false, so an alarm does nothing until the settings have
		// been written.
		boolean alarmsOn = settings.getBoolean("alarms_on", false);
		
		if(!alarmsOn){
			// abortBroadcast only has an effect when the broadcast was sent ordered, where it
			// keeps lower-priority receivers from getting it.
			abortBroadcast();
			return;
		}
		
		// Without fire_time the lateness check is skipped and only the weekday gate applies.
		if(intent.hasExtra("fire_time")){
			long fireTime = intent.getLongExtra("fire_time", 0);
			Calendar fireCal = Calendar.getInstance();
			fireCal.setTimeInMillis(fireTime);
			Calendar currentCal = Calendar.getInstance();
			
			Log.d("IQ", "Current cal hour: " + currentCal.get(Calendar.HOUR_OF_DAY) + ", fire hour: " + fireCal.get(Calendar.HOUR_OF_DAY));
			
			// Only the hour of day is compared, not the date or the minutes. A fire_time at 09:50
			// delivered at 10:05 is dropped (10 > 9), while one delivered at 09:59 or 09:05
			// passes.
			if(currentCal.get(Calendar.HOUR_OF_DAY) > fireCal.get(Calendar.HOUR_OF_DAY)){
				abortBroadcast();
				return;
			}
		}else{
			Log.d("IQ", "Has no extra fire_time");
		}
		
		// The weekday is taken from the current time, not from fire_time, and each day has its own
		// alarm_ key.
		Calendar cal = Calendar.getInstance();
		int day = cal.get(Calendar.DAY_OF_WEEK);
		
		switch (day) {
		case Calendar.SUNDAY:
            if(settings.getBoolean("alarm_sunday", false)) {
                // Current day is Sunday
            	launchAlarm(context);
            }else{
            	abortBroadcast();
            }
            break;
		case Calendar.MONDAY:
            if(settings.getBoolean("alarm_monday", false)) {
                // Current day is Monday 
            	launchAlarm(context);
            }else{
            	abortBroadcast();
            }
          break;
		case Calendar.TUESDAY:
            if(settings.getBoolean("alarm_tuesday", false)) {
                // Current day is Tuesday
            	launchAlarm(context);
            }else{
            	abortBroadcast();
            }
			break;
		case Calendar.WEDNESDAY:
            if(settings.getBoolean("alarm_wednesday", false)) {
                // Current day is Wednesday
            	launchAlarm(context);
            }else{
            	abortBroadcast();
            }
			break;
		case Calendar.THURSDAY:
            if(settings.getBoolean("alarm_thursday", false)) {
                // Current day is Thursday
            	launchAlarm(context);
            }else{
            	abortBroadcast();
            }
          break;
		case Calendar.FRIDAY:
            if(settings.getBoolean("alarm_friday", false)) {
                // Current day is Friday
            	launchAlarm(context);
            }else{
            	abortBroadcast();
            }
			break;
		case Calendar.SATURDAY:
            if(settings.getBoolean("alarm_saturday", false)) {
                // Current day is Saturday
            	launchAlarm(context);
            }else{
            	abortBroadcast();
            }
			break;
		default:
			break;
		}
	}

	private void launchAlarm(Context context) {
		Log.d("IQ", "Launching alarm at " + System.currentTimeMillis());
		Intent launch = new Intent(context, DialogAlarmActivity.class);
		// The receiver's context is not an Activity, so starting an activity from it requires
		// FLAG_ACTIVITY_NEW_TASK.
		launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(launch);
	}
	
}
