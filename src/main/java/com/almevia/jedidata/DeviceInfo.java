/*
 * Reads two device facts: the model string from Build, and the country code of the default locale,
 * which is empty when the locale names no country.
 */
package com.almevia.jedidata;

import android.os.Build;

import java.util.Locale;

public class DeviceInfo {

	public static String getSystemModel() {
		return Build.MODEL;
	}

	public static String getPlayerArea() {
		return Locale.getDefault().getCountry();
	}
}
