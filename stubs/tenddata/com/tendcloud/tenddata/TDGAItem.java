/*
 * Stand-in for the TalkingData game analytics SDK, which no package registry serves. It keeps
 * only the members the plugins call and writes each call with its arguments to android.util.Log
 * under the tag "TalkingData", so that a run shows what the game reported.
 */
package com.tendcloud.tenddata;

public class TDGAItem {
	public static void onPurchase(String item, int itemNumber, double priceInVirtualCurrency) {
		TalkingDataGA.log("onPurchase", item, itemNumber, priceInVirtualCurrency);
	}

	public static void onUse(String item, int itemNumber) {
		TalkingDataGA.log("onUse", item, itemNumber);
	}
}
