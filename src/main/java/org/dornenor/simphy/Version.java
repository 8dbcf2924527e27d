/*
 * Holds static application information: a fixed version string, level bounds, and public mutable
 * license, user and launch fields shared across the program.
 */
package org.dornenor.simphy;

import java.util.Date;

public final class Version {
	private Version() {
	}

	public static final String getVersion() {
		return "3.0";
	}

	private static final int levelCount = 3;

	private static final int minLevel = 0;

	private static final int defaultLevel = 0;

	/**
	 * Returns an array of levelCount entries where only the first is set to 3; the rest keep
	 * Java's default 0.
	 */
	public static final int[] getLevels() {
		int[] numbers = new int[levelCount];

		int n = 0;

		numbers[n++] = 3;

		return numbers;
	}

	/**
	 * Returns levelCount, so the maximum is 3.
	 */
	public static final int getMaxLevel() {
		return levelCount;
	}

	public static final int getMinLevel() {
		return minLevel;
	}

	public static final int getDefaultLevel() {
		return defaultLevel;
	}

	public static enum LicenseType {
		FREE, STUDENT, EVAULUATION, TEACHER, DEVELOPER
	}

	public static Date startTime = new Date();
	public static LicenseType license = LicenseType.FREE;
	public static boolean verbose = false;

	public static String userName = null;
	public static String licenseKey = null;

	public static int launchCount = 0;
	public static Date launchDate = new Date();

}
