/*
 * Drives UserWxpay through init, WeChat login, reuse of a saved token, logout and failed logins
 * under Robolectric, against a LoginServer run locally at the LoginServerURL setting. Each test
 * builds the user through initedUser and plays WeChat's side with TestGame.installWeChat and
 * WxpayWrapper.loginResult. It then reads the plugin's callbacks, given as "code message" strings,
 * from game.results through game.await. For a code C the server returns openid_C and gives uid
 * 10001 to the first openid it sees. Its ext text, "login by code" or "login by refresh_token",
 * comes back as the login callback.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elravik.stubs.LoginServer;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserWxpayTest {
	/**
	 * A new server is started before each test, so refresh tokens and uids issued in one test
	 * never reach another.
	 */
	private HttpServer loginServer;
	private TestGame game;

	@Before
	public void setUp() throws Exception {
		loginServer = new LoginServer().start(PluginHelper.getParamsInfo().get("LoginServerURL"));
		game = new TestGame();
	}

	@After
	public void tearDown() {
		loginServer.stop(0);
	}

	/**
	 * Constructing the user reports one init callback; clearing the results afterwards makes each
	 * test's await counts start from zero.
	 */
	private UserWxpay initedUser() throws Exception {
		UserWxpay user = new UserWxpay(game.activity);
		assertEquals(Arrays.asList("0 init success"), game.await(1));
		game.results.clear();
		return user;
	}

	/**
	 * Builds a request from what was last sent to WeChat so the test can check the scope the
	 * plugin asked for.
	 */
	private static String authScope() {
		return new SendAuth.Req(TestGame.sentToWeChat()).scope;
	}

	@Test
	public void initRegistersTheSettingsAppId() throws Exception {
		initedUser();
		assertEquals("wx1234567890abcdef", WxpayWrapper.getInstance().getAppId());
		assertTrue(WxpayWrapper.getInstance().isInited());
	}

	@Test
	public void loginThroughWeChatThenAgainWithTheSavedToken() throws Exception {
		TestGame.installWeChat();
		UserWxpay user = initedUser();
		user.login();
		assertEquals("snsapi_userinfo", authScope());
		// Code C1 becomes openid_C1 at the server and, as the first openid seen, gets uid 10001.
		WxpayWrapper.getInstance().loginResult(0, "C1");
		assertEquals(Arrays.asList("2 login by code"), game.await(1));
		assertTrue(user.isLogined());
		assertEquals("10001", user.getUserID());
		JSONObject info = new JSONObject(user.getUserInfo());
		assertEquals(0, info.getInt("result"));
		assertEquals("openid_C1", info.getString("uid"));
		assertEquals("Player openid_C1", info.getString("nickName"));
		assertEquals(1, info.getInt("isVip"));

		// The second login sends the stored refresh token with no code; the server swaps it for a
		// new token and keeps the uid, and no request goes to WeChat.
		user.login();
		assertEquals(Arrays.asList("2 login by code", "2 login by refresh_token"), game.await(2));
		assertNull(TestGame.sentToWeChat());
		assertEquals("10001", user.getUserID());
	}

	@Test
	public void aRefusedSavedTokenIsClearedAndWeChatAskedAgain() throws Exception {
		TestGame.installWeChat();
		UserWxpay user = initedUser();
		// The server never issued this token, so it answers with error wxpay40030; the file is
		// then expected to be emptied and a new auth request sent, with no callback.
		LoginFileWrapper.getInstance().saveToFile("stale");
		user.login();
		// The refusal is handled after login returns, so the test polls until the file is empty.
		TestGame.until(() -> LoginFileWrapper.getInstance().getFileContent() == null);
		assertNull(LoginFileWrapper.getInstance().getFileContent());
		assertEquals("snsapi_userinfo", authScope());
		assertEquals(Arrays.asList(), game.results);
	}

	@Test
	public void failedLogins() throws Exception {
		UserWxpay user = initedUser();
		user.login();
		assertEquals(Arrays.asList("5 wx app is not installed"), game.await(1));
		assertEquals(0, user.isWXAppInstalled());
		// WeChat is installed but reports only the minimum API level, which the plugin treats as
		// unsupported.
		TestGame.installWeChat(Build.MIN_SDK_INT);
		user.login();
		// Results build up across calls, so this count includes the earlier entry.
		game.await(2);
		assertEquals(0, user.isWXAppInstalled());

		TestGame.installWeChat();
		user.login();
		TestGame.sentToWeChat();
		// These three results are a cancel, a failure and a success without a code; the last
		// reaches the server with neither code nor refresh_token and gets wxpay41001.
		WxpayWrapper.getInstance().loginResult(1, null);
		WxpayWrapper.getInstance().loginResult(2, null);
		WxpayWrapper.getInstance().loginResult(0, null);
		game.await(5);
		// With the server stopped, the next code exchange cannot connect and is reported as a
		// getAccessToken error.
		loginServer.stop(0);
		WxpayWrapper.getInstance().loginResult(0, "C2");
		assertEquals(Arrays.asList("5 wx app is not installed",
				"5 isWXAppSupportAPI=false;getWXAppSupportAPI=" + Build.MIN_SDK_INT, "6 login cancel", "5 login fail",
				"5 error_no=wxpay41001error=code or refresh_token missing", "5 getAccessToken onError"), game.await(6));
		assertFalse(user.isLogined());
	}

	@Test
	public void logoutClearsTheSavedToken() throws Exception {
		TestGame.installWeChat();
		UserWxpay user = initedUser();
		user.login();
		TestGame.sentToWeChat();
		WxpayWrapper.getInstance().loginResult(0, "C3");
		game.await(1);
		user.logout();
		assertEquals(Arrays.asList("2 login by code", "7 logout success"), game.await(2));
		assertFalse(user.isLogined());
		assertNull(LoginFileWrapper.getInstance().getFileContent());
	}

	@Test
	public void stateBeforeLoginAndWhatThePluginSupports() throws Exception {
		TestGame.installWeChat();
		UserWxpay user = initedUser();
		// Before any login, the user info carries result -1.
		assertEquals(-1, new JSONObject(user.getUserInfo()).getInt("result"));
		assertEquals(1, user.isWXAppInstalled());
		assertEquals(Build.SDK_INT, user.getWXAppSupportAPI());
		assertTrue(user.isSupportFunction("logout"));
		assertFalse(user.isSupportFunction("pay"));
		assertEquals("387", user.getPluginId());
		assertEquals("2.1.4_5.1.0", user.getPluginVersion());
		assertEquals("5.1.0", user.getSDKVersion());
	}
}
