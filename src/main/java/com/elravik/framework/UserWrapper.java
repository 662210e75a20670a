/*
 * Passes login plugin results to the registered listener, dropping them while none is set, and
 * posts login fields to the server in the LoginServerURL setting, answering listener on the main
 * thread.
 */
package com.elravik.framework;

import android.content.Context;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

public class UserWrapper {
	private static Wrapper.ResultListener sListener = null;

	public static void setResultListener(Wrapper.ResultListener listener) {
		sListener = listener;
	}

	public static void onActionResult(InterfaceUser plugin, int code, String msg) {
		if (sListener != null) {
			sListener.onResult(plugin, code, msg);
		}
	}

	public static void getAccessToken(Context context, Hashtable<String, String> info, SdkHttpListener listener) {
		Wrapper.postForm("LoginServerURL", info, listener);
	}
}
