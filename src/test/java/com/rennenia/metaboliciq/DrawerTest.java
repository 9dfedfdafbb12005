/*
 * Drives the navigation drawer of each screen under Robolectric and checks where its entries lead.
 * Rows are built through the drawer list's own adapter and clicked directly, so no layout pass is
 * needed. Intents that the clicks start are read back from the activity's shadow. Purchase and
 * test state goes into the default shared preferences between clicks, and the "Your type" entry is
 * clicked once after each change, so each message shows in turn. The drawer's slide is driven by
 * hand because the host renders no frames.
 */
package com.rennenia.metaboliciq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.metaboliciq.fragments.QuizFragment.MetabolicType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Entry texts in menu order. The positions clicked below index into this list: 0 restart, 1
     * about, 3 notifications, 4 your type, 5 principles.
     */
    private static final List<String> SEVEN = Arrays.asList("Do the test again", "About us", "Blog",
            "Notifications", "Your type", "Principles of nutrition", "Like us");

    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** The drawer row for a menu position, made and bound by the screen's own adapter. */
    private static View row(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.listview_drawer);
        // Adding the header count skips header rows, so position 0 is the first menu entry.
        // Passing null as the recycled view makes the adapter build a fresh row on each call.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    private static List<String> entries(Activity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listview_drawer);
        List<String> texts = new ArrayList<String>();
        // getCount includes header rows, so subtracting them keeps row() within the menu entries.
        // For example, with one header and seven entries getCount is 8, and the loop runs over
        // positions 0 to 6.
        for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount(); i++) {
            texts.add(((TextView) row(activity, i)).getText().toString());
        }
        return texts;
    }

    private static Intent next(Activity activity) {
        // Removes and returns the next queued intent, or null if none is queued, so two clicks
        // need two calls in the same order.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void everyScreenListsItsEntries() {
        // The result screen is given a type extra so it builds its layout instead of finishing.
        Intent result = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class)
                .putExtra("metabolic_type", MetabolicType.PROTEIN);
        assertEquals(SEVEN, entries(Robolectric.setupActivity(MainActivity.class)));
        assertEquals(SEVEN, entries(Robolectric.setupActivity(QuizActivity.class)));
        assertEquals(SEVEN, entries(Robolectric.buildActivity(ResultActivity.class, result).setup().get()));
        assertEquals(SEVEN, entries(Robolectric.setupActivity(ResultNotBoughtActivity.class)));
        // The entries are copied before "Notifications" is removed, so SEVEN itself stays intact;
        // the settings screen lists the other six.
        List<String> six = new ArrayList<String>(SEVEN);
        six.remove("Notifications");
        assertEquals(six, entries(Robolectric.setupActivity(SettingsActivity.class)));
    }

    @Test
    public void yourTypeNeedsPurchaseThenTestThenShowsType() {
        QuizActivity quiz = Robolectric.setupActivity(QuizActivity.class);
        row(quiz, 4).performClick();
        // With no flags stored, the purchase check answers first.
        assertEquals(quiz.getString(R.string.app_not_purchased_message), ShadowToast.getTextOfLatestToast());

        // commit writes synchronously, so the next click reads the new value. Setting purchased,
        // then test made, moves past one gate at a time.
        prefs.edit().putBoolean("app_purchased", true).commit();
        row(quiz, 4).performClick();
        assertEquals(quiz.getString(R.string.test_not_made_message), ShadowToast.getTextOfLatestToast());

        // Stored type 1 is shown as "Mixed protein type", and the dialog's button passes it on as
        // MIXED_PROTEIN.
        prefs.edit().putBoolean("test_made", true).putInt("metabolic_type", 1).commit();
        row(quiz, 4).performClick();
        TextView type = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.type_tv);
        assertEquals("Mixed protein type", type.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.buy_btn).performClick();
        assertEquals(MetabolicType.MIXED_PROTEIN, next(quiz).getSerializableExtra("metabolic_type"));

        // The principles entry opens ResultActivity with the same stored type, using the flags
        // still set from above.
        row(quiz, 5).performClick();
        Intent principles = next(quiz);
        assertEquals(ResultActivity.class.getName(), principles.getComponent().getClassName());
        assertEquals(MetabolicType.MIXED_PROTEIN, principles.getSerializableExtra("metabolic_type"));
    }

    @Test
    public void otherEntriesOpenTheirTargets() {
        QuizActivity quiz = Robolectric.setupActivity(QuizActivity.class);
        row(quiz, 1).performClick();
        // Only the action is checked, not the address the view intent points to.
        assertEquals(Intent.ACTION_VIEW, next(quiz).getAction());
        row(quiz, 3).performClick();
        assertEquals(SettingsActivity.class.getName(), next(quiz).getComponent().getClassName());
        // The toolbar's settings button leads to the same screen as the Notifications entry.
        quiz.findViewById(R.id.settings_btn).performClick();
        assertEquals(SettingsActivity.class.getName(), next(quiz).getComponent().getClassName());

        row(quiz, 0).performClick();
        // Restarting asks for confirmation. Confirming finishes the current quiz and starts a new
        // QuizActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_start_ok_btn).performClick();
        assertTrue(quiz.isFinishing());
        assertEquals(QuizActivity.class.getName(), next(quiz).getComponent().getClassName());
    }

    @Test
    public void backClosesOpenDrawerFirst() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        View list = main.findViewById(R.id.listview_drawer);
        // The menu button opens the drawer. settle lets the slide finish before isDrawerOpen is
        // read.
        main.findViewById(R.id.menu_btn).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(list));

        // A back press while the drawer is open only closes it. The next one, with the drawer
        // closed, finishes the activity.
        main.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(list));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** The host draws no frames: lets the drawer's slide run out as frames would. */
    private static void settle(DrawerLayout drawer) {
        // Advancing the main looper by a second runs the posted slide steps past their duration.
        // computeScroll, normally called while drawing, then applies the scroller's end position,
        // and the last idle runs whatever that posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
