/*
 * The calls an analytics plugin offers: session start and stop, debug and crash-capture switches,
 * error and event logging with optional string parameters, timed events, and version strings.
 */
package com.elravik.framework;

import java.util.Hashtable;

public interface InterfaceAnalytics {
	public void startSession();
	public void stopSession();
	public void setSessionContinueMillis(int millis);
	public void setCaptureUncaughtException(boolean isEnabled);
	public void setDebugMode(boolean bDebug);
	public void logError(String errorId, String message);
	public void logEvent(String eventId);
	public void logEvent(String eventId, Hashtable<String, String> paramMap);
	public void logTimedEventBegin(String eventId);
	public void logTimedEventEnd(String eventId);
	public String getSDKVersion();
	public String getPluginVersion();
}
