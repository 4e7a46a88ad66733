package com.dratetor.gen2.android;

/**
 * Константы конфигурации сборки. Не редактировать вручную.
 */
public final class BuildConfig {
  /** Признак debug-сборки. */
  public static final boolean DEBUG =
      Boolean.parseBoolean(
          "true");

  /** Базовый URL сервера. */
  public static final String SERVER = "https://app.dev.example/";

  /** Application id. */
  public static final String APPLICATION_ID = "com.dratetor.ticktalk.debug";

  /** Название этого build type. */
  public static final String BUILD_TYPE = "debug";

  /** The version name. */
  public static final String VERSION_NAME = "0.1.0-debug";

  /** The version code. */
  public static final int VERSION_CODE = 1;
}
