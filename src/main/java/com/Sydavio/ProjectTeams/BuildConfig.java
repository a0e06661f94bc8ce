package com.Sydavio.ProjectTeams;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.Sydavio.ProjectTeams";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 100060000;
    public static final String VERSION_NAME = "1.0.6.000";
}
