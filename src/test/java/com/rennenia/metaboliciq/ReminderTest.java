/*
 * Checks the reminder settings screen, the daily alarms it schedules, what happens when one fires,
 * and the tip dialog it opens. The wall clock is not moved. Instead, localHour picks a default
 * time zone so the local hour is the one a case needs, and the zone is restored after each test.
 * Day boxes and the on flag live in the default shared preferences, which tests write directly
 * before scheduling. Alarms are fired through the alarm manager's shadow, and the main looper is
 * idled so the broadcast is handled before the started activity is read.
 */
package com.rennenia.metaboliciq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    /**
     * Weekday names used to build the "alarm_<day>" preference keys.
     */
    private static final String[] DAYS =
            { "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday" };

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * The default zone when the test starts. localHour changes it JVM-wide, so it is put back
     * after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void registerSound() {
        // The host's media: Robolectric's MediaPlayer plays what is registered under the raw id.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.noti_sound), new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Puts the clock's local hour at hour by choosing the default time zone. */
    private static void localHour(int hour) {
        // The offset is the wanted hour minus the current UTC hour, taken modulo 24 into 0 to 23.
        // For example, at 15 UTC, wanting 10 gives floorMod(-5, 24) = 19.
        int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
        // Offsets of 12 or more become negative, so 19 turns into -5 and the zone stays within -12
        // to +11 hours. The offset is in milliseconds, and whole hours leave the minute unchanged.
        TimeZone.setDefault(new SimpleTimeZone((offset >= 12 ? offset - 24 : offset) * 3600000, "test"));
    }

    private static NumberPicker picker(SettingsActivity settings, int id) {
        return (NumberPicker) settings.findViewById(id);
    }

    private void allDays(boolean on) {
        for (String day : DAYS) {
            // One commit per day, under keys such as "alarm_monday".
            prefs.edit().putBoolean("alarm_" + day, on).commit();
        }
    }

    private void switchOn() {
        // A fresh settings screen's switch schedules alarms from whatever picker values and days
        // are stored at that moment.
        Robolectric.setupActivity(SettingsActivity.class).findViewById(R.id.settings_set_alarms_btn).performClick();
    }

    /** Delivers the first scheduled alarm as the system does; returns the activity it started, or null. */
    private Intent fire() {
        // Only the first scheduled alarm is fired. Idling the looper lets its broadcast run, and
        // the application's shadow then holds the activity it started, or null.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void dayBoxesAreSavedAndRestored() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ((CheckBox) settings.findViewById(R.id.settings_friday_cbx)).setChecked(true);
        // Checking a box saves it at once, with no other button involved.
        assertTrue(prefs.getBoolean("alarm_friday", false));
        settings = Robolectric.setupActivity(SettingsActivity.class);
        assertTrue(((CheckBox) settings.findViewById(R.id.settings_friday_cbx)).isChecked());
        // A fresh screen shows from 7, to 23 and a 3-hour step.
        assertEquals(7, picker(settings, R.id.settings_from_picker).getValue());
        assertEquals(23, picker(settings, R.id.settings_to_picker).getValue());
        assertEquals(3, picker(settings, R.id.settings_hour_difference_picker).getValue());
    }

    @Test
    public void switchOnSchedulesDailyAlarmsAndSwitchOffCancelsThem() {
        // A local hour of 10 puts 8 in the past, which covers the next-day case checked below.
        localHour(10);
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        picker(settings, R.id.settings_from_picker).setValue(8);
        picker(settings, R.id.settings_to_picker).setValue(20);
        picker(settings, R.id.settings_hour_difference_picker).setValue(4);
        // From 8 to 20 in steps of 4; the expected hours are 8, 12 and 16, with 20 not among them.
        settings.findViewById(R.id.settings_set_alarms_btn).performClick();

        List<Integer> hours = new ArrayList<Integer>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            // The trigger time is read in the zone localHour set, so the hour is the local one.
            at.setTimeInMillis(alarm.triggerAtTime);
            hours.add(at.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, at.get(Calendar.MINUTE));
            // An hour already past today starts tomorrow instead of firing at once.
            assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            // Each alarm's intent carries its own trigger time as "fire_time".
            assertEquals(alarm.triggerAtTime,
                    shadowOf(alarm.operation).getSavedIntent().getLongExtra("fire_time", 0));
        }
        Collections.sort(hours);
        assertEquals(Arrays.asList(8, 12, 16), hours);
        // One id per alarm is saved, separated by semicolons, next to the chosen from value.
        assertEquals(3, prefs.getString("id_string", "").split(";").length);
        assertEquals(8, prefs.getInt("from_val", 0));
        assertEquals(R.drawable.on,
                shadowOf(settings.findViewById(R.id.settings_set_alarms_btn).getBackground()).getCreatedFromResId());

        // A second click cancels every alarm and switches the background back.
        settings.findViewById(R.id.settings_set_alarms_btn).performClick();
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals(R.drawable.of,
                shadowOf(settings.findViewById(R.id.settings_set_alarms_btn).getBackground()).getCreatedFromResId());
    }

    @Test
    public void tooSmallWindowSetsNoAlarm() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // From 21, with to at 23 and a 3-hour step, counts as invalid. A toast is shown and
        // nothing is scheduled. "alarms_on" is read with a default of true, so it must have been
        // written as false.
        picker(settings, R.id.settings_from_picker).setValue(21);
        settings.findViewById(R.id.settings_set_alarms_btn).performClick();
        assertEquals(settings.getString(R.string.wrong_alarm_values), ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
        assertFalse(prefs.getBoolean("alarms_on", true));
        assertEquals(R.drawable.of,
                shadowOf(settings.findViewById(R.id.settings_set_alarms_btn).getBackground()).getCreatedFromResId());
    }

    @Test
    public void firedAlarmShowsTipAndCloses() {
        // A stored result of 4 selects the protein tips; the local hour 6 comes before the first
        // hour, 7.
        localHour(6);
        prefs.edit().putInt("result_dialog_done", 4).commit();
        allDays(true);
        switchOn();
        Intent dialog = fire();
        assertEquals(DialogAlarmActivity.class.getName(), dialog.getComponent().getClassName());

        // The tip screen is built from the exact intent the alarm started.
        DialogAlarmActivity tip = Robolectric.buildActivity(DialogAlarmActivity.class, dialog).setup().get();
        String text = ((TextView) tip.findViewById(R.id.dialog_notification_tv)).getText().toString();
        // Only membership in the protein tip list is checked, not which tip is shown.
        assertTrue(text, Arrays.asList(tip.getResources().getStringArray(R.array.tips_metabolic_protein)).contains(text));
        tip.findViewById(R.id.dialog_notification_close_btn).performClick();
        assertTrue(tip.isFinishing());
    }

    @Test
    public void receiverRefusesWhenOffPastTheHourOrDayOff() {
        localHour(6);
        // The same scheduled alarm is fired three times. First, with every day off, nothing opens.
        allDays(false);
        switchOn();
        assertNull("day off", fire());

        allDays(true);
        // With the zone moved to a local hour of 20, the alarm's hour counts as past and nothing
        // opens.
        localHour(20);
        assertNull("past the hour", fire());

        localHour(6);
        // The off flag alone stops it, even with all days on and a local hour of 6.
        prefs.edit().putBoolean("alarms_on", false).commit();
        assertNull("reminders off", fire());
    }

    @Test
    public void tipListFollowsStoredResult() {
        // Stored results -1 to 4 and the tip list each should use: -1, 0, 1 and 2 use the mixed
        // list, 3 the carbohydrate list and 4 the protein list.
        int[] results = { -1, 0, 1, 2, 3, 4 };
        int[] lists = { R.array.tips_metabolic_mixed, R.array.tips_metabolic_mixed, R.array.tips_metabolic_mixed,
                R.array.tips_metabolic_mixed, R.array.tips_metabolic_carbohydrate, R.array.tips_metabolic_protein };
        for (int i = 0; i < results.length; i++) {
            prefs.edit().putInt("result_dialog_done", results[i]).commit();
            // Started without an intent, so the list is chosen from the stored result alone.
            DialogAlarmActivity tip = Robolectric.setupActivity(DialogAlarmActivity.class);
            String text = ((TextView) tip.findViewById(R.id.dialog_notification_tv)).getText().toString();
            assertTrue(results[i] + ": " + text,
                    Arrays.asList(tip.getResources().getStringArray(lists[i])).contains(text));
        }
    }
}
