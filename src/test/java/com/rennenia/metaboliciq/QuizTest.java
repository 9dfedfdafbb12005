/*
 * Exercises the 48-page quiz under Robolectric: the answer circles, the page counter, the pager
 * buttons, the result dialog and the purchase path. The helpers open the quiz and move the pager
 * to a page. The pager holds only nearby pages as children, so a page's view is found by matching
 * its numbered title rather than by child index. answerAll clicks through every page in order with
 * a chosen mix of answers, and the dialog shown last then holds the computed type. The store's
 * reply to a purchase is set inside a test and cleared after each one, so tests do not see each
 * other's sales.
 */
package com.rennenia.metaboliciq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.rennenia.metaboliciq.fragments.QuizFragment.MetabolicType;
import com.rennenia.metaboliciq.utils.IabHelper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    static QuizActivity openQuiz() {
        // setup runs create, start and resume, so the pager and its fragments exist before any
        // lookup.
        return Robolectric.buildActivity(QuizActivity.class).setup().get();
    }

    static View page(QuizActivity quiz, int page) {
        ViewPager pager = (ViewPager) quiz.findViewById(R.id.quiz_pager);
        // Jumping without smooth scroll changes the item at once. Idling the main looper then lets
        // the adapter attach the fragment views for the new item.
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView title = (TextView) pager.getChildAt(i).findViewById(R.id.fragment_quiz_title_tv);
            // Titles start with the one-based number, so page 12 is titled "13. …". The dot and
            // space keep the prefix for page 0, "1", from matching titles such as "13" or "14".
            if (title.getText().toString().startsWith((page + 1) + ". ")) {
                return pager.getChildAt(i);
            }
        }
        // A page with no matching child fails here as a test error, rather than returning a null
        // view.
        throw new AssertionError("page " + page + " is not shown");
    }

    /** Answers REGULAR pages a times A, b times B, then C; the first yes YES_NO pages yes, then no. */
    static Dialog answerAll(QuizActivity quiz, int a, int b, int yes) {
        // Counts of each kind of page answered so far. A page with an A button is REGULAR; any
        // other is YES_NO.
        int regular = 0, yesNo = 0;
        for (int i = 0; i < 48; i++) {
            View page = page(quiz, i);
            int id;
            if (page.findViewById(R.id.quiz_a_btn) != null) {
                // With a=15 and b=16, the first 15 regular pages get A, the next 16 get B and the
                // rest get C. B is clicked through its label view, which also marks the answer.
                id = regular < a ? R.id.quiz_a_btn : regular < a + b ? R.id.quiz_b_text : R.id.quiz_c_btn;
                regular++;
            } else {
                // The post-increment compares the count before this page, so yes=1 answers only
                // the first yes/no page with yes.
                id = yesNo++ < yes ? R.id.quiz_yes_btn : R.id.quiz_no_btn;
            }
            page.findViewById(id).performClick();
        }
        // Answering the last page ends the quiz, so the latest dialog is the result dialog.
        return ShadowDialog.getLatestDialog();
    }

    static int drawable(View view) {
        // The resource id the background was inflated from shows which circle image is displayed.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static boolean purchased() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("app_purchased", false);
    }

    @After
    public void emptyStore() {
        // Clears the store's purchase after each test.
        IabHelper.setStorePurchaseForTest(null, 0);
    }

    @Test
    public void startButtonAndDialogOpenQuiz() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.start_quiz_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_start_ok_btn).performClick();
        assertEquals(QuizActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void answersMarkCircleAndPagerButtonsMove() {
        QuizActivity quiz = openQuiz();
        TextView label = (TextView) quiz.findViewById(R.id.page_count_tv);
        // The counter starts at page 1 of 48, and exactly one style span overlaps its first
        // character.
        assertEquals("1 of 48", label.getText().toString());
        assertEquals(1, ((Spanned) label.getText()).getSpans(0, 1, StyleSpan.class).length);

        View first = page(quiz, 0);
        assertEquals("1. How hungry are you in the morning?",
                ((TextView) first.findViewById(R.id.fragment_quiz_title_tv)).getText().toString());
        // Clicking B's label turns B's circle navy and leaves A and C white.
        first.findViewById(R.id.quiz_b_text).performClick();
        assertEquals(R.drawable.kolko_white, drawable(first.findViewById(R.id.quiz_a_btn)));
        assertEquals(R.drawable.kolko_navy, drawable(first.findViewById(R.id.quiz_b_btn)));
        assertEquals(R.drawable.kolko_white, drawable(first.findViewById(R.id.quiz_c_btn)));

        // Index 12 is a yes/no page, and its circles follow the same colours.
        View yesNo = page(quiz, 12);
        yesNo.findViewById(R.id.quiz_yes_btn).performClick();
        assertEquals(R.drawable.kolko_navy, drawable(yesNo.findViewById(R.id.quiz_yes_btn)));
        assertEquals(R.drawable.kolko_white, drawable(yesNo.findViewById(R.id.quiz_no_btn)));

        // Back on the first page, a page made anew shows its saved choice.
        assertEquals(R.drawable.kolko_navy, drawable(page(quiz, 0).findViewById(R.id.quiz_b_btn)));

        // On the first page, previous stays at 0 and next moves the pager by one.
        ViewPager pager = (ViewPager) quiz.findViewById(R.id.quiz_pager);
        quiz.findViewById(R.id.previous_btn).performClick();
        assertEquals(0, pager.getCurrentItem());
        quiz.findViewById(R.id.next_btn).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The host draws no frames: let the smooth scroll run out as a frame would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Smooth scroll only lands once computeScroll applies the finished scroller. After that,
        // the label reads "2 of 48", following the settled page.
        pager.computeScroll();
        assertEquals("2 of 48", label.getText().toString());
        page(quiz, 47);
        // Next on the last page, index 47, leaves the pager there.
        quiz.findViewById(R.id.next_btn).performClick();
        assertEquals(47, pager.getCurrentItem());
    }

    @Test
    public void allAnswersShowResultDialog() {
        // 15 A answers, 16 B answers, C on the other regular pages and no on every yes/no page
        // give the mixed carbohydrate type. Its ordinal, 0, is stored under "result_dialog_done".
        Dialog dialog = answerAll(openQuiz(), 15, 16, 0);
        assertEquals("Mixed carbohydrate type", ((TextView) dialog.findViewById(R.id.type_tv)).getText().toString());
        assertEquals(R.drawable.type_mixed, shadowOf(
                ((android.widget.ImageView) dialog.findViewById(R.id.type_img)).getDrawable()).getCreatedFromResId());
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("result_dialog_done", -1));
    }

    @Test
    public void typeRuleAtEachBranch() {
        // Each row holds the A count, B count, yes count, expected type and its label. The rows
        // together reach each branch of the type rule.
        Object[][] cases = {
                { 15, 16, 0, MetabolicType.MIXED_CARBOHYDRATE, "Mixed carbohydrate type" },
                { 10, 16, 0, MetabolicType.MIXED_PROTEIN, "Mixed protein type" },
                // a yes counts as C: 15, 16, 13 + 1 are all above 13
                { 15, 16, 1, MetabolicType.BALANCED_MIXED, "Balanced mixed type" },
                { 12, 19, 0, MetabolicType.BALANCED_MIXED, "Balanced mixed type" },
                { 17, 13, 0, MetabolicType.BALANCED_MIXED, "Balanced mixed type" },
                { 20, 12, 0, MetabolicType.CARBOHYDRATE, "Carbohydrate type" },
                { 10, 10, 0, MetabolicType.PROTEIN, "Protein type" },
                { 13, 18, 0, MetabolicType.BALANCED_MIXED, "Balanced mixed type" },
        };
        for (Object[] c : cases) {
            Dialog dialog = answerAll(openQuiz(), (Integer) c[0], (Integer) c[1], (Integer) c[2]);
            // Labels a failed row, for example "15/16/0".
            String where = c[0] + "/" + c[1] + "/" + c[2];
            assertEquals(where, c[4], ((TextView) dialog.findViewById(R.id.type_tv)).getText().toString());
            // The stored result equals the enum's ordinal, so the declaration order of
            // MetabolicType is part of what gets saved.
            assertEquals(where, ((MetabolicType) c[3]).ordinal(), PreferenceManager
                    .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("result_dialog_done", -1));
        }
    }

    @Test
    public void lastPageJumpsToFirstUnanswered() {
        // Every page except index 4 gets an answer. Answering the last page then moves the pager
        // back to the gap at 4 and shows no dialog.
        QuizActivity quiz = openQuiz();
        for (int i = 0; i < 48; i++) {
            if (i != 4) {
                View page = page(quiz, i);
                View a = page.findViewById(R.id.quiz_a_btn);
                (a != null ? a : page.findViewById(R.id.quiz_no_btn)).performClick();
            }
        }
        assertEquals(4, ((ViewPager) quiz.findViewById(R.id.quiz_pager)).getCurrentItem());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void buyWhileStoreAnswersUnpaidOpensNothing() {
        QuizActivity quiz = openQuiz();
        // With no store purchase set, Buy leaves the flag false, keeps the quiz open and starts
        // nothing.
        answerAll(quiz, 15, 16, 0).findViewById(R.id.buy_btn).performClick();
        assertFalse(purchased());
        assertFalse(quiz.isFinishing());
        assertNull(shadowOf(quiz).getNextStartedActivity());
    }

    @Test
    public void buyOnceStoreSellsOpensResult() {
        QuizActivity quiz = openQuiz();
        Dialog dialog = answerAll(quiz, 20, 12, 0);
        // The store is given a sale after the dialog is shown and before the click. State 0 for
        // the app's product counts as bought: the flag is set, the quiz finishes and
        // ResultActivity opens with the type from 20 A and 12 B answers.
        IabHelper.setStorePurchaseForTest("com.rennenia.metaboliciq.fullver", 0);
        dialog.findViewById(R.id.buy_btn).performClick();
        assertTrue(purchased());
        assertTrue(quiz.isFinishing());
        Intent result = shadowOf(quiz).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(MetabolicType.CARBOHYDRATE, result.getSerializableExtra("metabolic_type"));
    }

    @Test
    public void purchasedShowButtonOpensResult() {
        // Purchased before the quiz opens, so the dialog's button reads "Show" and opens the
        // result without going through the store.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("app_purchased", true).commit();
        QuizActivity quiz = openQuiz();
        TextView show = (TextView) answerAll(quiz, 10, 10, 0).findViewById(R.id.buy_btn);
        assertEquals("Show", show.getText().toString());
        show.performClick();
        Intent result = shadowOf(quiz).getNextStartedActivity();
        assertEquals(MetabolicType.PROTEIN, result.getSerializableExtra("metabolic_type"));
    }
}
