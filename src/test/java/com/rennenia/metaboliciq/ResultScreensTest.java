/*
 * Covers the screens after the quiz: where the launcher sends the user based on stored state, the
 * not-bought result screen and its purchase, the store check that updates the purchased flag, and
 * the full result screen with its expandable texts. State is written to the default shared
 * preferences before each screen starts. The store's reply is set through IabHelper and cleared
 * after each test. Started activities are read from each activity's shadow.
 */
package com.rennenia.metaboliciq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rennenia.metaboliciq.fragments.QuizFragment.MetabolicType;
import com.rennenia.metaboliciq.utils.IabHelper;
import com.rennenia.metaboliciq.views.ExpandableTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResultScreensTest {

    /**
     * The product id the store must report for the app to count as bought.
     */
    private static final String SKU = "com.rennenia.metaboliciq.fullver";

    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void emptyStore() {
        IabHelper.setStorePurchaseForTest(null, 0);
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchRedirectsByStoredState() {
        // A stored result alone sends the launcher to the not-bought screen and finishes it.
        prefs.edit().putInt("result_dialog_done", 1).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(main.isFinishing());
        assertEquals(ResultNotBoughtActivity.class.getName(), next(main).getComponent().getClassName());

        // With the test marked as made, stored type 3 opens ResultActivity as CARBOHYDRATE, even
        // though a result value is also still stored.
        prefs.edit().putBoolean("test_made", true).putInt("metabolic_type", 3).commit();
        main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(main.isFinishing());
        Intent result = next(main);
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(MetabolicType.CARBOHYDRATE, result.getSerializableExtra("metabolic_type"));
        // The next intent is null, so the launcher started exactly one activity.
        assertNull(next(main));
    }

    @Test
    public void storedTypeMapsToEnumAndOutOfRangeToBalanced() {
        // Stored values 0 to 4 map to the enum in order; 9 is out of range and falls back to
        // BALANCED_MIXED.
        int[] stored = { 0, 1, 2, 3, 4, 9 };
        MetabolicType[] expected = { MetabolicType.MIXED_CARBOHYDRATE, MetabolicType.MIXED_PROTEIN,
                MetabolicType.BALANCED_MIXED, MetabolicType.CARBOHYDRATE, MetabolicType.PROTEIN,
                MetabolicType.BALANCED_MIXED };
        for (int i = 0; i < stored.length; i++) {
            prefs.edit().putBoolean("test_made", true).putInt("metabolic_type", stored[i]).commit();
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            assertEquals(expected[i], next(main).getSerializableExtra("metabolic_type"));
        }
    }

    @Test
    public void purchasedMainScreenPinsBottomView() {
        prefs.edit().putBoolean("app_purchased", true).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams) main.findViewById(R.id.bottom_view).getLayoutParams();
        // When the app is purchased, the bottom view is pinned to the parent's bottom edge.
        assertEquals(RelativeLayout.TRUE, params.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
    }

    @Test
    public void notBoughtScreenShowsTypeAndBuysThroughStore() {
        // Stored result 3 is shown as the carbohydrate type with its image.
        prefs.edit().putInt("result_dialog_done", 3).commit();
        ResultNotBoughtActivity screen = Robolectric.setupActivity(ResultNotBoughtActivity.class);
        assertEquals("Carbohydrate type", ((TextView) screen.findViewById(R.id.type_tv)).getText().toString());
        assertEquals(R.drawable.type_carbohydrate,
                shadowOf(((ImageView) screen.findViewById(R.id.type_img)).getDrawable()).getCreatedFromResId());

        Button buy = (Button) screen.findViewById(R.id.buy_btn);
        // With no store purchase, Buy changes no flag and starts nothing.
        buy.performClick();
        assertFalse(prefs.getBoolean("app_purchased", false));
        assertNull(next(screen));

        // Once the store reports state 0 for the product, the same button sets the flag, finishes
        // the screen and opens the result with the stored type.
        IabHelper.setStorePurchaseForTest(SKU, 0);
        buy.performClick();
        assertTrue(prefs.getBoolean("app_purchased", false));
        assertTrue(screen.isFinishing());
        assertEquals(MetabolicType.CARBOHYDRATE, next(screen).getSerializableExtra("metabolic_type"));
    }

    @Test
    public void storeCheckSetsPurchasedFlag() {
        // { stored state in the store (-1: not owned), flag before, flag after }
        int[][] cases = { { 0, 0, 1 }, { 1, 1, 0 }, { -1, 1, 1 }, { -1, 0, 0 } };
        for (int[] c : cases) {
            // A negative state means the product is not owned, passed as a null id. State 0 sets
            // the flag, state 1 clears it, and a missing product leaves it as it was.
            IabHelper.setStorePurchaseForTest(c[0] < 0 ? null : SKU, c[0]);
            // Result 2 is stored so the screen has a type to show while the check runs at start.
            prefs.edit().putInt("result_dialog_done", 2).putBoolean("app_purchased", c[1] == 1).commit();
            Robolectric.setupActivity(ResultNotBoughtActivity.class);
            assertEquals(c[0] + "/" + c[1], c[2] == 1, prefs.getBoolean("app_purchased", false));
        }
    }

    @Test
    public void resultStoresFlagsShowsTextsAndExpands() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("metabolic_type", MetabolicType.PROTEIN);
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        // Opening the result saves test_made and the PROTEIN ordinal, 4, which the launcher reads
        // on a later start.
        assertTrue(prefs.getBoolean("test_made", false));
        assertEquals(4, prefs.getInt("metabolic_type", -1));
        assertEquals("Traits of the Protein type",
                ((TextView) result.findViewById(R.id.result_traits_tv)).getText().toString());

        // The whole description as plain text, converted the same way as the screen converts it,
        // for comparison.
        String whole = Html.fromHtml(result.getString(R.string.result_desc_metabolic_protein_traits)).toString();
        ExpandableTextView traits = (ExpandableTextView) result.findViewById(R.id.result_traits_desc_tv);
        Button button = (Button) result.findViewById(R.id.result_traits_desc_expand_btn);
        // The text starts trimmed and shorter than the whole.
        assertTrue(traits.isTrim());
        assertTrue(traits.getText().length() < whole.length());

        // The button expands the text and becomes "Collapse" with the collapse background.
        button.performClick();
        assertEquals(whole, traits.getText().toString());
        assertEquals("Collapse", button.getText().toString());
        assertEquals(R.drawable.button_collapse, shadowOf(button.getBackground()).getCreatedFromResId());

        // Clicking the text itself collapses it, and the button's label follows.
        traits.performClick();
        assertTrue(traits.isTrim());
        assertEquals("Expand", button.getText().toString());

        // Each text has its own button: expanding the eating text switches only that text's
        // button.
        ExpandableTextView eat = (ExpandableTextView) result.findViewById(R.id.result_eat_desc_tv);
        eat.performClick();
        assertEquals(Html.fromHtml(result.getString(R.string.result_desc_to_eat)).toString(), eat.getText().toString());
        assertEquals("Collapse",
                ((Button) result.findViewById(R.id.result_eat_desc_expand_btn)).getText().toString());
    }

    @Test
    public void resultWithoutTypeFinishes() {
        // Without a type extra, the result screen finishes on start.
        assertTrue(Robolectric.setupActivity(ResultActivity.class).isFinishing());
    }
}
