package com.elravik.framework;

import android.os.Handler;
import android.os.Looper;

public class PluginWrapper {
	/**
	 * Only one callback is held; setting another replaces the previous one.
	 */
	private static IActivityCallback sActivityCallback = null;

	/** Posts r to the main thread, even when called from it, so it runs after the caller returns. */
	public static void runOnMainThread(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void setActivityCallback(IActivityCallback callback) {
		sActivityCallback = callback;
	}
}
