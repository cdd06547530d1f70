/*
 * JUnit 3 tests that drive IntegrationPoint through the factory singleton. Each test first logs
 * its own name. It then builds a point for a host and port, works with sessions, the secure flag,
 * the getters or the auto-start flag, and releases the point afterwards. Unexpected exceptions
 * fail a test by comparing two unequal strings. Tests that expect an error call fail() inside the
 * try block and leave the catch block empty.
 */
package com.oblevan.api.test;

import com.oblevan.api.CmdRunner;
import com.oblevan.api.Command;
import com.oblevan.api.IntegrationPoint;
import com.oblevan.api.IntegrationPointFactory;
import com.oblevan.api.Session;
import com.oblevan.api.response.APIException;

import java.util.Iterator;

import junit.framework.TestCase;

public class TestIntegrationPointClass extends TestCase {
	/**
	 * Set by setUp before each test and read by every test method.
	 */
	IntegrationPointFactory ipf;
	/**
	 * Point that most tests release after their try block; testCreateSession declares its own
	 * local ip and leaves this field untouched.
	 */
	IntegrationPoint ip;

	public TestIntegrationPointClass() {
		super("TestCase");
	}

	public TestIntegrationPointClass(String args) {
		super(args);
	}

	/**
	 * Runs before each test method; an exception from getInstance is dropped, so ipf then stays
	 * unset for that test.
	 */
	protected void setUp() {
		try {
			ipf = IntegrationPointFactory.getInstance();
		} catch (Exception ex) {
		}
	}

	public void tearDown() {
	}

