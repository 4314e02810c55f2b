package com.zallevel.statuser;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
