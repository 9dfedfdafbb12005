/*
 * Runs a settings screen that turns daily reminder alarms on and off, saves per-weekday checkbox
 * states and hosts a slide-out navigation menu. onCreate loads saved preferences into the widgets
 * and builds the drawer, and onResume asks for an ad unless "app_purchased" is set. The alarm
 * button flips "alarms_on". Turning it on schedules one daily repeating broadcast to AlarmReceiver
 * per step between the from and to hours and stores their request codes in "id_string". Turning it
 * off rebuilds matching PendingIntents from those codes and cancels them. Persistent state lives
 * in the default SharedPreferences.
 */
package com.rennenia.metaboliciq;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.metaboliciq.fragments.QuizFragment.MetabolicType;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.michaelnovakjr.numberpicker.NumberPicker;

import java.util.Calendar;

/**
 * Acts as the click listener for the menu and alarm buttons and as the checked-change listener for
 * all seven weekday boxes, so both callbacks dispatch on the view id.
 */
public class SettingsActivity extends Activity implements OnClickListener, OnCheckedChangeListener {

	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private SlideMenuAdapter menuAdapter;
	private Button menuBtn;

	/**
	 * Each box mirrors the boolean preference "alarm_<day>", written by onCheckedChanged.
	 */
	private CheckBox mondayCbx;
	private CheckBox tuesdayCbx;
	private CheckBox wednesdayCbx;
	private CheckBox thursdayCbx;
	private CheckBox fridayCbx;
	private CheckBox saturdayCbx;
	private CheckBox sundayCbx;
	/**
	 * Hour pickers span 0–23; the step picker spans 1–10 hours.
	 */
	private NumberPicker fromPicker;
	private NumberPicker toPicker;
	private NumberPicker hourDifferencePicker;

