package com.oblevan.connect;

import com.oblevan.api.IntegrationPointFactory;
import com.oblevan.api.oauth.OAuthTokenGenerationHelper;
import com.oblevan.api.util.APIVersion;

import stubs.StandInServer;

/**
 * Starts the stand-in server once for all tests, with a second OAuth client that signs in as
 * another user, and hands out secure integration points and tokens for it.
 */
public final class StandIn
{
	private static StandInServer server;

	public static synchronized int port() throws Exception
	{
		if (server == null)
		{
			server = StandInServer.start("--keystore", System.getProperty("javax.net.ssl.trustStore"),
					"--client", "apitest:secret", "--client", "other:secret2");
		}
		return server.getPort();
	}

	public static String tokenURL() throws Exception
	{
		return "https://localhost:" + port() + "/oauth/token";
	}

	public static IntegrationPointImpl point() throws Exception
	{
		return (IntegrationPointImpl) IntegrationPointFactory.getInstance()
				.createIntegrationPoint("localhost", port(), true, APIVersion.API_4_16);
	}

	public static String token(String client, String secret) throws Exception
	{
		return OAuthTokenGenerationHelper.getToken(client, secret, "openid", tokenURL());
	}
}
