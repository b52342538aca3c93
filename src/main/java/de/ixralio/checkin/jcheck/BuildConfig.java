package de.ixralio.checkin.jcheck;

/**
 * Automatically generated file. DO NOT MODIFY
 */
//CHECKSTYLE:OFF
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "de.ixralio.checkin.jcheck";
	public static final String BUILD_TYPE = "release";
	public static final String VERSION_NAME = "2025-06-12";
	// Field from default config.
	public static final int VERSION_CODE = 2;
}
