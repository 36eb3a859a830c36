package com.calranor.orion.monetisationcore;

import android.util.Log;

/**
 * Logging and the Houston settings that initialise stores for the Houston requests.
 */
public class Utils {
	private static final String TAG = "MonetisationCore";

	private static int houstonGameId;
	/**
	 * 1 selects the Houston dev server, 0 the production one.
	 */
	private static int houstonEnv;

	public static void Log(String message) {
		Log.d(TAG, message);
	}

	public static void LogWarning(String message) {
		Log.w(TAG, message);
	}

	public static void LogError(String message) {
		Log.e(TAG, message);
	}

	public static void setHoustonGameId(int gameId) {
		houstonGameId = gameId;
	}

	public static int getHoustonGameId() {
		return houstonGameId;
	}

	public static void setHoustonEnv(int env) {
		houstonEnv = env;
	}

	public static int getHoustonEnv() {
		return houstonEnv;
	}
}
