/**
 * Build constants of the app, written the way the Android Gradle plugin generates them for the
 * "benelux" flavour (Country.BE, the "3.4.0 (3609) BE" build the screens show) in the "alpha"
 * build type, which keeps the backend switch and the developer options reachable.
 */
package de.vallador.app;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "de.vallador.app";
  public static final String BUILD_TYPE = "alpha";
  public static final String FLAVOR = "benelux";
  public static final int VERSION_CODE = 3609;
  public static final String VERSION_NAME = "3.4.0";
  // Field from build type: alpha
  public static final String PHRASE_APP_DISTRIBUTION_ID = "alpha";
  // Field from build type: alpha (the SDK key the app's Melrerel account gives this build)
  public static final String MELREREL_SDK_KEY = "alpha-sdk-key";
}
