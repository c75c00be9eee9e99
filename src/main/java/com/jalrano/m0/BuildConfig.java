package com.jalrano.m0;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.jalrano.m0";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0.0";

    public static final String SIGNALING_ENDPOINT = "wss://signaling.example:8443/";
    public static final String SIGNALING_HOST = "signaling.example";
    public static final boolean USES_CUSTOM_TRUST_ANCHOR = false;
    public static final String STUN_SERVERS_CSV = "";

    public static final String VAID_ENV = "mock";
    public static final int VAID_FEE_BPS = 100;

    public static final String DCEP_ENV = "sandbox";
    public static final String DCEP_SDK_APP_ID = "PLACEHOLDER_SDK_APPID";
    public static final String DCEP_SDK_PRIVATE_KEY = "PLACEHOLDER_SDK_PRIVATE_KEY";
    public static final String DCEP_PLATFORM_WALLET_ID = "PLACEHOLDER_PLATFORM_WALLET_ID";
}
