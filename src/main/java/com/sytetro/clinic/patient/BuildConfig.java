package com.sytetro.clinic.patient;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.examplemaker.clinic.patient";
  public static final String BUILD_TYPE = "release";
  public static final String FIREBASE_API_KEY = "";
  public static final String FIREBASE_APP_ID = "";
  public static final String FIREBASE_GCM_SENDER_ID = "";
  public static final String FIREBASE_PROJECT_ID = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
}
