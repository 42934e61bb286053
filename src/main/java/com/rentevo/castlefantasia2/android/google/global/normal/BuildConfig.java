package com.rentevo.castlefantasia2.android.google.global.normal;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