	private Button setAlarmsBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initWidgets();
		initMenu();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so the purchase flag is read again each time the screen returns.
		initAds();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first and leaves the activity only when the drawer is already
		// closed.
		if (drawerLayout.isDrawerOpen(drawerList)) {
			drawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	private void initAds() {
		if (!checkIfProductPurchased()) {
			AdView adView = (AdView) findViewById(R.id.ad_view);
			AdRequest request = new AdRequest.Builder().build();
			try {
				// Any exception thrown by loadAd is caught and dropped.
				adView.loadAd(request);
			} catch (Exception e) {
			}
		}
	}

	private void initWidgets() {
		menuBtn = (Button) findViewById(R.id.menu_btn);
		menuBtn.setOnClickListener(this);

		mondayCbx = (CheckBox) findViewById(R.id.settings_monday_cbx);
		tuesdayCbx = (CheckBox) findViewById(R.id.settings_tuesday_cbx);
		wednesdayCbx = (CheckBox) findViewById(R.id.settings_wednesday_cbx);
		thursdayCbx = (CheckBox) findViewById(R.id.settings_thursday_cbx);
		fridayCbx = (CheckBox) findViewById(R.id.settings_friday_cbx);
		saturdayCbx = (CheckBox) findViewById(R.id.settings_saturday_cbx);
		sundayCbx = (CheckBox) findViewById(R.id.settings_sunday_cbx);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Saved states are applied before the listeners are attached at the end of this block, so
		// restoring them writes nothing back to preferences.
		if (prefs.getBoolean("alarm_monday", false)) {
			mondayCbx.setChecked(true);
		} else {
			mondayCbx.setChecked(false);
		}

		if (prefs.getBoolean("alarm_tuesday", false)) {
			tuesdayCbx.setChecked(true);
		} else {
			tuesdayCbx.setChecked(false);
		}

		if (prefs.getBoolean("alarm_wednesday", false)) {
			wednesdayCbx.setChecked(true);
		} else {
			wednesdayCbx.setChecked(false);
		}

		if (prefs.getBoolean("alarm_thursday", false)) {
			thursdayCbx.setChecked(true);
		} else {
			thursdayCbx.setChecked(false);
		}

		if (prefs.getBoolean("alarm_friday", false)) {
			fridayCbx.setChecked(true);
		} else {
			fridayCbx.setChecked(false);
		}

		if (prefs.getBoolean("alarm_saturday", false)) {
			saturdayCbx.setChecked(true);
		} else {
			saturdayCbx.setChecked(false);
		}

		if (prefs.getBoolean("alarm_sunday", false)) {
			sundayCbx.setChecked(true);
		} else {
			sundayCbx.setChecked(false);
		}

		mondayCbx.setOnCheckedChangeListener(this);
		tuesdayCbx.setOnCheckedChangeListener(this);
		wednesdayCbx.setOnCheckedChangeListener(this);
		thursdayCbx.setOnCheckedChangeListener(this);
		fridayCbx.setOnCheckedChangeListener(this);
		saturdayCbx.setOnCheckedChangeListener(this);
		sundayCbx.setOnCheckedChangeListener(this);

		fromPicker = (NumberPicker) findViewById(R.id.settings_from_picker);
		toPicker = (NumberPicker) findViewById(R.id.settings_to_picker);
		hourDifferencePicker = (NumberPicker) findViewById(R.id.settings_hour_difference_picker);

		// Ranges are set before setCurrent so the stored or default values (7, 23, 3) land inside
		// them.
		fromPicker.setRange(0, 23);
		toPicker.setRange(0, 23);
		hourDifferencePicker.setRange(1, 10);

		fromPicker.setCurrent(prefs.getInt("from_val", 7));
		toPicker.setCurrent(prefs.getInt("to_val", 23));
		hourDifferencePicker.setCurrent(prefs.getInt("hour_difference", 3));

		setAlarmsBtn = (Button) findViewById(R.id.settings_set_alarms_btn);
		setAlarmsBtn.setOnClickListener(this);

		// The button image reflects the saved toggle, not whether alarms are actually registered.
		if (prefs.getBoolean("alarms_on", false)) {
			setAlarmsBtn.setBackgroundResource(R.drawable.on);
		} else {
			setAlarmsBtn.setBackgroundResource(R.drawable.of);
		}
	}

	private void initMenu() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.listview_drawer);
		menuAdapter = new SlideMenuAdapter();

		// The header is added before setAdapter, which older ListView versions require; getView
		// still receives adapter positions 0–5, so the header does not shift the menu actions.
		View header = getLayoutInflater().inflate(R.layout.menu_title_element, drawerList, false);
		drawerList.addHeaderView(header);

