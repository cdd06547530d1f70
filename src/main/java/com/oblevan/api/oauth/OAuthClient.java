/*
 * Carries out the two HTTP steps of a browser login. buildAuthUrl makes the authorization URL with
 * a PKCE challenge and a state. exchangeCodeForToken posts the code that comes back, with the
 * matching verifier, to the token endpoint. Both requests send the redirect URI, and OAuth
 * requires the two values to be the same, so setRedirectUri belongs before buildAuthUrl.
 */
package com.oblevan.api.oauth;

import com.oblevan.api.response.APIException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The client side of an OAuth authorization-code login with PKCE: builds the URL that the
 * browser opens, and exchanges the code that comes back for an access token.
 */
public class OAuthClient {

	private final String clientId;
	/**
	 * Not final, so setRedirectUri can replace it after construction.
	 */
	private String redirectUri;
	private final String authEndpoint;
	private final String tokenEndpoint;
	private final String scope;

	public OAuthClient(String clientId, String redirectUri, String authEndpoint, String tokenEndpoint, String scope) {
		this.clientId = clientId;
		this.redirectUri = redirectUri;
		this.authEndpoint = authEndpoint;
		this.tokenEndpoint = tokenEndpoint;
		this.scope = scope;
	}

	public void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}

	/**
	 * Each value is URL-encoded. The method is fixed at S256, so codeChallenge must be the
	 * base64url SHA-256 of the verifier that is later passed to exchangeCodeForToken.
	 */
	public String buildAuthUrl(String codeChallenge, String state) {
		return authEndpoint + "?response_type=code"
				+ "&client_id=" + encode(clientId)
				+ "&redirect_uri=" + encode(redirectUri)
				+ "&scope=" + encode(scope)
				+ "&state=" + encode(state)
				+ "&code_challenge=" + encode(codeChallenge)
				+ "&code_challenge_method=S256";
	}

	/**
	 * Posts a form-encoded authorization_code grant and returns the access_token field of the JSON
	 * answer.
	 */
	public String exchangeCodeForToken(String code, String codeVerifier) throws IOException, APIException {
		String body = "grant_type=authorization_code"
				+ "&code=" + encode(code)
				+ "&redirect_uri=" + encode(redirectUri)
				+ "&client_id=" + encode(clientId)
				+ "&code_verifier=" + encode(codeVerifier);
		byte[] payload = body.getBytes(StandardCharsets.UTF_8);

		HttpURLConnection conn = (HttpURLConnection) new URL(tokenEndpoint).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Sends a Content-Length of the UTF-8 byte count instead of buffering or chunking the
			// body.
			conn.setFixedLengthStreamingMode(payload.length);
			try (OutputStream os = conn.getOutputStream()) {
				os.write(payload);
			}
			int status = conn.getResponseCode();
			// For a non-2xx status getInputStream throws, so the error stream is read instead; it
			// can be null, and then "{}" stands for the body.
			InputStream in = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
			String content = in == null ? "{}" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			JSONObject json = new JSONObject(content);
			// The message uses the OAuth error and error_description fields when present; for
			// example, status 400 with no body gives "Token exchange failed: HTTP 400 ".
			if (status < 200 || status >= 300) {
				throw new APIException("Token exchange failed: " + json.optString("error", "HTTP " + status)
						+ " " + json.optString("error_description", ""));
			}
			// getString throws JSONException, which is unchecked, when the answer has no
			// access_token.
			return json.getString("access_token");
		} finally {
			// Runs on success and on every failure, so the connection is always let go.
			conn.disconnect();
		}
	}

	/**
	 * Form encoding, which turns a space into "+" and "/" into "%2F".
	 */
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
