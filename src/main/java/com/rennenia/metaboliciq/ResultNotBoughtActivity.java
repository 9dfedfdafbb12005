/*
 * Shows the user's metabolic type with a purchase button, and hands off to ResultActivity once the
 * product is bought. onCreate builds the widgets, the billing connection and the side drawer;
 * onResume loads a banner ad unless the default shared preferences mark the app as purchased. The
 * purchase state lives in the "app_purchased" preference and in BillingHelper callbacks, and both
 * lead to the same hand-off: finish this screen and start ResultActivity with the type as an
 * extra. Drawer rows go through setClickListener to per-item actions, some of which also depend on
 * "test_made" and "metabolic_type".
 */
package com.rennenia.metaboliciq;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.metaboliciq.billing.BillingHelper;
import com.rennenia.metaboliciq.fragments.QuizFragment.MetabolicType;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Implements OnClickListener only for the menu and settings buttons; the buy button, drawer rows
 * and dialog buttons use their own anonymous listeners.
 */
public class ResultNotBoughtActivity extends Activity implements OnClickListener {

	private Button menuBtn;
	private Button settingsBtn;
	private ListView drawerList;
	private DrawerLayout drawerLayout;
	private SlideMenuAdapter menuAdapter;
	private Button buyBtn;
	/**
	 * Created in initWidgets during onCreate, so onActivityResult can use it without a null check;
	 * onDestroy still checks it.
	 */
	private BillingHelper billingHelper;
	private ImageView typeImg;
	private TextView typeTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result_not_bought);
		initWidgets();
		initMenu();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Purchase-flow results go to the billing helper first; super only sees results the helper
		// reports as not handled.
		if (!billingHelper.getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so returning after a purchase no longer requests an ad.
		super.onResume();
		initAds();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open drawer and only leaves the screen when the drawer is already
		// closed.
		if (drawerLayout.isDrawerOpen(drawerList)) {
			drawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		if (billingHelper != null) {
			// Unbinding failures are only printed so that super.onDestroy still runs.
			try {
				billingHelper.unbindService();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}

	/**
	 * Requests a banner only when the purchase flag is false; any exception from loading the ad is
	 * swallowed, leaving the view empty.
	 */
	private void initAds() {
		if (!checkIfProductPurchased()) {
			AdView adview = (AdView) findViewById(R.id.ad_view);
			AdRequest adRequest = new AdRequest.Builder().build();
			try {
				adview.loadAd(adRequest);
			} catch (Exception e) {
			}
		}
	}

	private void initWidgets() {
		menuBtn = (Button) findViewById(R.id.menu_btn);
		menuBtn.setOnClickListener(ResultNotBoughtActivity.this);
		settingsBtn = (Button) findViewById(R.id.settings_btn);
		settingsBtn.setOnClickListener(ResultNotBoughtActivity.this);
		// Final so the buy-button listener can re-read the purchase flag at click time, not just
		// at creation.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ResultNotBoughtActivity.this);
		MetabolicType type = null;
		// Reads the stored index from "result_dialog_done", while the drawer actions read
		// "metabolic_type". Indices 0 to 4 map in order; -1 (key absent) or any other value falls
		// back to BALANCED_MIXED, e.g. 7 shows the mixed image with the balanced text.
		switch (prefs.getInt("result_dialog_done", -1)) {
		case 0:
			type = MetabolicType.MIXED_CARBOHYDRATE;
			break;
		case 1:
			type = MetabolicType.MIXED_PROTEIN;
			break;
		case 2:
			type = MetabolicType.BALANCED_MIXED;
			break;
		case 3:
			type = MetabolicType.CARBOHYDRATE;
			break;
		case 4:
			type = MetabolicType.PROTEIN;
			break;
		default:
			type = MetabolicType.BALANCED_MIXED;
			break;
		}
		typeImg = (ImageView) findViewById(R.id.type_img);
		typeTv = (TextView) findViewById(R.id.type_tv);
		// All three mixed types share one image and differ only in text; e.g. index 3 gives
		// CARBOHYDRATE with its own image and string.
		if (type == MetabolicType.MIXED_CARBOHYDRATE) {
			typeImg.setImageResource(R.drawable.type_mixed);
			typeTv.setText(getString(R.string.metabolic_mixed_carbohydrate));
		} else if (type == MetabolicType.MIXED_PROTEIN) {
			typeImg.setImageResource(R.drawable.type_mixed);
			typeTv.setText(getString(R.string.metabolic_mixed_protein));
		} else if (type == MetabolicType.BALANCED_MIXED) {
			typeImg.setImageResource(R.drawable.type_mixed);
			typeTv.setText(getString(R.string.metabolic_mixed_balanced));
		} else if (type == MetabolicType.CARBOHYDRATE) {
			typeImg.setImageResource(R.drawable.type_carbohydrate);
			typeTv.setText(getString(R.string.metabolic_carbohydrate));
		} else {
			typeImg.setImageResource(R.drawable.type_protein);
			typeTv.setText(getString(R.string.metabolic_protein));
		}
		// Final copy for the anonymous listeners below, which put it into the ResultActivity
		// intent; an enum is Serializable, so it travels as a Serializable extra.
		final MetabolicType mType = type;
		billingHelper = new BillingHelper(ResultNotBoughtActivity.this, new BillingHelper.BillingListener() {

			@Override
			public void onRequestSynchronousConnection() {
			}

			@Override
			public void onPurchaseStateChange(String sku, boolean bought) {
				Log.d("IQ", "onPurchaseStateChange purch? " + (bought ? " yes" : " no"));
				if (bought) {
					// Finishing before starting ResultActivity drops this screen from the back
					// stack, so Back from the result does not return here.
					finish();
					Intent intent = new Intent(ResultNotBoughtActivity.this, ResultActivity.class);
					intent.putExtra("metabolic_type", mType);
					startActivity(intent);
				}
			}

			@Override
			public void onFinishSynchronousConnection(boolean result) {
			}
		});
		// Started after the listener is attached, so purchase callbacks reach this activity from
		// the first connection on.
		billingHelper.initGooglePlayBillingService();
		buyBtn = (Button) findViewById(R.id.buy_btn);
		// The label is set once; if the flag changes later the text stays, but the click handler
		// below checks the flag again.
		if (prefs.getBoolean("app_purchased", false)) {
			buyBtn.setText(getString(R.string.show));
		}
		buyBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Already-purchased users go straight to the result; otherwise the purchase flow
				// starts, and its outcome arrives through onActivityResult and
				// onPurchaseStateChange.
				if (prefs.getBoolean("app_purchased", false)) {
					finish();
					Intent intent = new Intent(ResultNotBoughtActivity.this, ResultActivity.class);
					intent.putExtra("metabolic_type", mType);
					startActivity(intent);
				} else {
					billingHelper.launchPurchaseFlow();
				}
			}
		});
	}

	private void initMenu() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.listview_drawer);
		menuAdapter = new SlideMenuAdapter();
		// Inflated with the list as parent but not attached, so its layout params come from the
		// ListView. The header is added before setAdapter, which older ListView versions require.
		View headerView = getLayoutInflater().inflate(R.layout.menu_title_element, drawerList, false);
		drawerList.addHeaderView(headerView);
		drawerList.setAdapter(menuAdapter);
	}

	/**
	 * Builds a borderless dialog showing the given type, with a button that opens ResultActivity;
	 * unlike the buy path, this screen is not finished.
	 */
	private void showTypeDialog(final MetabolicType type) {
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); 
		// The title feature must be requested before setContentView, or the platform throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_result);
		ImageView typeImg = (ImageView) dialog.findViewById(R.id.type_img);
		TextView typeTv = (TextView) dialog.findViewById(R.id.type_tv);
		if (type == MetabolicType.MIXED_CARBOHYDRATE) {
			typeImg.setImageResource(R.drawable.type_mixed);
			typeTv.setText(getString(R.string.metabolic_mixed_carbohydrate));
		} else if (type == MetabolicType.MIXED_PROTEIN) {
			typeImg.setImageResource(R.drawable.type_mixed);
			typeTv.setText(getString(R.string.metabolic_mixed_protein));
		} else if (type == MetabolicType.BALANCED_MIXED) {
			typeImg.setImageResource(R.drawable.type_mixed);
			typeTv.setText(getString(R.string.metabolic_mixed_balanced));
		} else if (type == MetabolicType.CARBOHYDRATE) {
			typeImg.setImageResource(R.drawable.type_carbohydrate);
			typeTv.setText(getString(R.string.metabolic_carbohydrate));
		} else {
			typeImg.setImageResource(R.drawable.type_protein);
			typeTv.setText(getString(R.string.metabolic_protein));
		}
		Button buyBtn = (Button) dialog.findViewById(R.id.buy_btn);
		// The dialog button always reads as "show" because this dialog is only reached after the
		// purchase and test checks in yourTypeAction.
		buyBtn.setText(getString(R.string.show));
		buyBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(ResultNotBoughtActivity.this, ResultActivity.class);
				intent.putExtra("metabolic_type", type);
				startActivity(intent);
			}
		});
		dialog.show();
	}

	/**
	 * Asks the user to confirm retaking the quiz; OK opens QuizActivity and leaves this activity
	 * on the back stack.
	 */
	private void showStartDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); 
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_start);
		Button okBtn = (Button) dialog.findViewById(R.id.dialog_start_ok_btn);
		okBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(ResultNotBoughtActivity.this, QuizActivity.class);
				startActivity(intent);
			}
		});
		dialog.show();
	}

	/**
	 * Reads the flag fresh each call, so ads and menu gates see the current value rather than a
	 * cached one.
	 */
	private boolean checkIfProductPurchased() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ResultNotBoughtActivity.this);
		return prefs.getBoolean("app_purchased", false);
	}

	private boolean checkIfTestMade() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ResultNotBoughtActivity.this);
		return prefs.getBoolean("test_made", false);
	}

	/**
	 * Drawer items in fixed order; their indices must stay in step with the cases in
	 * setClickListener.
	 */
	private class SlideMenuAdapter extends BaseAdapter {

		/**
		 * Filled when the adapter is built in initMenu, after setContentView, so string resources
		 * are available.
		 */
		String[] menu = { getString(R.string.do_test_again),
				getString(R.string.about_us),
				getString(R.string.blog),
				getString(R.string.notifications),
				getString(R.string.your_type),
				getString(R.string.principles_of_nutrition),
				getString(R.string.like_us) };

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
			// Positions here are adapter positions 0 to 6; the header view added in initMenu is
			// not counted.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row for every call and ignores convertView, so each row gets a fresh
			// view and listener.
			TextView tv = (TextView) getLayoutInflater().inflate(R.layout.menu_element, parent, false);
			tv.setText((CharSequence) getItem(position));
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_list, 0, 0, 0);
			setClickListener(tv, position);
			return tv;
		}
	}

	/**
	 * Attaches the row's action and closes the drawer after it; positions outside 0 to 6 get no
	 * listener.
	 */
	private void setClickListener(View view, int position) {
		switch (position) {
		case 0:
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					doTestAgainAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 1:
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					aboutUsAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 2:
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					blogAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 3:
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					notificationsAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 4:
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					yourTypeAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 5:
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					nutritionPrinciplesAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 6:
			view.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					likeUsAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		}

	}

	private void doTestAgainAction() {
		showStartDialog();
	}

	private void aboutUsAction() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.brand.example/o-nas/"));
		startActivity(browserIntent);
	}

	private void blogAction() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.author.example/"));
		startActivity(browserIntent);
	}

	/**
	 * Opens the same SettingsActivity as the settings button.
	 */
	private void notificationsAction() {
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * Needs both the purchase and the "test_made" flag; purchase is checked first, so a user with
	 * neither sees only the not-purchased toast.
	 */
	private void yourTypeAction() {
		if (checkIfProductPurchased()) {
			if (checkIfTestMade()) {
				MetabolicType type = null;
				// Same index mapping as in initWidgets, but reading the "metabolic_type" key; a
				// missing key gives BALANCED_MIXED.
				switch (PreferenceManager.getDefaultSharedPreferences(ResultNotBoughtActivity.this).getInt("metabolic_type",
						-1)) {
				case 0:
					type = MetabolicType.MIXED_CARBOHYDRATE;
					break;
				case 1:
					type = MetabolicType.MIXED_PROTEIN;
					break;
				case 2:
					type = MetabolicType.BALANCED_MIXED;
					break;
				case 3:
					type = MetabolicType.CARBOHYDRATE;
					break;
				case 4:
					type = MetabolicType.PROTEIN;
					break;
				default:
					type = MetabolicType.BALANCED_MIXED;
					break;
				}
				showTypeDialog(type);
			} else {
				Toast.makeText(ResultNotBoughtActivity.this, getString(R.string.test_not_made_message), Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(ResultNotBoughtActivity.this, getString(R.string.app_not_purchased_message), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Same gates and mapping as yourTypeAction, but opens ResultActivity directly instead of the
	 * summary dialog, and keeps this screen open.
	 */
	private void nutritionPrinciplesAction() {
		if (checkIfProductPurchased()) {
			if (checkIfTestMade()) {
				MetabolicType type = null;
				switch (PreferenceManager.getDefaultSharedPreferences(ResultNotBoughtActivity.this).getInt("metabolic_type",
						-1)) {
				case 0:
					type = MetabolicType.MIXED_CARBOHYDRATE;
					break;
				case 1:
					type = MetabolicType.MIXED_PROTEIN;
					break;
				case 2:
					type = MetabolicType.BALANCED_MIXED;
					break;
				case 3:
					type = MetabolicType.CARBOHYDRATE;
					break;
				case 4:
					type = MetabolicType.PROTEIN;
					break;
				default:
					type = MetabolicType.BALANCED_MIXED;
					break;
				}
				Intent intent = new Intent(this, ResultActivity.class);
				intent.putExtra("metabolic_type", type);
				startActivity(intent);
			} else {
				Toast.makeText(ResultNotBoughtActivity.this, getString(R.string.test_not_made_message), Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(ResultNotBoughtActivity.this, getString(R.string.app_not_purchased_message), Toast.LENGTH_LONG)
					.show();
		}
	}

	private void likeUsAction() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/ExamplePage"));
		startActivity(browserIntent);
	}

	@Override
	public void onClick(View v) {
		// Only the two header buttons register this listener, so any other id does nothing.
		switch (v.getId()) {
		case R.id.menu_btn:
			drawerLayout.openDrawer(drawerList);
			break;
		case R.id.settings_btn:
			Intent intent = new Intent(ResultNotBoughtActivity.this, SettingsActivity.class);
			startActivity(intent);
			break;
		}
	}

}
