package com.syrotro.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.syrotro.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3";
  public static final String ALICOM_ONE_CLICK_SECRET = "YOUR_ALICOM_ONE_CLICK_SECRET";
  public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
  public static final String WECHAT_MCH_ID = "YOUR_WECHAT_MCH_ID";
}
