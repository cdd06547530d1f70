package com.oblevan.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.oblevan.api.Command;
import com.oblevan.api.IntegrationPointFactory;
import com.oblevan.api.Option;
import com.oblevan.api.fedsso.SSOCmdRunner;
import com.oblevan.api.fedsso.SSOSession;
import com.oblevan.api.response.APIConnectionException;
import com.oblevan.api.response.APIException;
import com.oblevan.api.response.ApplicationRuntimeException;
import com.oblevan.api.response.InvalidCommandRunnerStateException;
import com.oblevan.api.response.InterruptedException;
import com.oblevan.api.response.InvalidIntegrationPointException;
import com.oblevan.api.response.Response;
import com.oblevan.api.response.fedsso.ConnectionNotSecureException;
import com.oblevan.api.response.fedsso.InvalidTokenConnectFailedException;
import com.oblevan.api.util.APIVersion;
import com.oblevan.api.util.ResponseUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Test;

public class SSOSessionTest
{
	private IntegrationPointImpl point;
	private SSOSession session;
	private String token;

	@Before
	public void setUp() throws Exception
	{
		point = StandIn.point();
		session = point.createSSOSession(null);
		token = StandIn.token("apitest", "secret");
	}

	@Test
	public void runnerRunsCommandAndSessionReleases() throws Exception
	{
		SSOCmdRunner runner = session.createCmdRunner(token);
		Command command = new Command("im", "viewissue");
		command.addSelection("1");
		command.addOption(new Option("fields", "ID"));
		command.addSelection("2");

		Response response = runner.execute(command);

		assertEquals(APIVersion.API_4_16, response.getAPIVersion());
		assertEquals("ID", response.getWorkItem("2").getField("fields").getValueAsString());
		assertTrue(runner.isFinished());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ResponseUtil.printResponse(response, 1, new PrintStream(out, true, StandardCharsets.UTF_8));
		assertEquals("\t1\n\t\tfields: ID\n\t2\n\t\tfields: ID\n", out.toString(StandardCharsets.UTF_8).replace("\r", ""));

		session.release(token);
		assertFalse(session.getCmdRunners().hasNext());
		assertFalse(point.getSSOSessions().hasNext());
		point.removeSSOIntegrationPoint();
	}

	@Test
	public void sessionsNeedASecureRemotePoint() throws Exception
	{
		IntegrationPointFactory factory = IntegrationPointFactory.getInstance();
		try
		{
			((IntegrationPointImpl) factory.createLocalIntegrationPoint(APIVersion.API_4_16)).createSSOSession(null);
			fail("Expected InvalidIntegrationPointException");
		}
		catch (InvalidIntegrationPointException e)
		{
		}
		try
		{
			((IntegrationPointImpl) factory.createIntegrationPoint("localhost", StandIn.port(), false,
					APIVersion.API_4_16)).createSSOSession(null);
			fail("Expected ConnectionNotSecureException");
		}
		catch (ConnectionNotSecureException e)
		{
		}
	}

	@Test
	public void refusedTokenAndSecondUserFailTheCommand() throws Exception
	{
		try
		{
			session.createCmdRunner("invalidtoken").execute(new String[] {"api", "ping"});
			fail("Expected InvalidTokenConnectFailedException");
		}
		catch (InvalidTokenConnectFailedException e)
		{
		}
		session.createCmdRunner(token).execute(new String[] {"api", "ping"});
		try
		{
			session.createCmdRunner(StandIn.token("other", "secret2")).execute(new String[] {"api", "ping"});
			fail("Expected APIConnectionException");
		}
		catch (APIConnectionException e)
		{
			assertFalse(e instanceof InvalidTokenConnectFailedException);
		}
		session.release(token);
	}

	@Test
	public void releasedRunnerRefusesCommands() throws Exception
	{
		SSOCmdRunner runner = session.createCmdRunner(token);
		runner.release(token);

		assertFalse(session.getCmdRunners().hasNext());
		try
		{
			runner.execute(new String[] {"api", "ping"});
			fail("Expected InvalidCommandRunnerStateException");
		}
		catch (InvalidCommandRunnerStateException e)
		{
		}
	}

	@Test
	public void sessionStaysWhenReleasedWithRefusedToken() throws Exception
	{
		session.createCmdRunner(token).execute(new String[] {"api", "ping"});
		try
		{
			session.release("invalidToken");
			fail("Expected InvalidTokenConnectFailedException");
		}
		catch (InvalidTokenConnectFailedException e)
		{
		}
		assertSame(session, point.getSSOSessions().next());
		try
		{
			point.removeSSOIntegrationPoint();
			fail("Expected APIException");
		}
		catch (APIException e)
		{
			assertEquals("Failed to release the Integration point. SSO sessions exists.", e.getMessage());
		}
		session.release(token);
		point.removeSSOIntegrationPoint();
	}

	@Test
	public void unknownApplicationIsReportedAsItsException() throws Exception
	{
		try
		{
			session.createCmdRunner(token).execute(new String[] {"xx", "run"});
			fail("Expected ApplicationRuntimeException");
		}
		catch (ApplicationRuntimeException e)
		{
			assertEquals("Unknown application: xx", e.getMessage());
		}
	}

	@Test
	public void interruptEndsTheCommandInFlight() throws Exception
	{
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			SSOSession silentSession = ((IntegrationPointImpl) IntegrationPointFactory.getInstance()
					.createIntegrationPoint("localhost", silent.getLocalPort(), true, APIVersion.API_4_16))
					.createSSOSession(null);
			SSOCmdRunner runner = silentSession.createCmdRunner(token);
			CompletableFuture<Response> result = CompletableFuture.supplyAsync(() -> {
				try
				{
					return runner.execute(new String[] {"api", "ping"});
				}
				catch (APIException e)
				{
					throw new RuntimeException(e);
				}
			});
			try (Socket accepted = silent.accept())
			{
				assertFalse(runner.isFinished());
				try
				{
					silentSession.release(token);
					fail("Expected APIException");
				}
				catch (APIException e)
				{
					assertEquals("A command is still running in this session.", e.getMessage());
				}
				runner.interrupt(token);
				try
				{
					result.get();
					fail("Expected InterruptedException");
				}
				catch (ExecutionException e)
				{
					assertTrue(e.getCause().getCause() instanceof InterruptedException);
				}
				assertTrue(runner.isFinished());
			}
		}
	}
}
