package com.calviren.dc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
