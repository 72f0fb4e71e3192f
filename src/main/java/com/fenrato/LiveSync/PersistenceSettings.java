/*
 * Reads and writes LiveSync's saved values in one private SharedPreferences file: two timestamps,
 * a version string and a QR code string. Getters fall back to 0 or an empty string when nothing is
 * stored, and each persist call uses commit, which writes synchronously, so the value is on disk
 * when it returns.
 */
package com.fenrato.LiveSync;

import android.content.Context;
import android.content.SharedPreferences;

public class PersistenceSettings {

	private static final String LiveSyncPreferencesName = "LiveSyncPreferences";
	private static final String PackageFileLastModified = "LiveSync_packageFileLastModified";
	private static final String PackageInfoVersion = "LiveSync_packageInfoVersion";
	private static final String CordovaJsLastModified = "LiveSync_cordovaJsLastModified";
	private static final String AppQrCode = "LiveSync_appQrCode";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(LiveSyncPreferencesName, Context.MODE_PRIVATE);
	}

	/**
	 * Milliseconds are stored as given, and 0 comes back before anything has been persisted.
	 */
	public static long getPackageFileLastModified(Context context) {
		return getPreferences(context).getLong(PackageFileLastModified, 0);
	}

	public static void persistPackageFileLastModified(Context context, long lastModified) {
		getPreferences(context).edit().putLong(PackageFileLastModified, lastModified).commit();
	}

	public static String getPackageInfoVersion(Context context) {
		// An empty string stands for no stored version.
		return getPreferences(context).getString(PackageInfoVersion, "");
	}

	public static void persistPackageInfoVersion(Context context, String version) {
		getPreferences(context).edit().putString(PackageInfoVersion, version).commit();
	}

	public static long getCordovaJsLastModified(Context context) {
		return getPreferences(context).getLong(CordovaJsLastModified, 0);
	}

	public static void persistCordovaJsLastModified(Context context, long lastModified) {
		getPreferences(context).edit().putLong(CordovaJsLastModified, lastModified).commit();
	}

	public static String getAppQrCode(Context context) {
		return getPreferences(context).getString(AppQrCode, "");
	}
}
