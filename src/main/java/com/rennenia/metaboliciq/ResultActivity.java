/*
 * Shows the result of the metabolic-type quiz. onCreate marks the quiz as taken in the default
 * shared preferences, reads the MetabolicType from the "metabolic_type" extra and saves it there
 * as an int code from 0 to 4. It then fills a traits heading and three collapsible HTML
 * descriptions. Each ExpandableTextView is paired with a button whose label and background this
 * activity switches between expand and collapse. A slide-out drawer offers seven actions, two of
 * which read the saved code back to show a type dialog or reopen this screen.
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
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.metaboliciq.fragments.QuizFragment.MetabolicType;
import com.rennenia.metaboliciq.views.ExpandableTextView;

public class ResultActivity extends Activity implements View.OnClickListener {
	/**
	 * Type received in the launching intent, set only by initWidgets; it chooses which traits
	 * heading and description are shown.
	 */
	private MetabolicType metabolicType;

	private TextView traitsTv;
	/**
	 * The three ExpandableTextView fields are compared by reference in setExpandButtonState to
	 * find which button to update, so each must keep pointing at the view that was given this
	 * activity through setActivity.
	 */
	private ExpandableTextView traitsDescTv;
	private Button traitsDescExpandBtn;

	private ExpandableTextView putDownDescTv;
	private Button putDownDescExpandBtn;
	private ExpandableTextView eatDescTv;
	private Button eatDescExpandBtn;
	private Button menuBtn, settingsBtn;

	// Slide menu
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	/**
	 * Builds its rows on demand and attaches the click action for each row index.
	 */
	private SlideMenuAdapter menuAdapter;

	/**
	 * Order matters: the "test_made" flag is written before initWidgets, which may finish the
	 * activity and return early. initMenu still runs in that case, so drawerLayout and drawerList
	 * are set before onBackPressed reads them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		setTestMade();
		initWidgets();
		initMenu();
	}

	/**
	 * While the drawer is open, Back only closes it; otherwise the default behaviour finishes the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(drawerList)) {
			drawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Called with a view and a flag; it matches the view against the three description fields by
	 * identity and sets that view's button. A true flag gives the expand label and background, and
	 * false gives the collapse ones. A view that matches none of the three changes nothing.
	 */
	public void setExpandButtonState(ExpandableTextView tv, boolean expanded) {
		if (expanded) {
			if (tv == traitsDescTv) {
				traitsDescExpandBtn.setText(getString(R.string.expand));
				traitsDescExpandBtn.setBackgroundResource(R.drawable.button_expand);
			} else if (tv == putDownDescTv) {
				putDownDescExpandBtn.setText(getString(R.string.expand));
				putDownDescExpandBtn.setBackgroundResource(R.drawable.button_expand);
			} else if (tv == eatDescTv) {
				eatDescExpandBtn.setText(getString(R.string.expand));
				eatDescExpandBtn.setBackgroundResource(R.drawable.button_expand);
			}
		} else {
			if (tv == traitsDescTv) {
				traitsDescExpandBtn.setText(getString(R.string.collapse));
				traitsDescExpandBtn.setBackgroundResource(R.drawable.button_collapse);
			} else if (tv == putDownDescTv) {
				putDownDescExpandBtn.setText(getString(R.string.collapse));
				putDownDescExpandBtn.setBackgroundResource(R.drawable.button_collapse);
			} else if (tv == eatDescTv) {
				eatDescExpandBtn.setText(getString(R.string.collapse));
				eatDescExpandBtn.setBackgroundResource(R.drawable.button_collapse);
			}
		}
	}

	/**
	 * Sets "test_made" to true the first time and skips the write once it is already set.
	 * checkIfTestMade reads this flag to gate the drawer's type actions.
	 */
	private void setTestMade() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		boolean testMade = prefs.getBoolean("test_made", false);
		if (!testMade) {
			editor.putBoolean("test_made", true);
			editor.commit();
		}
	}

	/**
	 * Without the "metabolic_type" extra the activity finishes and returns before any widget is
	 * looked up. That leaves every widget field null, so nothing after this may depend on them in
	 * that case.
	 */
	private void initWidgets() {
		if (getIntent().hasExtra("metabolic_type")) {
			metabolicType = (MetabolicType) getIntent().getSerializableExtra("metabolic_type");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = prefs.edit();
			// Saves the type as an int code that yourTypeAction and nutritionPrinciplesAction
			// decode with the same table, for example CARBOHYDRATE is saved as 3 and read back as
			// CARBOHYDRATE. Adding or reordering a type means changing all three switches
			// together.
			switch (metabolicType) {
				case MIXED_CARBOHYDRATE:
					editor.putInt("metabolic_type", 0);
					break;
				case MIXED_PROTEIN:
					editor.putInt("metabolic_type", 1);
					break;
				case BALANCED_MIXED:
					editor.putInt("metabolic_type", 2);
					break;
				case CARBOHYDRATE:
					editor.putInt("metabolic_type", 3);
					break;
				case PROTEIN:
					editor.putInt("metabolic_type", 4);
					break;
			}
			// commit writes synchronously, so the saved code can be read back straight away by the
			// drawer actions.
			editor.commit();
		} else {
			this.finish();
			return;
		}
		menuBtn = (Button) findViewById(R.id.menu_btn);
		menuBtn.setOnClickListener(this);
		settingsBtn = (Button) findViewById(R.id.settings_btn);
		settingsBtn.setOnClickListener(this);
		traitsTv = (TextView) findViewById(R.id.result_traits_tv);
		traitsDescTv = (ExpandableTextView) findViewById(R.id.result_traits_desc_tv);
		// Each description view is given this activity, which lets the view reach back to it, for
		// example through setExpandButtonState.
		traitsDescTv.setActivity(this);
		putDownDescTv = (ExpandableTextView) findViewById(R.id.result_put_down_desc_tv);
		putDownDescTv.setActivity(this);
		eatDescTv = (ExpandableTextView) findViewById(R.id.result_eat_desc_tv);
		eatDescTv.setActivity(this);
		traitsDescExpandBtn = (Button) findViewById(R.id.result_traits_desc_expand_btn);
		traitsDescExpandBtn.setOnClickListener(this);
		putDownDescExpandBtn = (Button) findViewById(R.id.result_put_down_desc_expand_btn);
		putDownDescExpandBtn.setOnClickListener(this);
		eatDescExpandBtn = (Button) findViewById(R.id.result_eat_desc_expand_btn);
		eatDescExpandBtn.setOnClickListener(this);

		// Only the traits heading and description depend on the type. The heading is the traits
		// label, a space, then the type name.
		switch (metabolicType) {
			case MIXED_CARBOHYDRATE:
				traitsTv.setText(getString(R.string.traits) + " " +
						getString(R.string.metabolic_mixed_carbohydrate));
				traitsDescTv.setText(Html.fromHtml(getString(R.string.result_desc_metabolic_mixed_carbohydrate_traits)));
				break;
			case MIXED_PROTEIN:
				traitsTv.setText(getString(R.string.traits) + " " +
						getString(R.string.metabolic_mixed_protein));
				traitsDescTv.setText(Html.fromHtml(getString(R.string.result_desc_metabolic_mixed_protein_traits)));
				break;
			case BALANCED_MIXED:
				traitsTv.setText(getString(R.string.traits) + " " +
						getString(R.string.metabolic_mixed_balanced));
				traitsDescTv.setText(Html.fromHtml(getString(R.string.result_desc_metabolic_mixed_balanced_traits)));
				break;
			case CARBOHYDRATE:
				traitsTv.setText(getString(R.string.traits) + " " +
						getString(R.string.metabolic_carbohydrate));
				traitsDescTv.setText(Html.fromHtml(getString(R.string.result_desc_metabolic_carbohydrate_traits)));
				break;
			case PROTEIN:
				traitsTv.setText(getString(R.string.traits) + " " +
						getString(R.string.metabolic_protein));
				traitsDescTv.setText(Html.fromHtml(getString(R.string.result_desc_metabolic_protein_traits)));
				break;
		}

		// The "put down" and "eat" descriptions are the same for every type.
		putDownDescTv.setText(Html.fromHtml(getString(R.string.result_desc_to_put_down)));
		eatDescTv.setText(Html.fromHtml(getString(R.string.result_desc_to_eat)));
	}

	/**
	 * The header view is added before setAdapter. Its row sits above the seven menu rows, and it
	 * gets no click action from setClickListener.
	 */
	private void initMenu() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.listview_drawer);
		menuAdapter = new SlideMenuAdapter();

		View header = getLayoutInflater().inflate(R.layout.menu_title_element, drawerList, false);
		drawerList.addHeaderView(header);
		drawerList.setAdapter(menuAdapter);
	}

	/**
	 * Builds a borderless dialog showing an image and the name of the given type. All three mixed
	 * types share one image. PROTEIN, and any value not matched by the earlier branches, falls to
	 * the last branch.
	 */
	private void showTypeDialog(final MetabolicType metabolicType) {
		final Dialog dialog = new Dialog(this);
		// The window background is made transparent so that only the dialog layout's own shape is
		// drawn. The no-title feature must be requested before setContentView, as Android
		// requires.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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
		buy.setText(getString(R.string.show));

		// The dialog's button dismisses the dialog and opens a new ResultActivity for the type
		// shown. That new screen stacks on top of this one and does not replace it.
		buy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				Intent intent = new Intent(ResultActivity.this, ResultActivity.class);
				intent.putExtra("metabolic_type", metabolicType);
				startActivity(intent);
			}
		});
		dialog.show();
	}

	/**
	 * Reads the "app_purchased" flag, false if it was never stored. It gates the two
	 * type-dependent drawer actions.
	 */
	private boolean checkIfProductPurchased() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return sharedPreferences.getBoolean("app_purchased", false);
	}

	private boolean checkIfTestMade() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getBoolean("test_made", false);
	}

	/**
	 * Asks before retaking the quiz; only the OK button in this dialog actually starts
	 * QuizActivity.
	 */
	private void showStartDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_start);

		Button ok = (Button) dialog.findViewById(R.id.dialog_start_ok_btn);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(ResultActivity.this, QuizActivity.class);
				startActivity(intent);
			}
		});
		dialog.show();
	}

	/**
	 * The menu labels are read once, when the adapter is created. The array's order must match the
	 * position cases in setClickListener: index 0 retakes the test and index 6 is the last item.
	 */
	private class SlideMenuAdapter extends BaseAdapter {
		String[] menu = new String[]{getString(R.string.do_test_again),
				getString(R.string.about_us), getString(R.string.blog),
				getString(R.string.notifications), getString(R.string.your_type),
				getString(R.string.principles_of_nutrition), getString(R.string.like_us)};

		@Override
		public int getCount() {
			return menu.length;
		}

		@Override
		public Object getItem(int i) {
			return menu[i];
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * convertView is not reused, so each call inflates a fresh row. The click action is
		 * attached to the row view itself by adapter index i, not through a ListView item
		 * listener.
		 */
		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			TextView textView = (TextView) getLayoutInflater().inflate(R.layout.menu_element, viewGroup, false);
			textView.setText((CharSequence) this.getItem(i));
			textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.menu_list, 0, 0, 0);
			setClickListener(textView, i);
			return textView;
		}
	}

	/**
	 * Maps an adapter index to its action; each action runs and then closes the drawer. An index
	 * outside 0 to 6 leaves the view without a click action.
	 */
	private void setClickListener(View v, int position) {
		switch (position) {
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
						notificationsAction();
						drawerLayout.closeDrawers();
					}
				});
				break;
			case 4:
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						yourTypeAction();
						drawerLayout.closeDrawers();
					}
				});
				break;
			case 5:
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						nutritionPrinciplesAction();
						drawerLayout.closeDrawers();
					}
				});
				break;
			case 6:
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						likeUsAction();
						drawerLayout.closeDrawers();
					}
				});
				break;
		}
	}

	/**
	 * Shows the confirmation dialog instead of going straight to the quiz.
	 */
	private void doTestAgainAction() {
		showStartDialog();
	}

	private void aboutUsAction() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sample-diet.example/o-nas/"));
		startActivity(browserIntent);
	}

	private void blogAction() {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.sample-author.example/"));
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
	 * Runs only if the app is purchased and the quiz has been taken; each failed check shows its
	 * own long toast. The saved code is decoded with the table used in initWidgets.
	 */
	private void yourTypeAction() {
		if(checkIfProductPurchased()) {
			if (checkIfTestMade()) {
				MetabolicType metabolicType;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// A missing code reads as -1 and falls to default, so BALANCED_MIXED is shown. Any
				// code outside 0 to 4 gets the same fallback.
				int metabolicTypeId = prefs.getInt("metabolic_type", -1);
				switch (metabolicTypeId) {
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
	 * Uses the same gates and decoding as yourTypeAction, but opens a new ResultActivity with the
	 * decoded type instead of showing the dialog.
	 */
	private void nutritionPrinciplesAction() {
		if(checkIfProductPurchased()) {
			if (checkIfTestMade()) {
				MetabolicType metabolicType;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				int metabolicTypeId = prefs.getInt("metabolic_type", -1);
				switch (metabolicTypeId) {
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
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/SampleDiet"));
		startActivity(browserIntent);
	}

	/**
	 * Handles the menu, settings and the three expand buttons. Each expand button forwards a click
	 * to its text view. It then sets its own label from the isTrim value read before that click:
	 * trimmed text gets the collapse label, and full text gets the expand label.
	 */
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
			case R.id.result_traits_desc_expand_btn:
				// isTrim must be read before performClick, because the label choice depends on the
				// state before the click.
				if (traitsDescTv.isTrim()) {
					traitsDescTv.performClick();
					traitsDescExpandBtn.setText(getString(R.string.collapse));
					traitsDescExpandBtn.setBackgroundResource(R.drawable.button_collapse);
				} else {
					traitsDescTv.performClick();
					traitsDescExpandBtn.setText(getString(R.string.expand));
					traitsDescExpandBtn.setBackgroundResource(R.drawable.button_expand);
				}
				break;
			case R.id.result_put_down_desc_expand_btn:
				if (putDownDescTv.isTrim()) {
					putDownDescTv.performClick();
					putDownDescExpandBtn.setText(getString(R.string.collapse));
					putDownDescExpandBtn.setBackgroundResource(R.drawable.button_collapse);
				} else {
					putDownDescTv.performClick();
					putDownDescExpandBtn.setText(getString(R.string.expand));
					putDownDescExpandBtn.setBackgroundResource(R.drawable.button_expand);
				}
				break;
			case R.id.result_eat_desc_expand_btn:
				if (eatDescTv.isTrim()) {
					eatDescTv.performClick();
					eatDescExpandBtn.setText(getString(R.string.collapse));
					eatDescExpandBtn.setBackgroundResource(R.drawable.button_collapse);
				} else {
					eatDescTv.performClick();
					eatDescExpandBtn.setText(getString(R.string.expand));
					eatDescExpandBtn.setBackgroundResource(R.drawable.button_expand);
				}
				break;
		}
	}
}
