/*
 * Shared part of the login and order server stand-ins: a small JDK HTTP server at the address the
 * settings give, reading form posts and answering with JSON computed from them.
 */
package com.elravik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract class FormServer implements HttpHandler {
	/** Serves this stand-in at url's host, port and path until the returned server is stopped. */
	public HttpServer start(String url) throws IOException {
		URI uri = URI.create(url);
		HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext(uri.getPath(), this);
		server.start();
		return server;
	}

	abstract JSONObject answer(Map<String, String> form) throws JSONException;

	static JSONObject fail(String errorNo, String error) throws JSONException {
		return new JSONObject().put("status", "fail")
				.put("data", new JSONObject().put("error_no", errorNo).put("error", error));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		try {
			byte[] json = answer(form).toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, json.length);
			exchange.getResponseBody().write(json);
		} catch (JSONException e) {
			exchange.sendResponseHeaders(500, -1);
		}
		exchange.close();
	}
}
