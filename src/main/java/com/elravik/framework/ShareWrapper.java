/*
 * Hands a share plugin's result to the single registered listener; while none is set, results are
 * dropped.
 */
package com.elravik.framework;

public class ShareWrapper {
	private static Wrapper.ResultListener sListener = null;

	public static void setResultListener(Wrapper.ResultListener listener) {
		sListener = listener;
	}

	public static void onShareResult(InterfaceShare plugin, int code, String msg) {
		if (sListener != null) {
			sListener.onResult(plugin, code, msg);
		}
	}
}