		drawerList.setAdapter(menuAdapter);
	}

	/**
	 * Toggles alarms using the saved "alarms_on" flag. Example for turning on with from 7, to 23
	 * and step 3: 16 / 3 = 5 alarms at 7, 10, 13, 16 and 19 o'clock, each repeating daily. If to −
	 * from is smaller than the step, including from > to, nothing is scheduled and the flag is put
	 * back to false.
	 */
	private void setAlarms() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();

		if (prefs.getBoolean("alarms_on", false)) {
			setAlarmsBtn.setBackgroundResource(R.drawable.of);
			editor.putBoolean("alarms_on", false);
			// commit writes synchronously, so the flag is stored before any alarm work starts.
			editor.commit();

			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(this, AlarmReceiver.class);

			// Request codes of the previously scheduled alarms, separated by ';'
			String idsString = prefs.getString("id_string", "");
			// Splitting an empty or garbled list yields entries that fail to parse; those fall
			// back to request code 0.
			String[] splitedIds = idsString.split(";");
			for (String s : splitedIds) {
				PendingIntent penIntent;
				int integerId;

				try {
					integerId = Integer.parseInt(s);
				} catch (Exception e) {
					e.printStackTrace();
					integerId = 0;
				}

				// AlarmManager.cancel matches on the PendingIntent's request code and intent
				// filter, which ignores extras, so a fresh intent without "fire_time" still finds
				// the alarm.
				penIntent = PendingIntent.getBroadcast(this, integerId, intent, 0);

				try {
					alarmManager.cancel(penIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			setAlarmsBtn.setBackgroundResource(R.drawable.on);
			editor.putBoolean("alarms_on", true);
			editor.commit();

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.MINUTE, 0);

			int fromHour = fromPicker.getCurrent();
			int toHour = toPicker.getCurrent();
			int hourDifference = hourDifferencePicker.getCurrent();

			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			// Picker values are persisted only inside this branch, so a rejected combination never
			// overwrites the last accepted one.
			if ((toHour - fromHour) >= hourDifference) {
				editor.putInt("from_val", fromHour);
				editor.putInt("to_val", toHour);
				editor.putInt("hour_difference", hourDifference);
				editor.commit();

				// Minutes are zeroed and the hour is set for today; an hour already past today
				// is moved to tomorrow below, so no alarm fires at once.
				calendar.set(Calendar.HOUR_OF_DAY, fromHour);

				// Integer division drops a partial step. For example, from 8 to 20 with step 5
				// gives 12 / 5 = 2 alarms, at 8 and 13.
				int alarmRepeatingTimes = (toHour - fromHour) / hourDifference;
				String idPrefsString = "";
				for (int i = 0; i < alarmRepeatingTimes; i++) {
					Intent intent = new Intent(this, AlarmReceiver.class);
					PendingIntent penIntent;

					// hourDifference * i never exceeds toHour - fromHour (at most 23), so the
					// offset stays at or below 82,800,000 ms.
					long fireTime = calendar.getTimeInMillis() + AlarmManager.INTERVAL_HOUR * hourDifference * i;
					// Example at 14:30 with from 7 and step 3: the 7:00, 10:00 and 13:00 slots
					// move to tomorrow, while 16:00 and 19:00 stay today.
					if (fireTime < System.currentTimeMillis()) {
						fireTime += AlarmManager.INTERVAL_DAY;
					}
					intent.putExtra("fire_time", fireTime);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// Seconds since the epoch plus the loop index gives each alarm in one run its
					// own request code; a later run starts from a later second.
					int id = (int) ((System.currentTimeMillis() / 1000L)) + i;

					// Builds "id;id;id", the same separator the cancel branch splits on.
					if (idPrefsString.isEmpty()) {
						idPrefsString += id;
					} else {
						idPrefsString += ";" + id;
					}
					// FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent that
					// has the same code.
					penIntent = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

					Log.d("IQ", "Setting alarms at millis: " + fireTime);
					// The same fireTime feeds the log, the extra and the trigger time.
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, fireTime, AlarmManager.INTERVAL_DAY, penIntent);
				}
				// Replaces the previous list, so only codes from this run are available for
				// cancelling later.
				editor.putString("id_string", idPrefsString);
				editor.commit();
			} else {
				// Undoes the true written at the start of this branch, so the button and the flag
				// show off again.
				setAlarmsBtn.setBackgroundResource(R.drawable.of);
				editor.putBoolean("alarms_on", false);
				editor.commit();
				Toast.makeText(this, getString(R.string.wrong_alarm_values), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Supplies the six fixed drawer labels. getView inflates a new row on each call and attaches
	 * the action for that position.
	 */
	private class SlideMenuAdapter extends BaseAdapter {
		/**
		 * The initializer calls the activity's getString, so the adapter must be created once
		 * resources are available, as initMenu does from onCreate.
		 */
		String[] menu = { getString(R.string.do_test_again), getString(R.string.about_us), getString(R.string.blog),
				getString(R.string.your_type), getString(R.string.principles_of_nutrition), getString(R.string.like_us) };

		@Override
		public int getCount() {
			return menu.length;
		}

		@Override
		public Object getItem(int position) {
			return menu[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = (TextView) getLayoutInflater().inflate(R.layout.menu_element, parent, false);
			textView.setText((CharSequence) getItem(position));
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_list, 0, 0, 0);
			setClickListener(textView, position);
			return textView;
		}
	}

	/**
	 * Maps a menu position to its action in the order of the adapter's label array; each action
	 * also closes the drawer. Any other position gets no listener.
	 */
	private void setClickListener(View v, int id) {
		switch (id) {
		case 0:
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doTestAgainAction();
					drawerLayout.closeDrawers();
				}
			});
			break;

		case 1:
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					aboutUsAction();
					drawerLayout.closeDrawers();
				}
			});
			break;

		case 2:
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					blogAction();
					drawerLayout.closeDrawers();
				}
			});
			break;

		case 3:
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					yourTypeAction();
					drawerLayout.closeDrawers();
				}
			});
			break;

		case 4:
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					nutritionPrinciplesAction();
					drawerLayout.closeDrawers();
				}
			});
			break;

		case 5:
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					likeUsAction();
					drawerLayout.closeDrawers();
				}
			});
			break;

		default:
			break;
		}
	}

	private void doTestAgainAction() {
		showStartDialog();
	}

	private void aboutUsAction() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.examplefood.example/o-nas/"));
		startActivity(browserIntent);
	}

	private void blogAction() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.blog-author.example/"));
		startActivity(browserIntent);
	}

	/**
	 * Requires both a purchase and a finished test. The stored "metabolic_type" index 0–4 maps to
	 * an enum value, and -1 or any unknown value becomes BALANCED_MIXED. The result is shown in a
	 * dialog.
	 */
	private void yourTypeAction() {
		if (checkIfProductPurchased()) {
			if (checkIfTestMade()) {
				MetabolicType metabolicType;
				int type = PreferenceManager.getDefaultSharedPreferences(this).getInt("metabolic_type", -1);

				switch (type) {
				case 0:
					metabolicType = MetabolicType.MIXED_CARBOHYDRATE;
					break;
				case 1:
					metabolicType = MetabolicType.MIXED_PROTEIN;
					break;
				case 2:
					metabolicType = MetabolicType.BALANCED_MIXED;
					break;
				case 3:
					metabolicType = MetabolicType.CARBOHYDRATE;
					break;
				case 4:
					metabolicType = MetabolicType.PROTEIN;
					break;

				default:
					metabolicType = MetabolicType.BALANCED_MIXED;
					break;
				}
				showTypeDialog(metabolicType);
			} else {
				Toast.makeText(this, getString(R.string.test_not_made_message), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.app_not_purchased_message), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Uses the same gating and index mapping as yourTypeAction, but opens ResultActivity directly
	 * instead of showing a dialog.
	 */
	private void nutritionPrinciplesAction() {
		if (checkIfProductPurchased()) {
			if (checkIfTestMade()) {
				MetabolicType metabolicType;
				int type = PreferenceManager.getDefaultSharedPreferences(this).getInt("metabolic_type", -1);

				switch (type) {
				case 0:
					metabolicType = MetabolicType.MIXED_CARBOHYDRATE;
					break;
				case 1:
					metabolicType = MetabolicType.MIXED_PROTEIN;
					break;
				case 2:
					metabolicType = MetabolicType.BALANCED_MIXED;
					break;
				case 3:
					metabolicType = MetabolicType.CARBOHYDRATE;
					break;
				case 4:
					metabolicType = MetabolicType.PROTEIN;
					break;

				default:
					metabolicType = MetabolicType.BALANCED_MIXED;
					break;
				}

				// The enum is passed as a Serializable extra under "metabolic_type".
				Intent intent = new Intent(SettingsActivity.this, ResultActivity.class);
				intent.putExtra("metabolic_type", metabolicType);
				startActivity(intent);
			} else {
				Toast.makeText(this, getString(R.string.test_not_made_message), Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.app_not_purchased_message), Toast.LENGTH_LONG).show();
		}
	}

	private void likeUsAction() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplefood"));
		startActivity(browserIntent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_btn:
			drawerLayout.openDrawer(drawerList);
			break;

		case R.id.settings_set_alarms_btn:
			setAlarms();
			break;

		default:
			break;
		}
	}

	/**
	 * The three mixed types share one image and differ only in text. The final else covers PROTEIN
	 * and any other value.
	 */
	private void showTypeDialog(final MetabolicType metabolicType) {
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// requestWindowFeature must come before setContentView, or the framework throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_result);

		ImageView typeImg = (ImageView) dialog.findViewById(R.id.type_img);
		TextView typeTv = (TextView) dialog.findViewById(R.id.type_tv);

		if (metabolicType == MetabolicType.MIXED_CARBOHYDRATE) {
			typeImg.setImageResource(R.drawable.type_mixed);
			typeTv.setText(getString(R.string.metabolic_mixed_carbohydrate));
		} else if (metabolicType == MetabolicType.MIXED_PROTEIN) {
			typeImg.setImageResource(R.drawable.type_mixed);
			typeTv.setText(getString(R.string.metabolic_mixed_protein));
		} else if (metabolicType == MetabolicType.BALANCED_MIXED) {
			typeImg.setImageResource(R.drawable.type_mixed);
			typeTv.setText(getString(R.string.metabolic_mixed_balanced));
		} else if (metabolicType == MetabolicType.CARBOHYDRATE) {
			typeImg.setImageResource(R.drawable.type_carbohydrate);
			typeTv.setText(getString(R.string.metabolic_carbohydrate));
		} else {
			typeImg.setImageResource(R.drawable.type_protein);
			typeTv.setText(getString(R.string.metabolic_protein));
		}

		Button buy = (Button) dialog.findViewById(R.id.buy_btn);
		// The layout's buy button is relabelled and used here to open the detailed result for the
		// same type.
		buy.setText(getString(R.string.show));
		buy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

				Intent intent = new Intent(SettingsActivity.this, ResultActivity.class);
				intent.putExtra("metabolic_type", metabolicType);
				startActivity(intent);
			}
		});

		dialog.show();
	}

	/**
	 * Confirms a restart of the quiz; only the OK button starts QuizActivity, and this activity
	 * stays on the back stack.
	 */
	private void showStartDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_start);

		Button ok = (Button) dialog.findViewById(R.id.dialog_start_ok_btn);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(SettingsActivity.this, QuizActivity.class);
				startActivity(intent);
			}
		});

		dialog.show();
	}

	private boolean checkIfProductPurchased() {
		// Reads false until some other code stores "app_purchased"; it gates ads, the type dialog
		// and the nutrition screen.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("app_purchased", false);
	}

	private boolean checkIfTestMade() {
		// Reads false until a finished quiz stores "test_made".
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("test_made", false);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = prefs.edit();

		switch (buttonView.getId()) {
		case R.id.settings_monday_cbx:
			editor.putBoolean("alarm_monday", isChecked);
			break;

		case R.id.settings_tuesday_cbx:
			editor.putBoolean("alarm_tuesday", isChecked);
			break;

		case R.id.settings_wednesday_cbx:
			editor.putBoolean("alarm_wednesday", isChecked);
			break;

		case R.id.settings_thursday_cbx:
			editor.putBoolean("alarm_thursday", isChecked);
			break;

		case R.id.settings_friday_cbx:
			editor.putBoolean("alarm_friday", isChecked);
			break;

		case R.id.settings_saturday_cbx:
			editor.putBoolean("alarm_saturday", isChecked);
			break;

		case R.id.settings_sunday_cbx:
			editor.putBoolean("alarm_sunday", isChecked);
			break;

		default:
			break;
		}

		editor.commit();
	}
}
