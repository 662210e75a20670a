package com.elravik.framework;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.constants.Build;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's side in the tests: a fresh plugin state, an Activity, listeners that collect every
 * result as "code msg", and WeChat as the host app.
 */
class TestGame {
	final List<String> results = new ArrayList<String>();
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	TestGame() throws Exception {
		// Clearing WxpayWrapper's single instance makes each test build it afresh around its own
		// Activity.
		Field instance = WxpayWrapper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// LoginFileWrapper is released for the same reason.
		LoginFileWrapper.release();
		// Each result is recorded as "code msg", for example "0 pay success".
		Wrapper.ResultListener listener = (plugin, code, msg) -> results.add(code + " " + msg);
		UserWrapper.setResultListener(listener);
		IAPWrapper.setResultListener(listener);
		ShareWrapper.setResultListener(listener);
	}

	static Hashtable<String, String> table(String... keysAndValues) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			table.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return table;
	}

	/** Installs WeChat with the signing certificate and the OpenSDK version and pay entry that the SDK reads. */
	static void installWeChat() throws Exception {
		installWeChat(Build.SDK_INT);
	}

	static void installWeChat(int openSdkVersion) throws Exception {
		// The certificate is read from the SDK itself, so the installed WeChat passes the SDK's
		// signature check.
		Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		weChat.signatures = new Signature[] { new Signature((String) signature.get(null)) };
		weChat.applicationInfo = new ApplicationInfo();
		weChat.applicationInfo.packageName = weChat.packageName;
		weChat.applicationInfo.metaData = new Bundle();
		// getWXAppSupportAPI reports this value.
		weChat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", openSdkVersion);
		weChat.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "WXPayEntry");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
	}

	/** The extras of the next request that reached WeChat, or null when none did. */
	static Bundle sentToWeChat() {
		// Requests to WeChat go out through the main looper, so it is run first.
		idle();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : intent.getExtras();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until done holds, or five seconds have passed. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// This polls every 5 ms and runs the main thread each time so posted results land. After
		// five seconds it gives up silently and leaves the failure to the caller's assert.
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			idle();
			Thread.sleep(5);
		}
		// One last run catches anything posted as done became true.
		idle();
	}

	/**
	 * This returns the live list, which can be shorter than count when time ran out.
	 */
	List<String> await(int count) throws InterruptedException {
		until(() -> results.size() >= count);
		return results;
	}
}
