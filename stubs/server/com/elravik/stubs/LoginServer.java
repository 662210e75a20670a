/*
 * Stand-in for the game's login server, a sign-in service that is not rebuilt here. It exchanges a
 * WeChat auth code, or a refresh token that it issued, for the user's info, a uid and a new refresh
 * token, as WxpayWrapper.getAccessToken reads the answer.
 */
package com.elravik.stubs;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginServer extends FormServer {
	private final Map<String, String> openIdByRefreshToken = new ConcurrentHashMap<String, String>();
	private final Map<String, String> uidByOpenId = new ConcurrentHashMap<String, String>();

	@Override
	synchronized JSONObject answer(Map<String, String> form) throws JSONException {
		String code = form.get("code");
		String refreshToken = form.get("refresh_token");
		String openId;
		if (code != null) {
			openId = "openid_" + code;
		} else if (refreshToken == null) {
			return fail("wxpay41001", "code or refresh_token missing");
		} else if ((openId = openIdByRefreshToken.remove(refreshToken)) == null) {
			return fail("wxpay40030", "invalid refresh_token");
		}
		String newToken = UUID.randomUUID().toString();
		openIdByRefreshToken.put(newToken, openId);
		uidByOpenId.putIfAbsent(openId, String.valueOf(10001 + uidByOpenId.size()));
		JSONObject user = new JSONObject().put("openid", openId).put("nickname", "Player " + openId)
				.put("headimgurl", "http://localhost/avatar/" + openId).put("sex", 1).put("city", "Shenzhen")
				.put("language", "zh_CN").put("province", "Guangdong").put("country", "CN")
				.put("privilege", new JSONArray().put("chinaunicom")).put("unionid", "union_" + openId);
		return new JSONObject().put("status", "ok")
				.put("data", new JSONObject().put("user_info", user).put("refresh_token", newToken))
				.put("common", new JSONObject().put("uid", uidByOpenId.get(openId)))
				.put("ext", "login by " + (code != null ? "code" : "refresh_token"));
	}
}
