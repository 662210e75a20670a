/*
 * Receives a server reply: the body through onResponse, or onError on failure.
 */
package com.elravik.Util;

public interface SdkHttpListener {
	public void onResponse(String response);
	public void onError();
}
