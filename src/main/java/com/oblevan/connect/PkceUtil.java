/*
 * Makes the random verifier and state of a login, and derives the S256 challenge from the
 * verifier.
 */
package com.oblevan.connect;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * The random values of a PKCE login (RFC 7636, method S256).
 */
final class PkceUtil
{
	private static final SecureRandom random = new SecureRandom();

	static String generateCodeVerifier()
	{
		return randomText();
	}

	static String generateState()
	{
		return randomText();
	}

	static String generateCodeChallenge(String verifier) throws NoSuchAlgorithmException
	{
		// US-ASCII covers the verifier, because base64url text is plain ASCII.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
	}

	private static String randomText()
	{
		// 32 random bytes encode to 43 base64url characters without padding, within the 43 to 128
		// that PKCE allows for a verifier.
		byte[] bytes = new byte[32];
		random.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
