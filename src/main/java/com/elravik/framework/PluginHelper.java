/*
 * getParamsInfo is synchronized, so concurrent first calls still load the settings only once.
 * Every caller gets the same mutable table, so a change made by one caller, as the tests make, is
 * seen by all.
 */
package com.elravik.framework;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The settings a game edits in elravik_plugins.properties, read once, with logging and the
 * network check the plugins share.
 */
public class PluginHelper {
	private static final String SETTINGS_FILE = "/elravik_plugins.properties";
	private static Hashtable<String, String> sParams = null;

	public static synchronized Hashtable<String, String> getParamsInfo() {
		// A missing resource leaves a null stream, and the reader constructor throws on it; the
		// error is logged and the empty table is kept, so the read is never retried.
		if (sParams == null) {
			sParams = new Hashtable<String, String>();
			Properties settings = new Properties();
			try (InputStream in = PluginHelper.class.getResourceAsStream(SETTINGS_FILE)) {
				settings.load(new InputStreamReader(in, "UTF-8"));
			} catch (Exception e) {
				LogE("PluginHelper", "cannot read " + SETTINGS_FILE, e);
			}
			for (String key : settings.stringPropertyNames()) {
				sParams.put(key, settings.getProperty(key));
			}
		}
		return sParams;
	}

	public static boolean getDebugModeStatus() {
		// Only "true", in any letter case, turns debug mode on; a missing key gives false.
		return Boolean.parseBoolean(getParamsInfo().get("DebugMode"));
	}

	public static boolean networkReachable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as unreachable.
		return info != null && info.isConnected();
	}

	public static void LogD(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LogE(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void LogE(String tag, String msg, Exception e) {
		Log.e(tag, msg, e);
	}
}
