package com.fennera.peksunny;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.fennera.peksunny";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "v1.0.12.0307";
    public static final int VERSION_CODE = 705044280;
    public static final boolean isOverseas = false;
}
