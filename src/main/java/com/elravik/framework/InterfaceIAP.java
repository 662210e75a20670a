/*
 * A payment plugin: starts a purchase from product fields and reports order id and versions.
 */
package com.elravik.framework;

import java.util.Hashtable;

public interface InterfaceIAP {
	public void payForProduct(Hashtable<String, String> productInfo);
	public String getOrderId();
	public void setDebugMode(boolean bDebug);
	public String getPluginId();
	public String getPluginVersion();
	public String getSDKVersion();
}
