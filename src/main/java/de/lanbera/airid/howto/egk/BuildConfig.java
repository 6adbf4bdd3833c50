package de.lanbera.airid.howto.egk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "de.lanbera.airid.howto.egk.extension";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "extension";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.3-extension";
}
