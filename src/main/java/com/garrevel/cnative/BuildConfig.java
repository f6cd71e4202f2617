package com.garrevel.cnative;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.garrevel.cnative";
    public static final String VERSION_NAME = "1.2.1.3.4";
    public static final int VERSION_CODE = 12134;
    public static final String BASE_URL = "https://api.example/";
    public static final String CLIENT_TYPE = "native_android";
    public static final String GATEWAY_TYPE = "native_android_ble";
}
