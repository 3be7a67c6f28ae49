/*
 * Joins manufacturer and model, giving "robolectric robolectric" under Robolectric.
 */
package com.bridelin.utils;

import android.os.Build;

public class MyUtils {

	public String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
