/*
 * Exercises IAPOnlineWxpay against an order server started at the OrderServerURL setting for the
 * given app id. Tests cover a payment that reaches WeChat with the server's prepay and a signed
 * request, each way a payment fails and the code it reports, and what the plugin tells about
 * WeChat and itself. setUp waits for the init result (code 5) and clears it, so each test sees
 * only its own results.
 */
package com.elravik.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elravik.stubs.OrderServer;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAPOnlineWxpayTest {
	private HttpServer orderServer;
	private TestGame game;
	private IAPOnlineWxpay iap;

	@Before
	public void setUp() throws Exception {
		orderServer = new OrderServer("wx1234567890abcdef").start(PluginHelper.getParamsInfo().get("OrderServerURL"));
		game = new TestGame();
		iap = new IAPOnlineWxpay(game.activity);
		assertEquals(Arrays.asList("5 init success"), game.await(1));
		game.results.clear();
	}

	@After
	public void tearDown() {
		orderServer.stop(0);
	}

	/**
	 * Starts from a product holding every order field and a role id; named keys are removed to
	 * build incomplete orders.
	 */
	private static Hashtable<String, String> product(String... without) {
		Hashtable<String, String> product = new Hashtable<String, String>();
		product.put("Product_Id", "gems60");
		product.put("Product_Name", "60 gems");
		product.put("Product_Price", "6");
		product.put("Product_Count", "1");
		product.put("Server_Id", "s1");
		product.put("Role_Id", "r1");
		for (String key : without) {
			product.remove(key);
		}
		return product;
	}

	@Test
	public void paymentGoesToWeChatWithTheServersPrepayAndItsAnswerReachesTheGame() throws Exception {
		TestGame.installWeChat();
		iap.payForProduct(product());
		// The order id arrives only after the order server answers on a background thread, so the
		// main thread runs until it is set.
		TestGame.until(() -> !iap.getOrderId().isEmpty());
		assertEquals("EO100001", iap.getOrderId());
		PayReq req = new PayReq();
		req.fromBundle(TestGame.sentToWeChat());
		assertEquals("wx1234567890abcdef", req.appId);
		assertEquals("Sign=WXPay", req.packageValue);
		assertTrue(req.prepayId.startsWith("wx"));
		assertEquals(32, req.sign.length());
		// payResult hands WeChat's code and message on to the game's listener.
		IAPOnlineWxpay.payResult(0, "pay success");
		assertEquals(Arrays.asList("0 pay success"), game.results);
	}

	@Test
	public void failedPayments() throws Exception {
		ConnectivityManager network = (ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = network.getActiveNetworkInfo();
		// With no active network the plugin reports code 3 without contacting the server.
		shadowOf(network).setActiveNetworkInfo(null);
		iap.payForProduct(product());
		game.await(1);
		shadowOf(network).setActiveNetworkInfo(connected);
		// A missing Server_Id or Role_Id each reports code 4 with no request.
		iap.payForProduct(product("Server_Id"));
		iap.payForProduct(product("Role_Id"));
		game.await(3);
		// An empty value under IAPOnlineWxpay_NotifyURL makes the server reject the order, which
		// reaches the game as code 1 with the server's JSON.
		PluginHelper.getParamsInfo().put("IAPOnlineWxpay_NotifyURL", "");
		try {
			iap.payForProduct(product());
			game.await(4);
		} finally {
			// Removed in finally so the shared settings are left as they were.
			PluginHelper.getParamsInfo().remove("IAPOnlineWxpay_NotifyURL");
		}
		// With the server stopped, the failed request reports code 3 "onError", and no order id is
		// kept.
		orderServer.stop(0);
		iap.payForProduct(product());
		assertEquals(Arrays.asList("3 Network not available!", "4 something is null", "4 something is null",
				"1 {\"status\":\"fail\",\"data\":{\"error_no\":\"order40001\",\"error\":\"notify_url missing\"}}",
				"3 onError"), game.await(5));
		assertEquals("", iap.getOrderId());
	}

	@Test
	public void weChatStateAndWhatThePluginSupports() throws Exception {
		// WeChat's presence is answered as 0 or 1, and the API level comes from the OpenSDK
		// version installWeChat puts in WeChat's metadata.
		assertEquals(0, iap.isWXAppInstalled());
		TestGame.installWeChat();
		assertEquals(1, iap.isWXAppInstalled());
		assertEquals(Build.SDK_INT, iap.getWXAppSupportAPI());
		assertTrue(iap.isFunctionSupported("payForProduct"));
		assertFalse(iap.isFunctionSupported("refund"));
		assertEquals("387", iap.getPluginId());
		assertEquals("2.1.4_5.1.0", iap.getPluginVersion());
		assertEquals("5.1.0", iap.getSDKVersion());
	}
}
