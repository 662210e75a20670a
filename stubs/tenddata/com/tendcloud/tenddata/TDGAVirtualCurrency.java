/*
 * Stand-in for the TalkingData game analytics SDK, which no package registry serves. It keeps
 * only the members the plugins call and writes each call with its arguments to android.util.Log
 * under the tag "TalkingData", so that a run shows what the game reported.
 */
package com.tendcloud.tenddata;

public class TDGAVirtualCurrency {
	public static void onChargeRequest(String orderId, String iapId, double currencyAmount, String currencyType,
			double virtualCurrencyAmount, String paymentType) {
		TalkingDataGA.log("onChargeRequest", orderId, iapId, currencyAmount, currencyType, virtualCurrencyAmount, paymentType);
	}

	public static void onChargeSuccess(String orderId) {
		TalkingDataGA.log("onChargeSuccess", orderId);
	}

	public static void onReward(double virtualCurrencyAmount, String reason) {
		TalkingDataGA.log("onReward", virtualCurrencyAmount, reason);
	}
}
