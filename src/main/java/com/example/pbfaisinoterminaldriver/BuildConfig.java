package com.example.pbfaisinoterminaldriver;

/**
 * Автоматически генерируемый класс с информацией о сборке
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.example.pbfaisinoterminaldriver2";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "freeLegacy";
    public static final int VERSION_CODE = 266;
    public static final String VERSION_NAME = "0.1.2.44_build266";
    public static final String BUILD_DATE = "28.07.26";
}
