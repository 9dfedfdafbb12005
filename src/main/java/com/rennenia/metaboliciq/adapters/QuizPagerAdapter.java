/*
 * Supplies the quiz ViewPager with one QuizFragment page per question. Each page's index and the
 * question list go in through fragment arguments, so the fragment can show its question and record
 * the answer.
 */
package com.rennenia.metaboliciq.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.rennenia.metaboliciq.R;
import com.rennenia.metaboliciq.fragments.QuizFragment;
import com.rennenia.metaboliciq.models.QuestionModel;

import java.util.ArrayList;

/**
 * QuizActivity ViewPagers adapter class
 *
 */
public class QuizPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<QuestionModel> questionsList;
    private Context context;

    public QuizPagerAdapter(FragmentManager fm, Context context, ArrayList<QuestionModel> questionsList) {
        super(fm);
        this.context = context;
        this.questionsList = questionsList;
    }

    @Override
    public Fragment getItem(int i) {
        // Every page receives the whole list plus its own index, and the fragment picks its
        // question from the list by that index.
        Fragment fragment = new QuizFragment();
        Bundle args = new Bundle();
        args.putInt("id", i);
        args.putSerializable("models_list", questionsList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return questionsList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles read like "1 <from text> 48" for position 0; the total shown is the literal 48
        // whatever the list size.
        return String.valueOf(position + 1) + " " + context.getString(R.string.from) + " " + 48;
    }
}
