/*
 * JUnit 3 tests for IntegrationPointFactory. They check that getInstance returns one shared
 * instance, and that point creation reacts as expected to the host, the port and the secure flag.
 * Each test first logs its name through the factory logger. Tests for an unknown host demand an
 * APIException and return early when it arrives; tests for a known host fail on any exception.
 * Created points are neither kept nor released here.
 */
package com.oblevan.api.test;

import com.oblevan.api.IntegrationPoint;
import com.oblevan.api.IntegrationPointFactory;
import com.oblevan.api.response.APIException;

import junit.framework.TestCase;

public class TestIntegrationPointFactoryClass extends TestCase {

	public TestIntegrationPointFactoryClass(String name) {
		super(name);
	}

	public TestIntegrationPointFactoryClass() {
		super("TestCase");
	}

	public void testGetInstance() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
				"TestIntegrationPointFactoryClass.testGetInstance()");
		IntegrationPointFactory ipf1 = IntegrationPointFactory.getInstance();
		IntegrationPointFactory ipf2 = IntegrationPointFactory.getInstance();
		// Two successive calls must yield equal factory objects.
		assertEquals(ipf1, ipf2);
	}

	public void testCreateLocalIntegrationPoint1() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
						"TestIntegrationPointFactoryClass.testCreateLocalIntegrationPoint()");
		IntegrationPointFactory ipf = IntegrationPointFactory.getInstance();
		try {
			// An APIException while creating a local point fails the test; other exceptions are
			// not caught, and JUnit reports them as errors.
			ipf.createLocalIntegrationPoint(0, 0);
		} catch (APIException apiEx) {
			assertEquals("", "Caught Exception");
		}
	}

	public void testCreateLocalIntegrationPoint2() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
						"TestIntegrationPointFactoryClass.testCreateLocalIntegrationPoint2()");
	}

	public void testCreateIntegrationPointBadServer() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
						"TestIntegrationPointFactoryClass.testCreateIntegrationPointBadServer()");
		IntegrationPointFactory ipf = IntegrationPointFactory.getInstance();
		try {
			// Returning on APIException is the passing path; a different exception hits the
			// failing assertion, which throws, so the final assertion runs only when nothing was
			// thrown.
			ipf.createIntegrationPoint("noserver", 111, 0,
					0);
		} catch (APIException apiEx) {
			return;
		} catch (Exception apiEx) {
			assertEquals("", "Caught Wrong Exception");
		}
		assertEquals("", "Didn't catch an exception");
	}

	public void testCreateIntegrationPointBadPort() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
						"TestIntegrationPointFactoryClass.testCreateIntegrationPointBadPort()");
		IntegrationPointFactory ipf = IntegrationPointFactory.getInstance();
		try {
			// Port 111 on this host must raise nothing when the point is created, unlike the
			// unknown host above, which must raise APIException.
			ipf.createIntegrationPoint("apiserver.example", 111, 0,
					0);
		} catch (Exception apiEx) {
			assertEquals("", "Caught Exception");
		}
	}

	public void testCreateIntegrationPoint() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
						"TestIntegrationPointFactoryClass.testCreateIntegrationPoint()");
		IntegrationPointFactory ipf = IntegrationPointFactory.getInstance();
		try {
			ipf.createIntegrationPoint("apiserver.example", 7001, 0,
					0);
		} catch (Exception apiEx) {
			assertEquals("", "Caught Exception");
		}
	}

	public void testCreateIntegrationPointBadServerSecure() {
		IntegrationPointFactory.getLogger()
				.message(this, "API", 0,
						"TestIntegrationPointFactoryClass.testCreateIntegrationPointBadServerSecure()");
		IntegrationPointFactory ipf = IntegrationPointFactory.getInstance();
		try {
			// Secure variant: an APIException from creation ends the test successfully; if
			// creation succeeds, isSecure must be true and the final assertion then fails the
			// test.
			IntegrationPoint ip = ipf.createIntegrationPoint("noserver", 111,
					true, 0, 0);
			assertTrue(ip.isSecure());
		} catch (APIException apiEx) {
			return;
		} catch (Exception apiEx) {
			assertEquals("", "Caught Wrong Exception");
		}
		assertEquals("", "Didn't catch an exception");
	}

	public void testCreateIntegrationPointBadPortSecure() {
		IntegrationPointFactory.getLogger()
				.message(this, "API", 0,
						"TestIntegrationPointFactoryClass.testCreateIntegrationPointBadPortSecure()");
		IntegrationPointFactory ipf = IntegrationPointFactory.getInstance();
		try {
			// The secure flag passed as true must be reported back by isSecure, and no exception
			// is allowed.
			IntegrationPoint ip = ipf.createIntegrationPoint("apiserver.example", 111,
					true, 0, 0);
			assertTrue(ip.isSecure());
		} catch (Exception apiEx) {
			assertEquals("", "Caught Exception");
		}
	}

	public void testCreateIntegrationPointSecure() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
						"TestIntegrationPointFactoryClass.testCreateIntegrationPointSecure()");
		IntegrationPointFactory ipf = IntegrationPointFactory.getInstance();
		try {
			IntegrationPoint ip = ipf.createIntegrationPoint("apiserver.example", 7002,
					true, 0, 0);
			assertTrue(ip.isSecure());
		} catch (Exception apiEx) {
			assertEquals("", "Caught Exception");
		}
	}

	public void testCreateIntegrationPointBadServerNotSecure() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
				"TestIntegrationPointFactoryClass.testCreateIntegrationPointBadServerNotSecure()");
		IntegrationPointFactory ipf = IntegrationPointFactory.getInstance();
		try {
			// The same unknown host with secure set to false; here too only APIException counts as
			// success.
			ipf.createIntegrationPoint("noserver", 111,
					false, 0, 0);
		} catch (APIException apiEx) {
			return;
		} catch (Exception apiEx) {
			assertEquals("", "Caught Wrong Exception");
		}
		assertEquals("", "Didn't catch an exception");
	}

	public void testCreateIntegrationPointBadPortNotSecure() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
						"TestIntegrationPointFactoryClass.testCreateIntegrationPointBadPortNotSecure()");
		IntegrationPointFactory ipf = IntegrationPointFactory.getInstance();
		try {
			ipf.createIntegrationPoint("apiserver.example", 111,
					false, 0, 0);
		} catch (Exception apiEx) {
			assertEquals("", "Caught Exception");
		}
	}

	public void testCreateIntegrationPointNotSecure() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
						"TestIntegrationPointFactoryClass.testCreateIntegrationPointNotSecure()");
		IntegrationPointFactory ipf = IntegrationPointFactory.getInstance();
		try {
			// An insecure point on this host and port must be created without any exception.
			ipf.createIntegrationPoint("apiserver.example", 7001,
					false, 0, 0);
		} catch (Exception apiEx) {
			assertEquals("", "Caught Exception");
		}
	}

	public void testRemoveIntegrationPoint() {
		IntegrationPointFactory.getLogger().message(this, "API",
				0,
						"TestIntegrationPointFactoryClass.testRemoveIntegrationPoint()");
	}
}
