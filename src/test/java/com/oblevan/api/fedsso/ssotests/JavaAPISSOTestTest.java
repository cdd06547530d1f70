package com.oblevan.api.fedsso.ssotests;

import static org.junit.Assert.assertEquals;

import com.oblevan.connect.StandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class JavaAPISSOTestTest
{
	@Test
	public void runsTheCommandAfterTheOptionsAndPrintsTheResponse() throws Exception
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try
		{
			JavaAPISSOTest.main(new String[] {"--iphostname=localhost", "--ipport=" + StandIn.port(),
					"--token=" + StandIn.token("apitest", "secret"), "im", "viewissue", "--fields=ID", "1", "2"});
		}
		finally
		{
			System.setOut(stdout);
		}
		assertEquals("\t1\n\t\tfields: ID\n\t2\n\t\tfields: ID\nTest executed successfully.\n",
				out.toString(StandardCharsets.UTF_8).replaceAll("(?m)^command user=.*\n", "").replace("\r", ""));
	}
}
