package com.welrerio.homeani;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
