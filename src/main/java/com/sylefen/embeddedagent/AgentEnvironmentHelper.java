/*
 * Gathers facts about the device from Android services: an identifier derived from ANDROID_ID
 * under a switch in the config, the total size of the data partition, the app's version name, and
 * the last GPS fix. Each method reads the platform on every call and caches nothing.
 */
package com.sylefen.embeddedagent;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import java.util.HashMap;
import java.util.UUID;

class AgentEnvironmentHelper {

	/**
	 * ANDROID_ID, or a UUID made from it while SEND_ACTUAL_DEVICE_ID is not "1", "true" or "yes".
	 */
	public static String getDeviceID(Context context, HashMap<Integer, String> config) {
		String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String send_actual = config.get(AgentConfigHelper.SEND_ACTUAL_DEVICE_ID);
		if (send_actual == null)
			send_actual = AgentConfigHelper.DEFAULT_SEND_ACTUAL_DEVICE_IDENTIFIER;
		
		// Matching ignores case, so "TRUE" or "Yes" also send the raw id; any other value, such as
		// "no" or "on", gives the hashed form.
		if (send_actual.equalsIgnoreCase("1") || send_actual.equalsIgnoreCase("true") || send_actual.equalsIgnoreCase("yes"))
			return device_id;
		// nameUUIDFromBytes builds an MD5-based version 3 UUID, so the same ANDROID_ID always maps
		// to the same value; a null id is hashed as the text "null", and getBytes uses the
		// platform's default charset.
		return UUID.nameUUIDFromBytes(String.valueOf(device_id).getBytes()).toString();
	}
	
	public static long getDeviceCapacity() {
		// This is the partition's total size, not its free space; getTotalBytes needs API level 18
		// or later.
		return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
	}
	
	public static String getAppVersion(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}
	
	/**
	 * Returns {latitude, longitude} of the last known GPS location, or null.
	 */
	public static double[] getGPS(Context context) {
		// getLastKnownLocation throws SecurityException without this permission, so the check
		// returns null before that call.
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return null;
		
		// Only the GPS provider is read; a fix held only by other providers is ignored.
		Location location = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		return location == null ? null : new double[] { location.getLatitude(), location.getLongitude() };
	}
}
