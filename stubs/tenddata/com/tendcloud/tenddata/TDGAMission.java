/*
 * Stand-in for the TalkingData game analytics SDK, which no package registry serves. It keeps
 * only the members the plugins call and writes each call with its arguments to android.util.Log
 * under the tag "TalkingData", so that a run shows what the game reported.
 */
package com.tendcloud.tenddata;

public class TDGAMission {
	public static void onBegin(String missionId) {
		TalkingDataGA.log("onBegin", missionId);
	}

	public static void onCompleted(String missionId) {
		TalkingDataGA.log("onCompleted", missionId);
	}

	public static void onFailed(String missionId, String cause) {
		TalkingDataGA.log("onFailed", missionId, cause);
	}
}
