package com.weldevex.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.weldevex.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.0.0";
    public static final int VERSION_CODE = 100;
    /** Ожидаемый SHA-256 подписи APK. */
    public static final String EXPECTED_APK_SIGNER_SHA256 = "4d8c7467912969453ff5e1dccb8992949787c9ccb6c6910e0ee7d5ffa9db2205";
    public static final boolean TORRENT_PROXY = false;
}
