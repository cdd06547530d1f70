package com.oblevan.api.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblevan.api.IntegrationPointFactory;
import com.oblevan.api.response.APIException;
import com.oblevan.connect.StandIn;

import java.util.ArrayList;
import java.util.List;

import mks.util.LogListener;

import org.junit.Test;

public class MKSLoggerTest
{
	private final List<String> logged = new ArrayList<String>();

	@Test
	public void listenerReceivesTheMessagesItWants() throws Exception
	{
		IntegrationPointFactory.getLogger().addLogListener(new LogListener()
		{
			public void logMessage(Class klass, Object oid, String category, int level, Object text, String text2)
			{
				logged.add(category + " " + text);
			}

			public void logException(Class klass, Object oid, String category, int level, Object text, Throwable t)
			{
				logged.add(klass.getSimpleName() + " " + category + " " + text);
			}

			public boolean willLogMessage(String category, int level)
			{
				return category.equals("ERROR");
			}

			public boolean willLogException(String category, int level)
			{
				return true;
			}
		});

		try
		{
			StandIn.point().createSSOSession(null, " ", "secret", "openid", StandIn.tokenURL()).createCmdRunner();
			fail("Expected APIException");
		}
		catch (APIException e)
		{
			assertTrue(e.getSourceException() instanceof IllegalArgumentException);
		}
		String message = "Validation failure : Client Id must not be null or Empty String.";
		assertEquals(List.of("ERROR " + message, "ERROR Exception occurred during token generation : " + message,
				"UserApplicationSSOSessionImpl API " + message), logged);
	}
}
