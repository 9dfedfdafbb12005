/*
 * Shows one quiz question per page, using a three-choice or a yes/no layout depending on the
 * question's type. A tap stores the answer index on that question, repaints the choice buttons and
 * runs checkIfFinished. Once every question is answered, it tallies the answers into a
 * MetabolicType, saves the type's index as "result_dialog_done" and shows a dialog. The dialog
 * either opens ResultActivity when "app_purchased" is set or starts a purchase through a
 * BillingHelper stored on QuizActivity. The static quizCompleted flag is common to all pages and
 * records whether the user was already sent back to an unanswered question.
 */
package com.rennenia.metaboliciq.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.rennenia.metaboliciq.QuizActivity;
import com.rennenia.metaboliciq.R;
import com.rennenia.metaboliciq.ResultActivity;
import com.rennenia.metaboliciq.billing.BillingHelper;
import com.rennenia.metaboliciq.models.QuestionModel;

import java.util.ArrayList;

public class QuizFragment extends SherlockFragment implements View.OnClickListener {

    private TextView questionTitleTv;
    private TextView answerATv, answerBTv, answerCTv;
    private Button answerABtn, answerBBtn, answerCBtn;
    private TextView answerTv;
    private Button answerYesBtn, answerNoBtn;

    private ArrayList<QuestionModel> questionsList;
    private int fragmentId;
    /**
     * Static, so every page sees the same value and it persists across quiz runs until
     * calculateAndShowResultDialog resets it to false.
     */
    private static boolean quizCompleted = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Must run before the type check, which reads both questionsList and fragmentId.
        getBundleExtras();
        if (questionsList.get(fragmentId).getQuestionType() == QuestionModel.Type.YES_NO) {
            rootView = inflater.inflate(R.layout.fragment_quiz_question_yes_no, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_quiz_question_regular, container, false);
        }
        initWidgets(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Reads the "id" and "models_list" keys that QuizPagerAdapter.getItem puts into the arguments.
     */
    private void getBundleExtras() {
        Bundle bundle = getArguments();
        fragmentId = bundle.getInt("id");
        questionsList = (ArrayList<QuestionModel>) bundle.getSerializable("models_list");
    }

    private void initWidgets(View rootView) {
        // Binds the layout chosen in onCreateView and restores the highlighted choice when the
        // question was already answered, for example after the pager recreates the page.
        QuestionModel questionModel = questionsList.get(fragmentId);

        questionTitleTv = (TextView) rootView.findViewById(R.id.fragment_quiz_title_tv);
        // Numbering is 1-based: index 0 shows "1. " followed by the title.
        questionTitleTv.setText((fragmentId + 1) + ". " + questionModel.getQuestionTitle());
        if (questionsList.get(fragmentId).getQuestionType() == QuestionModel.Type.YES_NO) {
            answerTv = (TextView) rootView.findViewById(R.id.quiz_text);
            // Yes/no questions show only the first entry of the answers list as their text.
            answerTv.setText(questionModel.getAnswersList().get(0));

            answerNoBtn = (Button) rootView.findViewById(R.id.quiz_no_btn);
            answerNoBtn.setOnClickListener(this);
            answerYesBtn = (Button) rootView.findViewById(R.id.quiz_yes_btn);
            answerYesBtn.setOnClickListener(this);
            if (questionModel.isAnswered()) {
                // Answer 0 means No and 1 means Yes, the same values answerNoAction and
                // answerYesAction store.
                if (questionModel.getAnswerNumber() == 0) {
                    answerNoBtn.setBackgroundResource(R.drawable.kolko_navy);
                    answerYesBtn.setBackgroundResource(R.drawable.kolko_white);
                } else {
                    answerNoBtn.setBackgroundResource(R.drawable.kolko_white);
                    answerYesBtn.setBackgroundResource(R.drawable.kolko_navy);
                }
            }
        } else {
            answerABtn = (Button) rootView.findViewById(R.id.quiz_a_btn);
            answerABtn.setOnClickListener(this);
            answerATv = (TextView) rootView.findViewById(R.id.quiz_a_text);
            // Regular questions read three answers at indices 0 to 2, so their answers list needs
            // at least three entries.
            answerATv.setText(questionModel.getAnswersList().get(0));
            answerATv.setOnClickListener(this);

            answerBBtn = (Button) rootView.findViewById(R.id.quiz_b_btn);
            answerBBtn.setOnClickListener(this);
            answerBTv = (TextView) rootView.findViewById(R.id.quiz_b_text);
            answerBTv.setText(questionModel.getAnswersList().get(1));
            answerBTv.setOnClickListener(this);

            answerCBtn = (Button) rootView.findViewById(R.id.quiz_c_btn);
            answerCBtn.setOnClickListener(this);
            answerCTv = (TextView) rootView.findViewById(R.id.quiz_c_text);
            answerCTv.setText(questionModel.getAnswersList().get(2));
            answerCTv.setOnClickListener(this);
            if (questionModel.isAnswered()) {
                // Answer 0 highlights A, 1 highlights B and any other value highlights C;
                // kolko_navy marks the chosen button and kolko_white the rest.
                if (questionModel.getAnswerNumber() == 0) {
                    answerABtn.setBackgroundResource(R.drawable.kolko_navy);
                    answerBBtn.setBackgroundResource(R.drawable.kolko_white);
                    answerCBtn.setBackgroundResource(R.drawable.kolko_white);
                } else if (questionModel.getAnswerNumber() == 1) {
                    answerABtn.setBackgroundResource(R.drawable.kolko_white);
                    answerBBtn.setBackgroundResource(R.drawable.kolko_navy);
                    answerCBtn.setBackgroundResource(R.drawable.kolko_white);
                } else {
                    answerABtn.setBackgroundResource(R.drawable.kolko_white);
                    answerBBtn.setBackgroundResource(R.drawable.kolko_white);
                    answerCBtn.setBackgroundResource(R.drawable.kolko_navy);
                }
            }
        }
    }

    /**
     * Looks for the first unanswered question in list order; if there is none, it shows the result
     * dialog. On the page with index 47, when no jump has happened yet, it moves the pager to that
     * question and sets quizCompleted. Once the flag is set, each later answer on any page jumps
     * to the first unanswered question until none remain.
     */
    private void checkIfFinished() {
        for (QuestionModel questionModel : questionsList) {
            if (!questionModel.isAnswered()) {
                if (!quizCompleted && fragmentId == 47) {
                    Log.d("IQ","Quiz completed but not completed");
                    //jestesmy na ostatniej stonie i nie jest zakonczony quiz, przenosimy na nieodpowiedziany
                    ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.quiz_pager);
                    // The question's number is used directly as the pager position.
                    viewPager.setCurrentItem(questionModel.getQuestionNumber());
                    quizCompleted = true;
                } else if (quizCompleted) {
                    //jestesmy juz po przeskoku do nieodpowiedzianego
                    ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.quiz_pager);
                    viewPager.setCurrentItem(questionModel.getQuestionNumber());
                }
                // Every unanswered case returns here, so the dialog appears only when the loop
                // finds no unanswered question.
                return;
            }
        }
        calculateAndShowResultDialog();
    }

    /**
     * Counts answers over all questions. A regular answer adds to a, b or c by its index; a yes/no
     * answer adds to c only when it is Yes (1), and No adds nothing.
     */
    private void calculateAndShowResultDialog() {
        // Reset first so the next quiz run starts without the jump flag.
        quizCompleted = false;
        int a = 0, b = 0, c = 0;
        final MetabolicType metabolicType;

        for (QuestionModel questionModel : questionsList) {
            if (questionModel.getQuestionType() == QuestionModel.Type.REGULAR) {
                if (questionModel.getAnswerNumber() == 0) {
                    a++;
                } else if (questionModel.getAnswerNumber() == 1) {
                    b++;
                } else {
                    c++;
                }
            } else {
                if (questionModel.getAnswerNumber() == 1) c++;
            }
        }

        // Rules are tried in order and the first match wins. With a=20, b=15, c=10 the first rule
        // gives MIXED_CARBOHYDRATE. With a=10, b=20, c=12 the first two fail and a<15, b>18, c<15
        // gives BALANCED_MIXED. With a=20, b=5, c=5 the result is CARBOHYDRATE. With a=10, b=10,
        // c=10 nothing matches and the else gives BALANCED_MIXED.
        if (a > 13 && b > 13 && c < 14) {
            metabolicType = MetabolicType.MIXED_CARBOHYDRATE;
        } else if (a < 14 && b > 13 && c > 13) {
            metabolicType = MetabolicType.MIXED_PROTEIN;
        } else if ((a > 13 && b > 13 && c > 13) || (a < 15 && b > 18 && c < 15) ||
                (a == 17 && b == 13 && c == 14)) {
            metabolicType = MetabolicType.BALANCED_MIXED;
        } else if (a > 13 && b < 14 && c < 14) {
            metabolicType = MetabolicType.CARBOHYDRATE;
        } else if (a < 14 && b < 14 && c > 13) {
            metabolicType = MetabolicType.PROTEIN;
        } else {
            metabolicType = MetabolicType.BALANCED_MIXED;
        }

        // The transparent background and the title-less window leave only the dialog_result layout
        // visible; requestWindowFeature has to come before setContentView.
        final Dialog dialog = new Dialog(getView().getContext());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_result);
        ImageView image = (ImageView) dialog.findViewById(R.id.type_img);
        TextView type_tv = (TextView) dialog.findViewById(R.id.type_tv);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getView().getContext());
        final SharedPreferences.Editor editor = prefs.edit();
        // Each type saves its index 0 to 4 in enum declaration order; the two mixed types and
        // BALANCED_MIXED all use the type_mixed image.
        if (metabolicType == MetabolicType.MIXED_CARBOHYDRATE) {
            image.setImageResource(R.drawable.type_mixed);
            type_tv.setText(getView().getContext().getString(R.string.metabolic_mixed_carbohydrate));
            editor.putInt("result_dialog_done", 0);
        } else if (metabolicType == MetabolicType.MIXED_PROTEIN) {
            image.setImageResource(R.drawable.type_mixed);
            type_tv.setText(getView().getContext().getString(R.string.metabolic_mixed_protein));
            editor.putInt("result_dialog_done", 1);
        } else if (metabolicType == MetabolicType.BALANCED_MIXED) {
            image.setImageResource(R.drawable.type_mixed);
            type_tv.setText(getView().getContext().getString(R.string.metabolic_mixed_balanced));
            editor.putInt("result_dialog_done", 2);
        } else if (metabolicType == MetabolicType.CARBOHYDRATE) {
            image.setImageResource(R.drawable.type_carbohydrate);
            type_tv.setText(getView().getContext().getString(R.string.metabolic_carbohydrate));
            editor.putInt("result_dialog_done", 3);
        } else {
            image.setImageResource(R.drawable.type_protein);
            type_tv.setText(getView().getContext().getString(R.string.metabolic_protein));
            editor.putInt("result_dialog_done", 4);
        }
        editor.commit();
        // inicjujemy BillingHelpera ktory obsluzy nam zakup
        ((QuizActivity) getActivity()).billingHelper = new BillingHelper(this.getView().getContext(), new BillingHelper.BillingListener() {

            // A successful purchase closes the dialog and the quiz activity and opens
            // ResultActivity with the computed type; a false result leaves the dialog open so the
            // user can try again.
            @Override
            public void onPurchaseStateChange(String sku, boolean activate) {
                Log.d("IQ","onPurchaseStateChange purch? " + (activate?" yes":" no"));
                if (activate) {
                    dialog.dismiss();
                    getActivity().finish();
                    Intent intent = new Intent(getView().getContext(), ResultActivity.class);
                    intent.putExtra("metabolic_type", metabolicType);
                    startActivity(intent);
                }
            }

            // The connection callbacks are empty, so the dialog reacts only to
            // onPurchaseStateChange and the stored flag.
            @Override
            public void onRequestSynchronousConnection() {
            }

            @Override
            public void onFinishSynchronousConnection(boolean connectionSuccess) {
            }
        });

        ((QuizActivity) getActivity()).billingHelper.initGooglePlayBillingService();
        // Billing setup has already started by this point, and its inventory query may change
        // "app_purchased" later. The button label is set only once, here, while the click handler
        // rereads the flag on every tap.
        Button buy = (Button) dialog.findViewById(R.id.buy_btn);
        if (prefs.getBoolean("app_purchased", false))
            buy.setText(getView().getContext().getString(R.string.show));
        buy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checking at click time means a purchase recorded after the dialog opened still
                // leads straight to the result.
                if (prefs.getBoolean("app_purchased", false)) {
                    dialog.dismiss();
                    getActivity().finish();
                    Intent intent = new Intent(getView().getContext(), ResultActivity.class);
                    intent.putExtra("metabolic_type", metabolicType);
                    startActivity(intent);
                } else
                    ((QuizActivity) getActivity()).billingHelper.launchPurchaseFlow();
            }

        });
        dialog.show();
    }

    /**
     * Each answer action marks the current question answered, stores the choice index, repaints
     * the buttons the same way initWidgets restores them, and then checks for completion.
     */
    private void answerAAction() {
        QuestionModel questionModel = questionsList.get(fragmentId);
        questionModel.setAnswered(true);
        questionModel.setAnswerNumber(0);
        answerABtn.setBackgroundResource(R.drawable.kolko_navy);
        answerBBtn.setBackgroundResource(R.drawable.kolko_white);
        answerCBtn.setBackgroundResource(R.drawable.kolko_white);
        checkIfFinished();
    }

    private void answerBAction() {
        QuestionModel questionModel = questionsList.get(fragmentId);
        questionModel.setAnswered(true);
        questionModel.setAnswerNumber(1);
        answerABtn.setBackgroundResource(R.drawable.kolko_white);
        answerBBtn.setBackgroundResource(R.drawable.kolko_navy);
        answerCBtn.setBackgroundResource(R.drawable.kolko_white);
        checkIfFinished();
    }

    private void answerCAction() {
        QuestionModel questionModel = questionsList.get(fragmentId);
        questionModel.setAnswered(true);
        questionModel.setAnswerNumber(2);
        answerABtn.setBackgroundResource(R.drawable.kolko_white);
        answerBBtn.setBackgroundResource(R.drawable.kolko_white);
        answerCBtn.setBackgroundResource(R.drawable.kolko_navy);
        checkIfFinished();
    }

    /**
     * No stores 0 and Yes stores 1; only the 1 is counted, toward c, in
     * calculateAndShowResultDialog.
     */
    private void answerNoAction() {
        QuestionModel questionModel = questionsList.get(fragmentId);
        questionModel.setAnswered(true);
        questionModel.setAnswerNumber(0);
        answerNoBtn.setBackgroundResource(R.drawable.kolko_navy);
        answerYesBtn.setBackgroundResource(R.drawable.kolko_white);
        checkIfFinished();
    }

    private void answerYesAction() {
        QuestionModel questionModel = questionsList.get(fragmentId);
        questionModel.setAnswered(true);
        questionModel.setAnswerNumber(1);
        answerNoBtn.setBackgroundResource(R.drawable.kolko_white);
        answerYesBtn.setBackgroundResource(R.drawable.kolko_navy);
        checkIfFinished();
    }

    @Override
    public void onClick(View v) {
        // The button and the text of a choice lead to the same action; any other id is ignored.
        switch (v.getId()) {
            case R.id.quiz_a_btn:
                answerAAction();
                break;
            case R.id.quiz_a_text:
                answerAAction();
                break;
            case R.id.quiz_b_btn:
                answerBAction();
                break;
            case R.id.quiz_b_text:
                answerBAction();
                break;
            case R.id.quiz_c_btn:
                answerCAction();
                break;
            case R.id.quiz_c_text:
                answerCAction();
                break;
            case R.id.quiz_yes_btn:
                answerYesAction();
                break;
            case R.id.quiz_no_btn:
                answerNoAction();
                break;
        }
    }

    /**
     * Declaration order matches the 0 to 4 values saved as "result_dialog_done". The chosen value
     * also goes to ResultActivity as the "metabolic_type" extra, which works because enums are
     * Serializable.
     */
    public enum MetabolicType {
        MIXED_CARBOHYDRATE, MIXED_PROTEIN, BALANCED_MIXED, CARBOHYDRATE, PROTEIN
    }
}
