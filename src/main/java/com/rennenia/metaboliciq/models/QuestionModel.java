/*
 * Holds one question with its number, kind, title and answer options, plus the answer picked and
 * whether one was picked. The constructor fills only the question fields, so answerNumber starts
 * at 0 and answered at false until their setters run. Being Serializable, a whole instance, list
 * included, can be written out and read back.
 */
package com.rennenia.metaboliciq.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Basic question model
 */

public class QuestionModel implements Serializable {
    /**
     * Fixed id checked when reading serialized instances; changing it makes earlier serialized
     * data unreadable.
     */
    private static final long serialVersionUID = 1L;

    public enum Type {
        REGULAR, YES_NO;
    }

    private int questionNumber;
    private Type questionType;
    private String questionTitle;
    private ArrayList<String> answersList;

    /**
     * Stays 0 until set, so read answered, not this number, to know if an answer exists.
     */
    private int answerNumber;
    private boolean answered;

    public QuestionModel(int questionNumber, Type questionType, String questionTitle, ArrayList<String> answersList) {
        this.questionNumber = questionNumber;
        this.questionType = questionType;
        this.questionTitle = questionTitle;
        // The caller's list is kept by reference, so later changes to it show up here.
        this.answersList = answersList;
    }

    public int getQuestionNumber() {
        return questionNumber;
    }

    public void setQuestionNumber(int questionNumber) {
        this.questionNumber = questionNumber;
    }

    public Type getQuestionType() {
        return questionType;
    }

    public void setQuestionType(Type questionType) {
        this.questionType = questionType;
    }

    public String getQuestionTitle() {
        return questionTitle;
    }

    public void setQuestionTitle(String questionTitle) {
        this.questionTitle = questionTitle;
    }

    public ArrayList<String> getAnswersList() {
        return answersList;
    }

    public void setAnswersList(ArrayList<String> answersList) {
        this.answersList = answersList;
    }

    public int getAnswerNumber() {
        return answerNumber;
    }

    public void setAnswerNumber(int answerNumber) {
        this.answerNumber = answerNumber;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }
}
