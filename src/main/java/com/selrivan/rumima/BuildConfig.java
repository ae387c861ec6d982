package com.selrivan.rumima;

/**
 * Automatisch generierte BuildConfig-Klasse für das Paket com.selrivan.rumima.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selrivan.rumima";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0-tester";
  /** Tester-Build. */
  public static final boolean TESTER = true;
  public static final String LICENSE_TEST_KEY = "";
  public static final String LICENSE_TEST_API = "";
  public static final int TESTER_DAYS = 21;
  public static final int TESTER_MAX_DAYS = 365;
  /** Zeitstempel des Builds in Millisekunden. */
  public static final long TESTER_BUILT_AT = 1793622516953L;
  /** Dropbox-Anmeldung. */
  public static final String DROPBOX_APP_KEY = "YOUR_DROPBOX_APP_KEY";
  public static final String DROPBOX_REDIRECT_URI = "rumima://dropbox-auth";
}
