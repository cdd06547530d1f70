package com.oblevan.api.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The local server that the browser is redirected to at the end of a login. It hands the
 * authorization code of the redirect whose state matches to the waiting login.
 */
public class HttpCallbackServer {

	/**
	 * Read and written only inside the two synchronized static methods.
	 */
	private static HttpServer server;

	public static synchronized CompletableFuture<String> startAsync(String state, int port) throws IOException {
		CompletableFuture<String> codeFuture = new CompletableFuture<String>();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
			// An error parameter wins over the state check, and the code is taken only when the
			// state equals the one given to startAsync; a missing state yields null, which never
			// equals it.
			if (params.containsKey("error")) {
				answer(exchange, 400, "Login failed: " + params.get("error"));
				codeFuture.completeExceptionally(new IOException("Login failed: " + params.get("error")));
			} else if (!state.equals(params.get("state"))) {
				answer(exchange, 400, "Login failed: the state does not match.");
				codeFuture.completeExceptionally(new IOException("Login failed: the state does not match."));
			} else {
				answer(exchange, 200, "Login complete. You can close this window.");
				// A redirect that carries no code completes the future with null.
				codeFuture.complete(params.get("code"));
			}
		});
		server.start();
		return codeFuture;
	}

	public static synchronized void stopServer() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * Puts the text in a minimal HTML page; the length sent is the UTF-8 byte count, not the
	 * character count.
	 */
	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	/**
	 * Splits on "&" and on each pair's first "=", and decodes both sides; for example,
	 * "code=a%2Bb&state" gives code "a+b" and state "". A repeated name keeps its last value.
	 */
	private static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}
