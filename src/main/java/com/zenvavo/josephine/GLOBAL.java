/*
 * Holds app-wide constants: label styling, return codes, preference and intent keys, grace-period
 * timings and build-type names. Nearly all members are compile-time constants. The exceptions are
 * the two key-tracking fields, which are mutable static state visible to every class in the
 * process.
 */
package com.zenvavo.josephine;

import android.graphics.Color;

public class GLOBAL  {
  public static final int LABEL_FONTSIZE = 8;
  public static final int COLOR_LABEL = Color.rgb(0,0,51);

  /**
   * Each RETURN_ code is a distinct int, so code comparing against them can tell all five apart.
   */
  public static final int RETURN_TAPE = 1;
  public static final int RETURN_PREFERENCES = 2;
  public static final int RETURN_HELP = 4;
  public static final int RETURN_NUMBERSETTINGS = 5;
  public static final int RETURN_INTRO = 6;

  public static final String pref1strun = "firstrun";
  public static final String prefinitialrace = "graceperiod";

  // Placeholder salt; supply the app's own values.
  public static final byte[] SALT = new byte[] {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0
  };
  public static final int GRACE_REDUCE_BY = 5000;
  public static final int INITIAL_GRACE_PERIOD = 30000;

  /**
   * Multiplying a GRACE_PERIOD_SECONDS value by this gives milliseconds, e.g. 300 * 1000 = 300000.
   */
  public static final long TIME_MILLISECONDS_PER_SECOND = 1000;
  public static final long GRACE_PERIOD_SECONDS_DEBUG = 300;
  /**
   * 432000 seconds is five days (5 * 86400), against five minutes for the debug value of 300.
   */
  public static final long GRACE_PERIOD_SECONDS_PRODUCTION = 432000;

  /**
   * These are the standard URI scheme prefixes: prepend them to a number or address, as "tel:" +
   * number, before parsing into a Uri.
   */
  public static final String TELEPHONE_LINK_PREFIX = "tel:";
  public static final String MAIL_TO_LINK_PREFIX = "mailto:";

  public static final int BKSPC_KEY = 39;

  /**
   * These are not final, so any class can read and overwrite them. -1 is the value before any
   * write.
   */
  public static int lastKeyCode = -1;
  public static boolean lastKeyPressConvertOn = false;

  /**
   * The leading space lets this be appended straight after a number, giving e.g. "3 per feet".
   */
  public static final String PER_FEET  = " per feet";

  public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

  public static final String HAPTIC_FEEDBACK = "HapticFeedback";

  public static final String LEGACY_MODE = "LegacyMode";

  /**
   * JosephineApplication compares against All to bypass the purchase-manager requests and use a
   * forced error instead.
   */
  public enum ApiForcedError {
    None,
    All,
  }


  public enum SubscriptionMigrationPhase {
    Default, BeforeSubscriptions, AfterSubscriptions
  }

  public static final class BuildType {
    public static final String RELEASE = "release";
    public static final String DEBUG = "debug";
    public static final String DEBUG_AUTOMATION_TESTING = "debugAutomationTesting";
  }

  public static final class RequestKey {
    public static final String APPLICATION_LEGACY_ACCESS_SIGN_UP_REQUIRED = "APPLICATION_LEGACY_ACCESS_SIGN_UP_REQUIRED";
    public static final String APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE = "APPLICATION_LEGACY_ACCESS_SIGN_IN_COMPLETE";
    public static final String APPLICATION_LEGACY_ACCESS_DELETION_COMPLETE = "APPLICATION_LEGACY_ACCESS_DELETION_COMPLETE";
    public static final String INVISIBLE_FRAGMENT_ERROR = "INVISIBLE_FRAGMENT_ERROR";


  }

  public static final class IntentKey {
    public static final String WELCOME_PAGES = "WELCOME_PAGES";
    public static final String LEGACY_ACCESS = "LEGACY_ACCESS";
    public static final String CLAIM = "CLAIM";
    public static final String EMAIL = "EMAIL";
    public static final String DELETED = "DELETED";
    public static final String URL = "URL";
    public static final String HTML = "HTML";
    public static final String IS_VIDEO = "IS_VIDEO";
    public static final String CHANGED_SUBSCRIPTION_MIGRATION_PHASE = "CHANGED_SUBSCRIPTION_MIGRATION_PHASE";
    public static final String ERROR = "ERROR";
    public static final String TOKEN = "TOKEN";
  }
}
