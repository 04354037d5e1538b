package com.dalrevel.android.pinsafe;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
