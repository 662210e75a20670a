package com.elravik.framework;

import com.elravik.Util.SdkHttpListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

public class Wrapper {
	private static final String LOG_TAG = "Wrapper";

	/** What a game registers with UserWrapper, IAPWrapper and ShareWrapper to receive each plugin's results. */
	public interface ResultListener {
		public void onResult(Object plugin, int code, String msg);
	}

	public static Hashtable<String, String> getDeveloperInfo() {
		return PluginHelper.getParamsInfo();
	}

	/**
	 * Sends fields as a form POST, off the main thread, to the server whose address the settings
	 * give under urlKey. The body, or onError when the server can't be reached or answers with an
	 * error status, comes back on the main thread.
	 */
	static void postForm(final String urlKey, Hashtable<String, String> fields, final SdkHttpListener listener) {
		final StringBuilder form = new StringBuilder();
		// Fields are joined exactly as LoginFileWrapper encodes them and are not escaped here.
		// Hashtable iteration decides their order.
		for (Map.Entry<String, String> field : LoginFileWrapper.getInstance().enCodeHashtable(fields).entrySet()) {
			// Example: an encoded {a=1, b=2} becomes "a=1&b=2" or "b=2&a=1", and an empty table
			// sends an empty body.
			form.append(form.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body = null;
				try {
					// A key missing from the settings makes new URL(null) throw, so the caller
					// gets onError.
					HttpURLConnection conn = (HttpURLConnection) new URL(getDeveloperInfo().get(urlKey)).openConnection();
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					try (OutputStream out = conn.getOutputStream()) {
						out.write(form.toString().getBytes("UTF-8"));
					}
					// Only a status below 400 reads the body. Any other status leaves body null
					// and ends in onError.
					if (conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
						StringBuilder text = new StringBuilder();
						try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
							for (String line; (line = in.readLine()) != null; ) {
								// Line breaks are dropped, so a body "a\nb" arrives as "ab".
								text.append(line);
							}
						}
						body = text.toString();
					}
				} catch (Exception e) {
					PluginHelper.LogE(LOG_TAG, urlKey + " request failed", e);
				}
				final String response = body;
				// Both outcomes are posted, so the listener never runs on this network thread.
				PluginWrapper.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (response == null) {
							listener.onError();
						} else {
							listener.onResponse(response);
						}
					}
				});
			}
		}).start();
	}
}
