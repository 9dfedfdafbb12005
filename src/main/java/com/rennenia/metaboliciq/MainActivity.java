/*
 * Serves as the app's start screen and router. onCreate first reads shared preferences: a finished
 * test (test_made) forwards to ResultActivity with the stored metabolic type, and a recorded
 * result_dialog_done code forwards to ResultNotBoughtActivity. In either case this activity
 * finishes without building its layout. Otherwise it shows three buttons and a slide-out drawer
 * whose rows dispatch to the action methods, and onResume shows either a banner ad or, when
 * app_purchased is set, a repositioned bottom view. The drawer's your-type and
 * nutrition-principles actions need both app_purchased and test_made.
 */
package com.rennenia.metaboliciq;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.metaboliciq.fragments.QuizFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class MainActivity extends Activity implements View.OnClickListener {

	private Button menuBtn, startQuizBtn, settingsBtn;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private SlideMenuAdapter menuAdapter;
	/**
	 * Set when onCreate redirected and skipped setContentView; onResume then does nothing, since
	 * initAds would find none of the layout's views.
	 */
	private boolean shouldClose;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The test_made check runs first, so a user with both flags set goes to ResultActivity.
		if(checkIfNeedToShowResultActivity()){
			shouldClose = true;
			finish();
		}else if(checkIfNeedToShowDialogResultActivity()){
			shouldClose = true;
			finish();
		}else{
			setContentView(R.layout.activity_main);

			initWidgets();
			initMenu();				 			
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(!shouldClose){
			// Checked again on every resume, so if result_dialog_done was stored while this screen
			// was away, returning to it redirects and closes it.
			if(checkIfNeedToShowDialogResultActivity()){
				finish();
			}else{
				initAds();				
			}
		}
	}

	@Override
	public void onBackPressed() {
	    // drawerLayout and drawerList exist only when onCreate built the layout.
	    if (drawerLayout.isDrawerOpen(drawerList)) {
	    	drawerLayout.closeDrawers();
	    } else {
	    	super.onBackPressed();
	    }
	}
	
	private boolean checkIfNeedToShowDialogResultActivity() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// -1 is the default for a missing key, so any stored code, including 0, counts as done.
		// The target activity is started here as a side effect, and returning true tells the
		// caller to finish.
		if(sharedPrefs.getInt("result_dialog_done", -1) != -1){
			Intent intent = new Intent(this, ResultNotBoughtActivity.class);
			startActivity(intent);
			return true;
		}else{
			return false;
		}
	}

	private boolean checkIfNeedToShowResultActivity(){
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(sharedPrefs.getBoolean("test_made", false)){
			
			QuizFragment.MetabolicType type;
			int userType=PreferenceManager.getDefaultSharedPreferences(this).getInt("metabolic_type", -1);
			
			// Stored codes map as 0 mixed carbohydrate, 1 mixed protein, 2 balanced mixed, 3
			// carbohydrate and 4 protein; a missing key (-1) or any other value falls back to
			// BALANCED_MIXED. The same mapping is repeated in yourTypeAction and
			// nutritionPrinciplesAction, so a change must be made in all three.
			switch(userType){
			case 0:
				type = QuizFragment.MetabolicType.MIXED_CARBOHYDRATE;
			break;
			case 1:
				type = QuizFragment.MetabolicType.MIXED_PROTEIN;
			break;
			case 2:
				type = QuizFragment.MetabolicType.BALANCED_MIXED;
			break;
			case 3:
			   type = QuizFragment.MetabolicType.CARBOHYDRATE;
			break;
			case 4:
			   type = QuizFragment.MetabolicType.PROTEIN;
			break;
			default:
				type = QuizFragment.MetabolicType.BALANCED_MIXED;
			}
			
			Intent intent = new Intent(this, ResultActivity.class);
			// The enum is passed as a Serializable extra under metabolic_type.
			intent.putExtra("metabolic_type", type);
			startActivity(intent);
			
			return true;
		}else{
			return false;
		}
	}
	
	private void initAds() {
		if(!checkIfProductPurchased()){
			AdView adView = (AdView) findViewById(R.id.ad_view);
			AdRequest adRequest = new AdRequest.Builder().build();
			// Any exception from loadAd is caught and ignored, so ad loading cannot stop onResume.
			try {
				adView.loadAd(adRequest);
			} catch ( Exception e ) {
				
			}						
		}else{
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.bottom_view);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl.getLayoutParams();
			// Without the ad, the bottom view is pinned to the parent's bottom edge.
			// setLayoutParams makes the added rule take effect, and adding the same rule again on
			// later resumes changes nothing.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rl.setLayoutParams(params);
		}
	}
	
	private void initWidgets() {
		menuBtn = (Button) findViewById(R.id.menu_btn);
		menuBtn.setOnClickListener(this);
		settingsBtn = (Button) findViewById(R.id.settings_btn);
		settingsBtn.setOnClickListener(this);
		startQuizBtn = (Button) findViewById(R.id.start_quiz_btn);
		startQuizBtn.setOnClickListener(this);
		
	}

	private void initMenu() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.listview_drawer);
		drawerList.setBackgroundColor(Color.WHITE);
		menuAdapter = new SlideMenuAdapter();
		
		View header = getLayoutInflater().inflate(R.layout.menu_title_element, drawerList, false);
		// On older Android versions the header must be added before setAdapter, or those versions
		// throw. Row clicks are handled by listeners on the row views, so the header gets no
		// action and adapter positions 0 to 6 are unaffected by it.
		drawerList.addHeaderView(header);
		
		drawerList.setAdapter(menuAdapter);
	}
	
	final private void showStartDialog(){
		 final Dialog dialog = new Dialog(this);
		 // Removes the default dialog background, so only the layout's own content is drawn.
		 dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		 // requestWindowFeature has to run before setContentView adds the content; calling it
		 // afterwards throws.
		 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		 dialog.setContentView(R.layout.dialog_start);

		 Button ok = (Button) dialog.findViewById(R.id.dialog_start_ok_btn);
    		ok.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					dialog.dismiss();
					
					Intent intent=new Intent(MainActivity.this,QuizActivity.class);
					startActivity(intent);
					
				}
			});
    		
		 dialog.show();
	}
	
	private void showTypeDialog(final QuizFragment.MetabolicType type) {
		final Dialog dialog = new Dialog(this);
	    
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.dialog_result);
		
	    ImageView typeImg = (ImageView) dialog.findViewById(R.id.type_img);
    	TextView typeTv = (TextView) dialog.findViewById(R.id.type_tv);
    	
    	// The three mixed types share one image and differ only in text. Anything not matched by
    	// the earlier branches gets the protein image and text.
    	if(type == QuizFragment.MetabolicType.MIXED_CARBOHYDRATE){
    		typeImg.setImageResource(R.drawable.type_mixed);
    		typeTv.setText(getString(R.string.metabolic_mixed_carbohydrate));
    	}else if(type == QuizFragment.MetabolicType.MIXED_PROTEIN){
    		typeImg.setImageResource(R.drawable.type_mixed);
    		typeTv.setText(getString(R.string.metabolic_mixed_protein));
    	}else if(type == QuizFragment.MetabolicType.BALANCED_MIXED){
    		typeImg.setImageResource(R.drawable.type_mixed);
    		typeTv.setText(getString(R.string.metabolic_mixed_balanced));
    	}else if(type == QuizFragment.MetabolicType.CARBOHYDRATE){
    		typeImg.setImageResource(R.drawable.type_carbohydrate);
    		typeTv.setText(getString(R.string.metabolic_carbohydrate));
    	}else{
    		typeImg.setImageResource(R.drawable.type_protein);
    		typeTv.setText(getString(R.string.metabolic_protein));
    	}
    	
		Button buy = (Button) dialog.findViewById(R.id.buy_btn);
		// The buy_btn from the dialog_result layout is relabelled with R.string.show, and here it
		// opens ResultActivity for the same type.
		buy.setText(getString(R.string.show));
		buy.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				dialog.dismiss();
				
				Intent intent=new Intent(MainActivity.this,ResultActivity.class);
				intent.putExtra("metabolic_type", type);
				startActivity(intent);
				
			}
		});
		
		dialog.show();
	}
	
	
	private class SlideMenuAdapter extends BaseAdapter{

		/**
		 * Built when initMenu creates the adapter, after onCreate has the activity's resources.
		 * The order of these entries must match the positions handled in setClickListener.
		 */
		String[] menu = new String[]{
				getString(R.string.do_test_again),
				getString(R.string.about_us),
				getString(R.string.blog),
				getString(R.string.notifications),
				getString(R.string.your_type),
				getString(R.string.principles_of_nutrition),
				getString(R.string.like_us)
		};
		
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
			TextView tv;
			// A new row is inflated on every call, and its click listener is attached here
			// according to its position.
			tv = (TextView) getLayoutInflater().inflate(R.layout.menu_element, parent, false);
			
			tv.setText((String)getItem(position));
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_list,0,0,0);
			tv.setBackgroundColor(Color.WHITE);
			setClickListener(tv,position);
			
			return tv;
		}
		
	}
	
	private void setClickListener(View v, int position) {
		// Each row calls its action and then closes the drawer. Position 0 is the first row under
		// the header, and a position outside 0 to 6 gets no listener.
		switch (position) {
		case 0:
			v.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					doTestAgainAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 1:
			v.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					aboutUsAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 2:
			v.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					blogAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 3:
			v.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					notificationsAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 4:
			v.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					yourTypeAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 5:
			v.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					nutritionPrinciplesAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 6:
			v.setOnClickListener(new View.OnClickListener() {			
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
	
	private void doTestAgainAction(){
		showStartDialog();
	}
	
	private void aboutUsAction(){
		// Opens the page in whichever app handles ACTION_VIEW for this URI.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/about/"));
		startActivity(browserIntent);
	}

	private void blogAction(){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.author.example/"));
		startActivity(browserIntent);		
	}
	
	private void notificationsAction(){
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	private void yourTypeAction(){
		
		// Purchase is checked before the test, so an unpurchased user always sees the
		// not-purchased message whether or not a test was made.
		if(checkIfProductPurchased()){
			if(checkIfTestMade()){
				QuizFragment.MetabolicType metabolicType;
				
				switch(PreferenceManager.getDefaultSharedPreferences(this).getInt("metabolic_type", -1)){
				case 0:
					metabolicType = QuizFragment.MetabolicType.MIXED_CARBOHYDRATE;
				break;
				case 1:
					metabolicType = QuizFragment.MetabolicType.MIXED_PROTEIN;
				break;
				case 2:
					metabolicType = QuizFragment.MetabolicType.BALANCED_MIXED;
				break;
				case 3:
				   metabolicType = QuizFragment.MetabolicType.CARBOHYDRATE;
				break;
				case 4:
				   metabolicType = QuizFragment.MetabolicType.PROTEIN;
				break;
				default:
					metabolicType = QuizFragment.MetabolicType.BALANCED_MIXED;
				}
				
				// Shows the type in a dialog whose button then opens ResultActivity for the same
				// type.
				showTypeDialog(metabolicType);
			}else{
				Toast.makeText(this, getString(R.string.test_not_made_message), Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(this, getString(R.string.app_not_purchased_message), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Uses the same gates and type lookup as yourTypeAction, but opens ResultActivity directly
	 * without the dialog.
	 */
	private void nutritionPrinciplesAction(){
		if(checkIfProductPurchased()){
			if(checkIfTestMade()){
				QuizFragment.MetabolicType type;
				int userType=PreferenceManager.getDefaultSharedPreferences(this).getInt("metabolic_type", -1);
				
				switch(userType){
				case 0:
					type = QuizFragment.MetabolicType.MIXED_CARBOHYDRATE;
				break;
				case 1:
					type = QuizFragment.MetabolicType.MIXED_PROTEIN;
				break;
				case 2:
					type = QuizFragment.MetabolicType.BALANCED_MIXED;
				break;
				case 3:
				   type = QuizFragment.MetabolicType.CARBOHYDRATE;
				break;
				case 4:
				   type = QuizFragment.MetabolicType.PROTEIN;
				break;
				default:
					type = QuizFragment.MetabolicType.BALANCED_MIXED;
				}
				
				Intent intent = new Intent(this, ResultActivity.class);
				intent.putExtra("metabolic_type", type);
				startActivity(intent);
			}else{
				Toast.makeText(this, getString(R.string.test_not_made_message), Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(this, getString(R.string.app_not_purchased_message), Toast.LENGTH_LONG).show();
		}
	}
	

	/**
	 * Both checks read flags that default to false, so a fresh install counts as not purchased and
	 * with no test made.
	 */
	private boolean checkIfProductPurchased(){
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("app_purchased", false);
	}
	
	private boolean checkIfTestMade(){
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("test_made", false);
	}
	
	private void likeUsAction(){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/ExamplePage"));
		startActivity(browserIntent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_btn:
			drawerLayout.openDrawer(drawerList);
			break;
		case R.id.settings_btn:
			// Both this button and the notifications menu row open SettingsActivity.
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.start_quiz_btn:
			// Starts the quiz through the same confirmation dialog as the do-test-again menu row.
			showStartDialog();
			break;
		default:
			break;
		}
	}

}
