/*
 * A login's outcome, success or failure, each with code and message.
 */
package com.elravik.framework;

public interface ILoginCallback {
	public void onSuccessed(int code, String msg);
	public void onFailed(int code, String msg);
}
