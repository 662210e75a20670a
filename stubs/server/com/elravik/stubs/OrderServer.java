/*
 * Stand-in for the game's order server, a billing service that is not rebuilt here. It creates an
 * order and a signed WeChat Pay prepay for it, as IAPOnlineWxpay reads the answer; it never
 * answers that anything was paid.
 */
package com.elravik.stubs;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderServer extends FormServer {
	private static final String[] ORDER_FIELDS = { "plugin_id", "product_id", "product_name", "product_price",
			"product_count", "server_id", "role_id", "notify_url" };
	private static final String PARTNER_ID = "1900000109";
	private static final String MERCHANT_KEY = "stand-in merchant key";
	private final AtomicInteger orderCount = new AtomicInteger();
	private final String appId;

	/** appId: the WeChat app that the merchant account pays for. */
	public OrderServer(String appId) {
		this.appId = appId;
	}

	@Override
	JSONObject answer(Map<String, String> form) throws JSONException {
		for (String field : ORDER_FIELDS) {
			if (form.get(field) == null || form.get(field).isEmpty()) {
				return fail("order40001", field + " missing");
			}
		}
		String orderId = "EO" + (100000 + orderCount.incrementAndGet());
		Map<String, String> prepay = new TreeMap<String, String>();
		prepay.put("appid", appId);
		prepay.put("partnerid", PARTNER_ID);
		prepay.put("prepayid", "wx" + UUID.randomUUID().toString().replace("-", ""));
		prepay.put("noncestr", UUID.randomUUID().toString().replace("-", ""));
		prepay.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		prepay.put("package", "Sign=WXPay");
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> entry : prepay.entrySet()) {
			signed.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
		}
		prepay.put("sign", md5(signed.append("key=").append(MERCHANT_KEY).toString()));
		return new JSONObject().put("status", "ok").put("data", new JSONObject().put("order_id", orderId)
				.put("channel_product_id", "wxpay_" + form.get("product_id"))
				.put("order_expand", new JSONObject().put("status", "ok").put("result", new JSONObject(prepay))));
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032X", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