	public void testCreateSession() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
				"TestIntegrationPointClass.testCreateSession()");
		try {
			IntegrationPoint ip = ipf.createIntegrationPoint("apiserver.example", 7002, 0,
					0);
			ip.createSession();
			ip.release();
		} catch (Exception ex) {
			ex.printStackTrace();
			// The two strings never match, so after the stack trace is printed this assertion
			// always fails and turns the caught exception into a test failure.
			assertEquals("", "Caught Exception");
		}
	}

	public void testCreateSessionBadSecure() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
				"TestIntegrationPointClass.testCreateSessionBadSecure()");
		try {
			// Secure point; the test requires isSecure to report the flag as true and
			// createSession to throw.
			ip = ipf.createIntegrationPoint("apiserver.example", 7001, true, 0, 0);
			assertTrue(ip.isSecure());
			ip.createSession();
			// fail throws AssertionFailedError, an Error rather than an Exception, so the empty
			// catch below does not absorb it and the test still fails when nothing was thrown.
			fail("Expecting exception.");
		} catch (Exception ex) {
		}
		// ip was assigned before createSession ran, so release reaches the new point whether or
		// not the session call threw.
		ip.release();
	}

	public void testCreateSessionNotSecure() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
				"TestIntegrationPointClass.testCreateSessionNotSecure()");
		try {
			ip = ipf.createIntegrationPoint("apiserver.example", 7002, false, 0, 0);
			assertFalse(ip.isSecure());
			ip.createSession();
		} catch (Exception ex) {
			ex.printStackTrace();
			assertEquals("", "Caught Exception");
		}
		ip.release();
	}

	public void testCreateSessionBadUser() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
				"TestIntegrationPointClass.testCreateSessionBadUser()");
		try {
			ip = ipf.createIntegrationPoint("apiserver.example", 7001, false, 0, 0);
			// An exception from either createSession or createCmdRunner satisfies the test;
			// reaching fail means neither call rejected the credentials.
			Session sess = ip.createSession("baduser", "badpassword");
			sess.createCmdRunner();
			fail("Expecting exception.");
		} catch (Exception ex) {
		}
		ip.release();
	}

	public void testCreateSessionBadPassword() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
				"TestIntegrationPointClass.testCreateSessionBadPassword()");
		try {
			ip = ipf.createIntegrationPoint("apiserver.example", 7001, false, 0, 0);
			ip.createSession("apiuser", "badpassword");
			fail("Expecting exception.");
		} catch (Exception ex) {
		}
		ip.release();
	}

	public void testGetters() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
				"TestIntegrationPointClass.testGetters()");
		try {
			// An empty host with port 0 must be accepted, and the getters must echo both values;
			// port -1 likewise comes back as -1, so creation is expected to do no range check on
			// the port.
			ip = ipf.createIntegrationPoint("", 0, 0, 0);
			assertEquals("", ip.getHostname());
			assertEquals(0, ip.getPort());
			ip.release();
			ip = ipf.createIntegrationPoint("", -1, 0, 0);
			assertEquals(-1, ip.getPort());
			ip.release();
			ip = ipf.createIntegrationPoint("203.0.113.231", 9001, 0, 0);
			assertEquals("203.0.113.231", ip.getHostname());
			assertEquals(9001, ip.getPort());
		} catch (Exception ex) {
			ex.printStackTrace();
			assertEquals("", "Caught Exception");
		}
		ip.release();
	}

	public void testMultipleIntegrationPoints() {
		IntegrationPointFactory.getLogger()
				.message(this, "API", 0,
						"TestIntegrationPointClass.testMultipleIntegrationPoints()");
		try {
			// Nineteen points are created, including repeated host and port pairs such as lasttest
			// with port 0 three times, and the test passes as long as none throws; ip ends as the
			// test3 point, which is the one released below.
			ipf.createIntegrationPoint("1.3.", 9001, 0, 0);
			ipf.createIntegrationPoint("machine1", 9001, 0, 0);
			ipf.createIntegrationPoint("machine2", 9001, 0, 0);
			ipf.createIntegrationPoint("machine3", 9001, 0, 0);
			ip = ipf.createIntegrationPoint("test1", 7001, 0, 0);
			ip = ipf.createIntegrationPoint("test2", 7001, 0, 0);
			ip = ipf.createIntegrationPoint("test3", 7001, 0, 0);
			IntegrationPoint ip0 = ipf
					.createIntegrationPoint("lasttest1", 0, 0, 0);
			ip0 = ipf.createIntegrationPoint("lasttest2", 0, 0, 0);
			ip0 = ipf.createIntegrationPoint("lasttest3", 0, 0, 0);
			ipf.createIntegrationPoint("machine", 9001, 0, 0);
			ipf.createIntegrationPoint("machine", 9002, 0, 0);
			ipf.createIntegrationPoint("machine", 9003, 0, 0);
			IntegrationPoint ip_2 = ipf
					.createIntegrationPoint("test", 7001, 0, 0);
			ip_2 = ipf.createIntegrationPoint("test", 7002, 0, 0);
			ip_2 = ipf.createIntegrationPoint("test", 7003, 0, 0);
			IntegrationPoint ip0_2 = ipf.createIntegrationPoint("lasttest", 0,
					0, 0);
			ip0_2 = ipf.createIntegrationPoint("lasttest", 0, 0, 0);
			ip0_2 = ipf.createIntegrationPoint("lasttest", 0, 0, 0);
		} catch (Exception ex) {
			ex.printStackTrace();
			assertEquals("", "Caught Exception");
		}
		ip.release();
	}

	public void testAutoStartGetAndSet() {
		IntegrationPointFactory.getLogger()
				.message(this, "API", 0,
						"TestIntegrationPointClass.testAutoStartGetAndSet()");
		try {
			// Every new point, for each host and port tried, must start with auto-start false; the
			// setter then toggles it both ways and the getter must show each change.
			ip = ipf.createIntegrationPoint("apiserver.example", 0, 0, 0);
			assertFalse(ip.getAutoStartIntegrityClient());
			ip.release();
			ip = ipf.createIntegrationPoint("203.0.113.231", 0, 0, 0);
			assertFalse(ip.getAutoStartIntegrityClient());
			ip.setAutoStartIntegrityClient(false);
			assertFalse(ip.getAutoStartIntegrityClient());
			ip.release();
			ip = ipf.createIntegrationPoint("apiserver.example", 3333, 0, 0);
			assertFalse(ip.getAutoStartIntegrityClient());
			ip.setAutoStartIntegrityClient(true);
			assertTrue(ip.getAutoStartIntegrityClient());
			ip.setAutoStartIntegrityClient(false);
			assertFalse(ip.getAutoStartIntegrityClient());
			ip.release();
			ip = ipf.createIntegrationPoint("203.0.113.231", 3333, 0, 0);
			assertFalse(ip.getAutoStartIntegrityClient());
			ip.release();
			ip = ipf.createIntegrationPoint("203.0.113.231", 0, 0, 0);
			ip.setAutoStartIntegrityClient(true);
			assertTrue(ip.getAutoStartIntegrityClient());
		} catch (Exception ex) {
			ex.printStackTrace();
			assertEquals("", "Caught Exception");
		}
		ip.release();

	}

	public void testAutoStartClient() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
				"TestIntegrationPointClass.testAutoStartClient()");
	}

	public void testGetCommonSessionOnServer() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
				"TestIntegrationPointClass.testGetCommonSessionOnServer()");
		try {
			// Passes only when getting the common session, creating a runner or executing si about
			// throws APIException; any other exception, or a normal finish, reaches a failing
			// assertion.
			ip = ipf.createIntegrationPoint("apiserver.example", 7001, 0, 0);
			try {
				Session sess = ip.getCommonSession();
				CmdRunner cmdRunner = sess.createCmdRunner();
				Command cmd = new Command("si", "about");
				cmdRunner.execute(cmd);
			} catch (APIException ex) {
				return;
			}
		} catch (Exception ex) {
			assertEquals("", "Caught wrong exception");
		}
		assertEquals("", "Didn't throw and exception");
	}

	public void testGetCommonSession() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
				"TestIntegrationPointClass.testGetCommonSession()");
		try {
			// getCommonSession must not throw for this point.
			ip = ipf.createIntegrationPoint("203.0.113.231", 0, 0, 0);
			ip.getCommonSession();
		} catch (Exception ex) {
			assertEquals("", "Caught exception");
		}
		ip.release();
	}

	public void testGetSessions() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
				"TestIntegrationPointClass.testGetSessions()");
		try {
			int port = 9001;
			String host = "203.0.113.231";
			ip = ipf.createIntegrationPoint(host, port, 0, 0);
			// A fresh point must report no sessions yet.
			Iterator it = ip.getSessions();
			assertFalse(it.hasNext());
			ip.createSession();
			ip.createSession("apiuser", "<password>");
			int i = 0;
			// The loop has an empty body; next and the counter both run in the header, and the two
			// createSession calls must give a count of 2.
			for (it = ip.getSessions(); it.hasNext(); it.next(), i++)
				;
			assertEquals(2, i);
			// getCommonSession must add one session to the list, so the count rises from 2 to 3.
			ip.getCommonSession();
			for (it = ip.getSessions(), i = 0; it.hasNext(); it.next(), i++)
				;
			assertEquals(3, i);
			// The common session with credentials adds a fourth, and isCommon must be true for
			// exactly the two sessions obtained through getCommonSession.
			ip.getCommonSession("apiuser", "<password>");
			i = 0;
			int isCommonCount = 0;
			for (it = ip.getSessions(); it.hasNext();) {
				Session sess = (Session) it.next();
				if (sess.isCommon())
					isCommonCount++;
				i++;
			}

			assertEquals(4, i);
			assertEquals(2, isCommonCount);
		} catch (Exception ex) {
			ex.printStackTrace();
			assertEquals("", "Caught Exception");
		}
		ip.release();
	}

}
