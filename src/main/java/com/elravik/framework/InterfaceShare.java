/*
 * A share plugin: shares the given fields, with a debug switch and versions.
 */
package com.elravik.framework;

import java.util.Hashtable;

public interface InterfaceShare {
	public void share(Hashtable<String, String> info);
	public void setDebugMode(boolean bDebug);
	public String getPluginVersion();
	public String getSDKVersion();
}
