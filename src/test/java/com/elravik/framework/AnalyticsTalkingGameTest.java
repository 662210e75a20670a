/*
 * Checks, under Robolectric, what AnalyticsTalkingGame passes to the TalkingData SDK, read back
 * from the log entries under the TalkingData tag. Each test first drains that log through
 * reported(), which also clears it, so later assertions see only calls made afterwards. Tests that
 * change DebugMode in the settings restore it in finally, because the settings table is one shared
 * object.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTalkingGameTest {
	private Activity activity;
	private AnalyticsTalkingGame analytics;

	@Before
	public void setUp() {
		// A fresh Activity and plugin for each test; construction itself already reports init.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		analytics = new AnalyticsTalkingGame(activity);
	}

	/** What reached the TalkingData stand-in since the last call. */
	private List<String> reported() {
		// Collects the messages in arrival order, then clears the log so the next call starts
		// empty.
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TalkingData")) {
			calls.add(item.msg);
		}
		ShadowLog.clear();
		return calls;
	}

	private static JSONObject json(String... keysAndValues) throws Exception {
		JSONObject info = new JSONObject();
		// Pairs consecutive arguments as key and value, so it expects an even count.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			info.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return info;
	}

	@Test
	public void constructionInitsWithTheSettingsAndDisablesVerboseLogOnlyOutOfDebugMode() {
		// With DebugMode left true, construction reports only init and leaves verbose logging on.
		assertEquals(Arrays.asList("init[TG-APP-ID, elravik]"), reported());
		PluginHelper.getParamsInfo().put("DebugMode", "false");
		try {
			new AnalyticsTalkingGame(activity);
			// Out of debug mode, verbose logging is disabled before init is called.
			assertEquals(Arrays.asList("setVerboseLogDisabled[]", "init[TG-APP-ID, elravik]"), reported());
		} finally {
			// Puts back the shared value so later tests still run in debug mode.
			PluginHelper.getParamsInfo().put("DebugMode", "true");
		}
	}

	@Test
	public void sessionReachesResumeAndPauseWithTheActivity() {
		reported();
		analytics.startSession();
		analytics.stopSession();
		// startSession and stopSession reach the SDK as onResume and onPause with the Activity.
		assertEquals(Arrays.asList("onResume[Activity]", "onPause[Activity]"), reported());
	}

	@Test
	public void eventValuesMarkedWithHashesArriveAsNumbers() {
		reported();
		analytics.logEvent("open");
		Hashtable<String, String> params = new Hashtable<String, String>();
		// Only ## followed by digits becomes a JSON number (##42 arrives as 42); a bare ## or a
		// non-numeric tail stays a string with its hashes, and an unmarked 42 stays a string.
		// logEvent without parameters sends null.
		params.put("level", "##42");
		params.put("empty", "##");
		params.put("word", "##abc");
		params.put("plain", "42");
		analytics.logEvent("win", params);
		assertEquals(Arrays.asList("onEvent[open, null]",
				"onEvent[win, {\"empty\":\"##\",\"level\":42,\"plain\":\"42\",\"word\":\"##abc\"}]"), reported());
	}

	@Test
	public void setAccountAppliesEveryFieldAndLaterCallsUpdateThatAccount() throws Exception {
		reported();
		// The first call sets the account u1 and then each field in turn; the test expects type 6
		// as TYPE1 and gender 1 as FEMALE. The second call, without an id, updates u1.
		analytics.setAccount(json("Account_Id", "u1", "Account_Type", "6", "Account_Name", "Ann", "Account_Level", "3",
				"Account_Gender", "1", "Account_Age", "20", "Server_Id", "s1"));
		analytics.setAccount(json("Account_Level", "4"));
		assertEquals(Arrays.asList("setAccount[u1]", "u1.setAccountType[TYPE1]", "u1.setAccountName[Ann]", "u1.setLevel[3]",
				"u1.setGender[FEMALE]", "u1.setAge[20]", "u1.setGameServer[s1]", "u1.setLevel[4]"), reported());
	}

	@Test
	public void setAccountWithoutAnAccountOrWithABadTypeStops() throws Exception {
		reported();
		// Without an earlier account, fields lacking Account_Id report nothing.
		analytics.setAccount(json("Account_Level", "4"));
		assertEquals(Arrays.asList(), reported());
		// A non-numeric Account_Type stops after setAccount, so the name is never applied.
		analytics.setAccount(json("Account_Id", "u2", "Account_Type", "x", "Account_Name", "Bo"));
		assertEquals(Arrays.asList("setAccount[u2]"), reported());
	}

	@Test
	public void chargesRewardsItemsAndMissionsReachTheSdk() throws Exception {
		reported();
		// Money amounts arrive as doubles (6 becomes 6.0) while purchase and use counts stay
		// whole. The charge request missing its other fields and the purchase with a fractional
		// count (1.5) report nothing. Levels and tasks both map to onBegin, onCompleted and
		// onFailed.
		analytics.onChargeRequest(json("Order_Id", "o1", "Product_Name", "Gems", "Currency_Amount", "6",
				"Currency_Type", "CNY", "Virtual_Currency_Amount", "60", "Payment_Type", "wxpay"));
		analytics.onChargeRequest(json("Order_Id", "o2"));
		analytics.onChargeSuccess("o1");
		analytics.onReward(json("Item_Count", "5", "Use_Reason", "quest"));
		analytics.onPurchase(json("Item_Id", "sword", "Item_Count", "2", "Virtual_Currency", "30"));
		analytics.onPurchase(json("Item_Id", "sword", "Item_Count", "1.5", "Virtual_Currency", "30"));
		analytics.onUse(json("Item_Id", "sword", "Item_Count", "1"));
		analytics.startLevel(json("Level_Id", "L1"));
		analytics.finishLevel("L1");
		analytics.failLevel(json("Level_Id", "L2", "Fail_Reason", "time"));
		analytics.startTask(json("Task_Id", "T1"));
		analytics.finishTask("T1");
		analytics.failTask(json("Task_Id", "T2", "Fail_Reason", "dead"));
		assertEquals(Arrays.asList("onChargeRequest[o1, Gems, 6.0, CNY, 60.0, wxpay]", "onChargeSuccess[o1]",
				"onReward[5.0, quest]", "onPurchase[sword, 2, 30.0]", "onUse[sword, 1]",
				"onBegin[L1]", "onCompleted[L1]", "onFailed[L2, time]", "onBegin[T1]", "onCompleted[T1]", "onFailed[T2, dead]"),
				reported());
	}

	@Test
	public void versionsSupportAndCallsWithoutCounterpart() {
		// The plugin version joins its own number and the SDK's with an underscore.
		assertEquals("3.2.15", analytics.getSDKVersion());
		assertEquals("2.0.3_3.2.15", analytics.getPluginVersion());
		// Support is matched by exact function name.
		assertTrue(analytics.isFunctionSupported("onReward"));
		assertFalse(analytics.isFunctionSupported("onRewards"));
		reported();
		// Calls with no SDK counterpart only log a debug message under the plugin's own tag and
		// send nothing to the SDK.
		analytics.logError("e1", "boom");
		analytics.logTimedEventBegin("t");
		List<ShadowLog.LogItem> debug = ShadowLog.getLogsForTag("AnalyticsTalkingGame");
		assertEquals(Log.DEBUG, debug.get(0).type);
		assertEquals("TalkingGame does not support logError", debug.get(0).msg);
		assertEquals("TalkingGame does not support logTimedEventBegin", debug.get(1).msg);
		assertEquals(Arrays.asList(), reported());
	}
}
