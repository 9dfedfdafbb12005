/*
 * Shows the alarm popup: a random tip from a string array chosen by the stored result_dialog_done
 * code, a close button that finishes the activity, and a notification sound played once when the
 * screen is created.
 */
package com.rennenia.metaboliciq;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Random;

public class DialogAlarmActivity extends Activity implements View.OnClickListener {

	private TextView tv;
	private Button closeBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog_alarm);
		
		initWidgets();
		playSound();
	}

	private void initWidgets() {
		tv = (TextView) findViewById(R.id.dialog_notification_tv);
		closeBtn = (Button) findViewById(R.id.dialog_notification_close_btn);
		closeBtn.setOnClickListener(this);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		Random rand = new Random();
		// nextInt(36) yields 0 to 35, so each tips array used below needs at least 36 entries for
		// resArray[randomNum] to stay in bounds.
		int randomNum = rand.nextInt((35 - 0) + 1) + 0;
		
		if(randomNum == 36){
			randomNum = 35;
		}
		
		String[] resArray;
		
		// Codes 0, 1 and 2 and any other value, including the -1 default, use the mixed tips; 3
		// uses the carbohydrate tips and 4 the protein tips.
		switch (preferences.getInt("result_dialog_done", -1)) {
		case 0:
			resArray = getResources().getStringArray(R.array.tips_metabolic_mixed);
			break;
		case 1:
			resArray = getResources().getStringArray(R.array.tips_metabolic_mixed);
			break;
		case 2:
			resArray = getResources().getStringArray(R.array.tips_metabolic_mixed);
			break;	
		case 3:
			resArray = getResources().getStringArray(R.array.tips_metabolic_carbohydrate);
			break;
		case 4:
			resArray = getResources().getStringArray(R.array.tips_metabolic_protein);
			break;
		default:
			resArray = getResources().getStringArray(R.array.tips_metabolic_mixed);
			break;
		}
		
		String text = resArray[randomNum];
		
		tv.setText(text);
	}

	private void playSound() {
		MediaPlayer mp = MediaPlayer.create(this, R.raw.noti_sound);
		// The player is held only in this local, so releasing it on completion is what frees it
		// after the sound finishes.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
	    mp.start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_notification_close_btn:
			finish();
			break;

		default:
			break;
		}
	}
	
	

}
