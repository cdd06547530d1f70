package com.oblevan.api.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.oblevan.connect.StandIn;

import org.junit.Test;

public class OAuthTokenGenerationHelperTest
{
	@Test
	public void tokenIsKeptWhileItIsValid() throws Exception
	{
		String token = OAuthTokenGenerationHelper.getToken("apitest", "secret", "openid", StandIn.tokenURL());
		assertFalse(token.isBlank());

		// Nothing listens there: only the cached token can answer.
		assertEquals(token, OAuthTokenGenerationHelper.getToken("apitest", "secret", "openid", "https://localhost:1/oauth/token"));
	}

	@Test
	public void blankClientIdAndWrongSecretFail() throws Exception
	{
		try
		{
			OAuthTokenGenerationHelper.getToken(" ", "secret", "openid", StandIn.tokenURL());
			fail("Expected IllegalArgumentException");
		}
		catch (IllegalArgumentException e)
		{
			assertEquals("Validation failure : Client Id must not be null or Empty String.", e.getMessage());
		}
		try
		{
			OAuthTokenGenerationHelper.getToken("intruder", "wrong", "openid", StandIn.tokenURL());
			fail("Expected an exception");
		}
		catch (IllegalArgumentException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			assertEquals("Access Token is not generated. Please verify configured properties.", e.getMessage());
		}
	}
}
