package com.oblevan.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblevan.api.IntegrationPointFactory;
import com.oblevan.api.fedsso.SSOSession;
import com.oblevan.api.oauth.OAuthClient;
import com.oblevan.api.response.APIException;
import com.oblevan.api.server.HttpCallbackServer;
import com.oblevan.api.util.APIVersion;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class OAuthSessionTest
{
	@Test
	public void runnerGetsItsTokenFromClientSettings() throws Exception
	{
		SSOSession session = StandIn.point().createSSOSession(null, "apitest", "secret", "openid", StandIn.tokenURL());

		assertEquals(APIVersion.API_4_16, session.createCmdRunner().execute(new String[] {"api", "ping"}).getAPIVersion());
	}

	@Test
	public void interactiveLoginFreesTheCallbackPortWhenNoBrowserOpens() throws Exception
	{
		try
		{
			StandIn.point().createSSOSession(null).createCmdRunnerUserInteractive();
			fail("Expected APIException");
		}
		catch (APIException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error during authentication"));
		}
		assertTrue(UserApplicationSSOSessionImpl.PORT > 0);
		new ServerSocket(UserApplicationSSOSessionImpl.PORT, 0, InetAddress.getLoopbackAddress()).close();

		int closedPort = freePort();
		try
		{
			((IntegrationPointImpl) IntegrationPointFactory.getInstance()
					.createIntegrationPoint("localhost", closedPort, true, APIVersion.API_4_16))
					.createSSOSession(null).createCmdRunnerUserInteractive();
			fail("Expected APIException");
		}
		catch (APIException e)
		{
			assertEquals("Failed to load OIDC configuration. Cannot continue login", e.getMessage());
		}
	}

	@Test
	public void codeFromTheCallbackIsExchangedForAToken() throws Exception
	{
		String base = "https://localhost:" + StandIn.port();
		int port = freePort();
		OAuthClient client = new OAuthClient("api-client", "http://localhost:" + port + "/callback",
				base + "/oauth/authorize", base + "/oauth/token", "openid");
		String verifier = PkceUtil.generateCodeVerifier();
		String state = PkceUtil.generateState();
		CompletableFuture<String> code = HttpCallbackServer.startAsync(state, port);
		try
		{
			// What the browser does: follow the sign-in service's redirect to the callback.
			HttpURLConnection authorize = (HttpURLConnection) new URL(
					client.buildAuthUrl(PkceUtil.generateCodeChallenge(verifier), state)).openConnection();
			authorize.setInstanceFollowRedirects(false);
			assertEquals(302, authorize.getResponseCode());
			HttpURLConnection callback = (HttpURLConnection) new URL(authorize.getHeaderField("Location")).openConnection();
			assertEquals(200, callback.getResponseCode());

			try
			{
				client.exchangeCodeForToken("wrong-code", verifier);
				fail("Expected APIException");
			}
			catch (APIException e)
			{
				assertTrue(e.getMessage(), e.getMessage().contains("invalid_grant"));
			}
			String token = client.exchangeCodeForToken(code.get(5, TimeUnit.SECONDS), verifier);
			StandIn.point().createSSOSession(null).createCmdRunner(token).execute(new String[] {"api", "ping"});
		}
		finally
		{
			HttpCallbackServer.stopServer();
		}
	}

	private static int freePort() throws Exception
	{
		try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress()))
		{
			return probe.getLocalPort();
		}
	}
}
