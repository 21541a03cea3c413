/*
 * Holds the analytics identity in static fields that the whole process shares. init fills the app,
 * endpoint, package, device and area fields from an Activity, and the two setters fill the push
 * and ad ids at any later time. JediDataPost copies these fields into each log it builds, so a
 * field that has not been set yet goes out as an empty string.
 */
package com.almevia.jedidata;

import android.app.Activity;
import android.provider.Settings;

public class JediDataParams {
	/**
	 * Empty-string defaults mean a log built before init carries empty values rather than nulls.
	 */
	public static String appId = "";
	public static String endpoint = "";
	public static String project = "";
	public static String packageName = "";
	public static String deviceId = "";
	public static String area = "";
	public static String adid = "";
	public static String pushId = "";

	public static void init(Activity activity, String appId, String appKey, String endpoint, String project) {
		JediDataParams.appId = appId;
		JediDataParams.endpoint = endpoint;
		JediDataParams.project = project;
		packageName = activity.getPackageName();
		deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// area is read only here, so a locale change after init shows up only after init runs
		// again.
		area = DeviceInfo.getPlayerArea();
	}

	public static void setPushId(String id) {
		pushId = id;
	}

	public static void setADID(String id) {
		adid = id;
	}

	public static String getPackageName() {
		return packageName;
	}
}
