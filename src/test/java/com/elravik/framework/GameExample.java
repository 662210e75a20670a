package com.elravik.framework;

import android.app.Activity;
import android.os.Bundle;

import com.elravik.stubs.LoginServer;
import com.elravik.stubs.OrderServer;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The game's part, as one short example; not a test. It runs on Robolectric with the login and
 * order server stand-ins and WeChat present, and prints what the game's listeners receive:
 *
 *     mvn -B -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	/** The game's Activity: it registers its result listeners and creates the plugins. */
	public static class GameActivity extends Activity {
		AnalyticsTalkingGame analytics;
		UserWxpay user;
		IAPOnlineWxpay iap;
		ShareWxpay share;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Listeners are registered before the plugins are created, because creating
			// IAPOnlineWxpay already reports "5 init success".
			UserWrapper.setResultListener((plugin, code, msg) -> System.out.println("login result " + code + " " + msg));
			IAPWrapper.setResultListener((plugin, code, msg) -> System.out.println("pay result " + code + " " + msg));
			ShareWrapper.setResultListener((plugin, code, msg) -> System.out.println("share result " + code + " " + msg));
			analytics = new AnalyticsTalkingGame(this);
			user = new UserWxpay(this);
			iap = new IAPOnlineWxpay(this);
			share = new ShareWxpay(this);
		}
	}

	@Test
	public void run() throws Exception {
		Hashtable<String, String> settings = PluginHelper.getParamsInfo();
		// Both servers listen at the addresses the settings give, so the plugins reach them
		// without any change.
		HttpServer loginServer = new LoginServer().start(settings.get("LoginServerURL"));
		// The order server signs with the same WeChat app id that the plugins read.
		HttpServer orderServer = new OrderServer(settings.get("WXAppId")).start(settings.get("OrderServerURL"));
		// WeChat is installed before the Activity creates the plugins that talk to it.
		TestGame.installWeChat();
		GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
		// This runs what the plugins posted to the main thread while they were being created.
		TestGame.idle();

		game.analytics.startSession();
		game.analytics.logEvent("level_up", TestGame.table("level", "##7", "hero", "knight"));
		for (ShadowLog.LogItem call : ShadowLog.getLogsForTag("TalkingData")) {
			System.out.println("TalkingData got " + call.msg);
		}

		game.user.login();
		System.out.println("WeChat asked to log in, scope " + new SendAuth.Req(TestGame.sentToWeChat()).scope);
		// What the game's WXEntryActivity does with WeChat's answer, an auth code.
		WxpayWrapper.getInstance().loginResult(0, "example-auth-code");
		// Login finishes only after the login server answers on another thread, so the main thread
		// is run until then.
		TestGame.until(game.user::isLogined);
		System.out.println("getUserInfo() " + game.user.getUserInfo());

		game.iap.payForProduct(TestGame.table("Product_Id", "gems60", "Product_Name", "60 gems", "Product_Price", "6",
				"Product_Count", "1", "Server_Id", "s1"));
		// The order id arrives once the order server answers, and the pay request to WeChat
		// follows it.
		TestGame.until(() -> !game.iap.getOrderId().isEmpty());
		PayReq pay = new PayReq();
		pay.fromBundle(TestGame.sentToWeChat());
		System.out.println("order id " + game.iap.getOrderId() + ", WeChat asked to pay prepay " + pay.prepayId);

		game.share.share(TestGame.table("shareTo", "0", "mediaType", "0", "text", "Join me in the game!"));
		SendMessageToWX.Req shared = new SendMessageToWX.Req(TestGame.sentToWeChat());
		System.out.println("WeChat asked to share \"" + ((WXTextObject) shared.message.mediaObject).text + "\"");
		// What the game's WXEntryActivity does with WeChat's answer to the share.
		ShareWxpay.shareResult(0, "share success");

		game.analytics.stopSession();
		// Delay 0 closes the servers at once and frees their ports.
		loginServer.stop(0);
		orderServer.stop(0);
	}
}
