/*
 * A login plugin: starts login, reports login state and user id, and which functions it supports.
 */
package com.elravik.framework;

public interface InterfaceUser {
	public void login();
	public boolean isLogined();
	public String getUserID();
	public boolean isSupportFunction(String fName);
	public void setDebugMode(boolean debug);
	public String getPluginId();
	public String getPluginVersion();
	public String getSDKVersion();
}
