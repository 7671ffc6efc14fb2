package com.dalbelio.chains;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.azurgames.worldshop";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "google_f2p";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.0.14-google";
  public static final String AF_API_KEY = "YOUR_APPSFLYER_DEV_KEY";
  public static final String GOOGLE_BILLING_PUBLIC_API_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
}
