package com.rennenia.metaboliciq;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
