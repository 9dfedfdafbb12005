/*
 * Runs the metabolic-type quiz screen: it reads the questions from a string array, shows them one
 * per page in a pager, and offers a left slide-out menu of actions. onCreate builds the menu
 * first, then the question list, then the pager widgets, because the pager adapter is handed the
 * finished list. Purchase and quiz-done state come from the default shared preferences
 * ("app_purchased", "test_made", "metabolic_type"). These flags decide whether ads load and
 * whether the type dialog or result screen opens. Billing results are passed to the billing
 * helper, and its service is unbound when the activity is destroyed.
 */
package com.rennenia.metaboliciq;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.rennenia.metaboliciq.adapters.QuizPagerAdapter;
import com.rennenia.metaboliciq.billing.BillingHelper;
import com.rennenia.metaboliciq.fragments.QuizFragment.MetabolicType;
import com.rennenia.metaboliciq.models.QuestionModel;
import com.rennenia.metaboliciq.models.QuestionModel.Type;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * Activity showing the quiz questions in a pager, with a slide menu.
 */
public class QuizActivity extends SherlockFragmentActivity implements OnClickListener {
	/**
	 * Public and not assigned in this class; onDestroy checks it for null, but onActivityResult
	 * calls it without a check.
	 */
	public BillingHelper billingHelper;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	/**
	 * Supplies the drawer rows; row positions 0 to 6 must stay in step with the cases in
	 * setClickListener.
	 */
	private SlideMenuAdapter menuAdapter;
	private Button menuBtn, settingsBtn, previousBtn, nextBtn;
	private TextView pageCountTv;
	private ViewPager viewPager;
	/**
	 * Filled by getQuestionsList before the pager adapter is built; the list index doubles as each
	 * question's id.
	 */
	private ArrayList<QuestionModel> questionsList;
	private QuizPagerAdapter quizPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quiz);
		initMenu();
		// Must come before initWidgetsAndAdapter, which passes questionsList to QuizPagerAdapter.
		getQuestionsList();
		initWidgetsAndAdapter();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Ads are set up on every resume, so a purchase recorded while the activity was paused
		// takes effect when the user returns.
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

	@Override
	protected void onDestroy() {
		// Unbinding is wrapped so that a failure there still lets super.onDestroy run.
		if (billingHelper != null) {
			try {
				billingHelper.unbindService();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
		super.onDestroy();
	}

	/**
	 * Any request the billing helper reports as unhandled falls through to the default handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Pass on the activity result to the helper for handling
		if (!billingHelper.getIabHelper().handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the billing helper, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	private void initAds() {
		// Without the purchase flag, a banner is requested into ad_view and any exception from
		// loadAd is swallowed.
		if (!checkIfProductPurchased()) {
			AdView adView = (AdView) findViewById(R.id.ad_view);
			AdRequest adRequest = new AdRequest.Builder().build();
			try {
				adView.loadAd(adRequest);
			} catch (Exception e) {
			}
		} else {
			LinearLayout bottomView = (LinearLayout) findViewById(R.id.bottom_view);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottomView.getLayoutParams();
			// With the purchase flag set, the bottom bar is pinned to the bottom edge of its
			// RelativeLayout parent.
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			bottomView.setLayoutParams(params);
		}
	}

	/**
	 * Initializing all java widget variables and setting some adapters.
	 */
	private void initWidgetsAndAdapter() {
		menuBtn = (Button) findViewById(R.id.menu_btn);
		menuBtn.setOnClickListener(this);
		settingsBtn = (Button) findViewById(R.id.settings_btn);
		settingsBtn.setOnClickListener(this);
		previousBtn = (Button) findViewById(R.id.previous_btn);
		previousBtn.setOnClickListener(this);
		nextBtn = (Button) findViewById(R.id.next_btn);
		nextBtn.setOnClickListener(this);
		pageCountTv = (TextView) findViewById(R.id.page_count_tv);
		viewPager = (ViewPager) findViewById(R.id.quiz_pager);
		quizPagerAdapter = new QuizPagerAdapter(getSupportFragmentManager(), this, questionsList);
		viewPager.setAdapter(quizPagerAdapter);
		// Only onPageScrolled does work here; the other two callbacks are empty.
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// The label is rebuilt on every scroll frame from the page position, for example
				// position 4 gives a bold "5" then the "from" string and the fixed total 48, which
				// matches the last index of 47 checked in onClick.
				String sourceString = "<b>" + (position + 1) + "</b> " + getString(R.string.from) + " 48";
				pageCountTv.setText(Html.fromHtml(sourceString));
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Get questions list.
	 */
	private void getQuestionsList() {
		questionsList = new ArrayList<QuestionModel>();
		String[] questions = getResources().getStringArray(R.array.questions_array);
		for (int i = 0; i < questions.length; i++) {
			// Each entry is split on "~~": four parts mean a question with three answers, and any
			// other count is read as a yes/no question whose single stored text is part 1.
			String[] splitedQuestion = questions[i].split("~~");
			QuestionModel model;
			// Example: "Q~~A~~B~~C" becomes a REGULAR model with answers A, B, C, and "Q~~X"
			// becomes YES_NO with answer X. An entry without "~~" has only one part, so reading
			// index 1 would throw.
			if (splitedQuestion.length == 4) {
				ArrayList<String> answersArray = new ArrayList<String>();
				answersArray.add(splitedQuestion[1]);
				answersArray.add(splitedQuestion[2]);
				answersArray.add(splitedQuestion[3]);
				model = new QuestionModel(i, Type.REGULAR, splitedQuestion[0], answersArray);
			} else {
				ArrayList<String> answersArray = new ArrayList<String>();
				answersArray.add(splitedQuestion[1]);
				model = new QuestionModel(i, Type.YES_NO, splitedQuestion[0], answersArray);
			}
			questionsList.add(model);
		}
	}

	/**
	 * Initializing menu on left side. Setting the menu header and adapter.
	 */
	private void initMenu() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.listview_drawer);
		menuAdapter = new SlideMenuAdapter();
		// The header is inflated against drawerList without attaching, so it gets list layout
		// params. It occupies the first list row, while the adapter's own positions still start at
		// 0.
		View header = getLayoutInflater().inflate(R.layout.menu_title_element, drawerList, false);
		drawerList.addHeaderView(header);
		drawerList.setAdapter(menuAdapter);
	}

	/**
	 * Show results dialog with personal type.
	 * 
	 * @param metabolicType
	 *            metabolic type calculated in quizz.
	 */
	private void showTypeDialog(final MetabolicType metabolicType) {
		final Dialog dialog = new Dialog(this);
		// A transparent window background lets the dialog layout's own shape show instead of the
		// default frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// requestWindowFeature has to run before setContentView, as Android rejects window
		// features once content is set.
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
		// The button from the dialog layout is relabelled, and its click opens the full result
		// screen.
		buy.setText(getString(R.string.show));
		buy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(QuizActivity.this, ResultActivity.class);
				// The enum is passed as a Serializable extra, the same key that
				// nutritionPrinciplesAction uses.
				intent.putExtra("metabolic_type", metabolicType);
				startActivity(intent);
			}
		});
		dialog.show();
	}

	/**
	 * Checking if the application was purchased. Getting value from shared
	 * preferences
	 * 
	 * @return yes or no, based on shared preferences.
	 */
	private boolean checkIfProductPurchased() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("app_purchased", false);
	}

	/**
	 * Checking if test was made. Getting value from shared preferences.
	 * 
	 * @return yes or no, based on shared preferences.
	 */
	private boolean checkIfTestMade() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("test_made", false);
	}

	/**
	 * Show dialog after 'do test again' button clicked.
	 */
	private void showStartDialog() {
		// Built the same way as the result dialog, with a transparent background and no title bar.
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_start);
		Button ok = (Button) dialog.findViewById(R.id.dialog_start_ok_btn);
		ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Finishing and then starting a new QuizActivity resets the quiz with a freshly
				// built question list and pager.
				finish();
				Intent intent = new Intent(QuizActivity.this, QuizActivity.class);
				startActivity(intent);
			}
		});
		dialog.show();
	}

	/** Menu adapter to setup menu on left side. **/
	private class SlideMenuAdapter extends BaseAdapter {

		/**
		 * The labels are read from resources when the adapter is constructed in initMenu, after
		 * the activity is created. The order here fixes which action each row triggers.
		 */
		String[] menu = { getString(R.string.do_test_again), getString(R.string.about_us), getString(R.string.blog),
				getString(R.string.notifications), getString(R.string.your_type),
				getString(R.string.principles_of_nutrition), getString(R.string.like_us) };

		SlideMenuAdapter() {
		}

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
			// Each call inflates a new row rather than reusing convertView, so a fresh listener is
			// attached every time a row is drawn.
			TextView textView = (TextView) getLayoutInflater().inflate(R.layout.menu_element, parent, false);
			textView.setText((CharSequence) getItem(position));
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_list, 0, 0, 0);
			setClickListener(textView, position);
			return textView;
		}
	}

	/**
	 * Setting click listener to each menu element.
	 * 
	 * @param v
	 *            - TextView item
	 * @param position
	 *            - position in menu
	 */
	private void setClickListener(View v, int position) {
		// Clicks are handled per row view rather than through the list's item-click callback. The
		// position is the adapter position, so the header row never reaches this switch. Positions
		// outside 0 to 6 get no listener.
		switch (position) {
		case 0:
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					doTestAgainAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 1:
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					aboutUsAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 2:
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					blogAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 3:
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					notificationsAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 4:
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					yourTypeAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 5:
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					nutritionPrinciplesAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		case 6:
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					likeUsAction();
					drawerLayout.closeDrawers();
				}
			});
			break;
		}
	}

	/*
	 * -----------------------------------------------------------------------
	 * Actions for each button from the menu.
	 * -----------------------------------------------
	 * ----------------------------
	 */

	private void doTestAgainAction() {
		showStartDialog();
	}

	private void aboutUsAction() {
		// Opens the web page in whichever app handles ACTION_VIEW for the URI.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.foodsite.example/o-nas/"));
		startActivity(browserIntent);
	}

	private void blogAction() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.author.example/"));
		startActivity(browserIntent);
	}

	private void notificationsAction() {
		// Opens the same settings screen as the toolbar settings button.
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	private void yourTypeAction() {
		// Both gates must pass before the type is shown: the purchase flag first, then the
		// test-made flag. Each failure shows its own long toast.
		if (checkIfProductPurchased()) {
			if (checkIfTestMade()) {
				MetabolicType metabolicType;
				// Stored values 0 to 4 map to the five types in order; the -1 default (no value
				// saved) and any other number fall back to BALANCED_MIXED.
				switch (PreferenceManager.getDefaultSharedPreferences(this).getInt("metabolic_type", -1)) {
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
	 * Same purchase and test checks and the same int-to-type mapping as yourTypeAction, but it
	 * goes straight to ResultActivity without the dialog.
	 */
	private void nutritionPrinciplesAction() {
		if (checkIfProductPurchased()) {
			if (checkIfTestMade()) {
				MetabolicType metabolicType;
				switch (PreferenceManager.getDefaultSharedPreferences(this).getInt("metabolic_type", -1)) {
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
				Intent intent = new Intent(this, ResultActivity.class);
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
		// Opens an external social page through ACTION_VIEW.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/examplepage"));
		startActivity(browserIntent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_btn:
			drawerLayout.openDrawer(drawerList);
			break;
		case R.id.settings_btn:
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.previous_btn:
			// The previous button does nothing on the first page, index 0.
			if (viewPager.getCurrentItem() != 0) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
			}
			break;
		case R.id.next_btn:
			// The next button stops at index 47, the last of the 48 pages counted in the page
			// label.
			if (viewPager.getCurrentItem() != 47) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			}
			break;
		}
	}
}
