/*
 * Stand-in for the TalkingData game analytics SDK, which no package registry serves. It keeps
 * only the members the plugins call and writes each call with its arguments to android.util.Log
 * under the tag "TalkingData", so that a run shows what the game reported.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public class TalkingDataGA {
	static final String TAG = "TalkingData";

	static void log(String call, Object... args) {
		Log.i(TAG, call + Arrays.toString(args));
	}

	public static void setVerboseLogDisabled() {
		log("setVerboseLogDisabled");
	}

	public static void init(Context context, String appId, String channelId) {
		log("init", appId, channelId);
	}

	public static void onResume(Activity activity) {
		log("onResume", activity.getClass().getSimpleName());
	}

	public static void onPause(Activity activity) {
		log("onPause", activity.getClass().getSimpleName());
	}

	/** The map is written as JSON, so text stands in quotes and a number without. */
	public static void onEvent(String eventId, Map<String, Object> eventData) {
		log("onEvent", eventId, eventData == null ? null : new JSONObject(eventData));
	}
}
