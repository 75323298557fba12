package com.ralvitra.bleconfig;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
