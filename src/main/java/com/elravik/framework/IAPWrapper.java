package com.elravik.framework;

import android.content.Context;
import android.text.TextUtils;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;
import java.util.Locale;

public class IAPWrapper {
	/**
	 * Each of these must be present and non-empty in productInfo, or getOrderInfo returns null.
	 */
	private static final String[] ORDER_KEYS = { "Product_Id", "Product_Name", "Product_Price", "Product_Count", "Server_Id" };
	private static Wrapper.ResultListener sListener = null;

	public static void setResultListener(Wrapper.ResultListener listener) {
		sListener = listener;
	}

	/**
	 * A result that arrives before any listener is set is dropped, not queued.
	 */
	public static void onPayResult(InterfaceIAP plugin, int code, String msg) {
		if (sListener != null) {
			sListener.onResult(plugin, code, msg);
		}
	}

	/**
	 * The order's fields, named in lower case (Product_Id as product_id), and role_id; null when
	 * the role or one of ORDER_KEYS is missing.
	 */
	public static Hashtable<String, String> getOrderInfo(Hashtable<String, String> productInfo, String roleId) {
		if (TextUtils.isEmpty(roleId)) {
			return null;
		}
		Hashtable<String, String> orderInfo = new Hashtable<String, String>();
		for (String key : ORDER_KEYS) {
			String value = productInfo.get(key);
			if (TextUtils.isEmpty(value)) {
				return null;
			}
			// Locale.ROOT keeps the keys the same on every device, even under locales with their
			// own case rules, such as Turkish dotless i.
			orderInfo.put(key.toLowerCase(Locale.ROOT), value);
		}
		orderInfo.put("role_id", roleId);
		return orderInfo;
	}

	/** A notify address that the settings give as <plugin class>_NotifyURL replaces url. */
	public static String replaceNotifyURL(Class<?> pluginClass, String url) {
		String notifyUrl = PluginHelper.getParamsInfo().get(pluginClass.getSimpleName() + "_NotifyURL");
		// Only an absent key keeps url. A present but empty value still replaces it.
		return notifyUrl == null ? url : notifyUrl;
	}

	/**
	 * context is not used. The fields go to the address under OrderServerURL, and the answer
	 * reaches listener on the main thread.
	 */
	public static void getPayOrderId(Context context, Hashtable<String, String> orderInfo, SdkHttpListener listener) {
		Wrapper.postForm("OrderServerURL", orderInfo, listener);
	}
}
