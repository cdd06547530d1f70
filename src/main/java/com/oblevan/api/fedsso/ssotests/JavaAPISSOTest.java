package com.oblevan.api.fedsso.ssotests;

import com.oblevan.api.Command;
import com.oblevan.api.IntegrationPointFactory;
import com.oblevan.api.Option;
import com.oblevan.api.fedsso.SSOCmdRunner;
import com.oblevan.api.fedsso.SSOSession;
import com.oblevan.api.response.APIConnectionException;
import com.oblevan.api.response.APIException;
import com.oblevan.api.response.ApplicationRuntimeException;
import com.oblevan.api.response.Field;
import com.oblevan.api.response.InvalidCommandRunnerStateException;
import com.oblevan.api.response.InvalidIntegrationPointException;
import com.oblevan.api.response.Response;
import com.oblevan.api.response.WorkItem;
import com.oblevan.api.response.WorkItemIterator;
import com.oblevan.api.response.fedsso.ConnectionNotSecureException;
import com.oblevan.api.response.fedsso.InvalidTokenConnectFailedException;
import com.oblevan.api.response.fedsso.InvalidTokenExecutionIncompleteException;
import com.oblevan.api.util.APIVersion;
import com.oblevan.api.util.ResponseUtil;
import com.oblevan.connect.IntegrationPointImpl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;

import junit.framework.Assert;

/**
 * This class is developer test to verify following scenarios.
 *
 * <p>
 * Note: A single test case can have multiple (unit) tests. A new method need to be added for each test.
 *
 * <p>
 * <ul>
 * <li>SSO session with valid token and valid data</li>
 * <li>SSO session with invalid token and valid data</li>
 * <li>SSO session with expired token and valid data</li>
 * <li>SSO Session with null token</li>
 * <li>Create SSO Session/IP on unsecure connection (remote API)</li>
 * <li>Create SSO Session on client IP</li>
 * <li>Run command other than FedSSO Command</li>
 * <li>Release SSO Session with invalid token</li>
 * <li>Execute command on CmdRunner which has been released </li>
 * <li>Remove Integration Point while SSO Session exists</li>
 * <li>Multiple command runners in an SSO Session with valid tokens for a single user</li>
 * <li>Multiple command runners in an SSO Session with valid tokens for multiple users</li>
 * <li>Execute with Interim parameter</li>
 * <li>SSO Session with long running operation</li>
 * <li>Multiple HTTP Requests for same SSO Session</li>
 * <li>SSOCommandRunner with client Locale</li>
 * <li>SSOCommandRunner with admin property enabled and client Locale is different than server default</li>
 * <li>SSOCommandRunner with admin property enabled and client Locale is set to junk value</li>
 * <li>SSOCommandRunner with admin property disabled and client Locale </li>
 * </ul>
 *
 */
public class JavaAPISSOTest {

    /** Host name where IntegrationPoint to be created. */
    private static String apiIPHostname = "localhost";

    /** Port where IntegrationPoint to be created. */
    private static int apiIPPort = 0;

    private static final APIVersion API_VERSION = APIVersion.API_4_16;

    /** Valid OAuth token. */
    private static String oAuthToken = null;

    /** Second OAuth token. */
    private static String oAuthToken1 = null;



    private static int testCase = 0;

    private final String VALIDPROJECT_TESTPOINT_CLASS = "mks.ic.si.commands.ValidProjectSpecified";

    private final String ADDPROJECT_TESTPOINT_CLASS = "mks.ic.common.ui.xml.XMLBlimpIO";

    private final String VALIDPROJECT_TESTPOINT_METHOD = "satisfy";

    private final String ADDPROJECT_TESTPOINT_METHOD = "readBlimpFile";

    private final String TESTPOINT_TYPE = "sleep";

    private final String TESTPOINT_COUNT = "1";

    private final String TESTPOINT_ARG = "120";

    /** Local (client) IntegrationPoint. */
    private static IntegrationPointImpl clientIP = null;

    /** Remote (server) IntegrationPoint. */
    private static IntegrationPointImpl serverIP = null;

    private static SSOSession ssoSession = null;

    private static String clientLocale = null;

    /**
     * Initializes variables. All objects that are created here should be
     * released in releaseTestEnvironment() method.
     * @throws SSOTestException  throws SSOTestException if fails.
     */
    public static void initTestEnvironment() throws SSOTestException {
        try {
            clientIP = (IntegrationPointImpl) IntegrationPointFactory.getInstance().createLocalIntegrationPoint(API_VERSION);
            serverIP = (IntegrationPointImpl) IntegrationPointFactory.getInstance().createIntegrationPoint(apiIPHostname, apiIPPort, true, API_VERSION);
        } catch (APIException e) {
            e.setMessage("Failed to create Integration Point");
            throw new SSOTestException(e);
        }
    }

    /**
     * Release command runners, SSO session and IPs.
     *
     * @param token - OAuth token to use for releasing.
     * @throws SSOTestException throws SSOTestException if fails.
     */
    public static void releaseTestEnvironment(final String token) throws SSOTestException {
        try {
            if (ssoSession != null) {
                Iterator<SSOCmdRunner> cmdRunners = ssoSession.getCmdRunners();
                while (cmdRunners.hasNext()) {
                    SSOCmdRunner cmdRunner = cmdRunners.next();
                    cmdRunner.release(token);
                }
                ssoSession.release(token);
            }
            if (clientIP != null) {
                clientIP.release();
                clientIP = null;
            }
            if (serverIP != null) {
                serverIP.removeSSOIntegrationPoint();
                serverIP = null;
            }
        } catch (APIException e) {
            throw new SSOTestException(e);
        }
        catch (IOException e) {
            throw new SSOTestException(e);
        }
    }

    private static Response executeCommand(String[] cmd, String token) throws APIException, SSOTestException {
        Response response = null;
        try {
            ssoSession = serverIP.createSSOSession(null);
            SSOCmdRunner cmdRunner = ssoSession.createCmdRunner(token);
            response = cmdRunner.execute(cmd);
        } catch (APIException e) {
            throw e;
        } finally {
            // release with the valid token; a failed release does not hide the command's exception
            try {
                releaseTestEnvironment(oAuthToken);
            } catch (SSOTestException e) {
                if (response != null) {
                    throw e;
                }
            }
        }
        return response;
    }

    /**
     *  SSO session with valid token and valid data.
     *
     *  Create a FedSSO IP with valid hostname and port. Create an SSO Session using
     *  the IP created and then create CmdRunner with a valid OAuth Token.
     *
     *  Use CmdRunner to execute some command
     *
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID(5782904)
    private void testSSOSessionWithValidToken(String... cmdArgs) throws SSOTestException {
        try {
            Response response = executeCommand(new String[]{"api", "ping"}, oAuthToken);

            Assert.assertNotNull("Did expect response", response);
            Assert.assertNull("Did not expect any exception", response.getAPIException());
            Assert.assertEquals(API_VERSION, response.getAPIVersion());
        } catch (APIException e) {
            throw new SSOTestException(e);
        }
    }

    /**
     *  SSO session with invalid token and valid data. An InvalidTokenConnectFailedException is thrown.
     *
     *  Create a FedSSO IP with valid hostname and port. Create an SSO Session using
     *  the IP created and then create CmdRunner with an invalid OAuth Token.
     *
     *  Invoking execute() throws InvalidTokenConnectFailedException.
     *
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID(6130270)
    private void testSSOSessionWithInvalidToken(String... cmdArgs) throws SSOTestException {
        try {
            String token = "invalidtoken";
            executeCommand(new String[]{"api", "ping"}, token);
            Assert.fail("Did not expect response");
        } catch (APIException e) {
            Assert.assertTrue(e instanceof InvalidTokenConnectFailedException);
        }
    }

    /**
     *  SSO session with expired token and valid data. Runner creation with an expired OAuth
     *  token is allowed, but execute() throws InvalidTokenConnectFailedException
     *  for such a runner.
     *
     *  Create a FedSSO IP with valid hostname and port. Create an SSO Session using
     *  the IP created and then create CmdRunner with an expired OAuth Token.
     *
     *  Invoking execute() throws InvalidTokenConnectFailedException.
     *
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID(6130272)
    private void testSSOSessionWithExpiredToken(String... cmdArgs) throws SSOTestException {
        try {
            executeCommand(new String[]{"api", "ping"}, oAuthToken);
            Assert.fail("Did not expect response");
        } catch (APIException e) {
            Assert.assertTrue( e instanceof InvalidTokenConnectFailedException);
        }
    }

    /**
     *  SSO session with null token and valid data. An InvalidTokenConnectFailedException is thrown.
     *
     *  Create a FedSSO IP with valid hostname and port. Create an SSO Session using
     *  the IP created and then create CmdRunner with null OAuth Token.
     *
     *  Invoking execute() throws InvalidTokenConnectFailedException.
     *
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID(6130274)
    private void testSSOSessionWithNullToken(String... cmdArgs) throws SSOTestException {
        try {
            String token = null;
            executeCommand(new String[]{"api", "ping"}, token);
            Assert.fail("Did not expect response");
        } catch (APIException e) {
            Assert.assertTrue( e instanceof InvalidTokenConnectFailedException);
        }
    }


    /**
     *  Create SSO Session/IP on unsecure connection (remote API). Creation of the
     *  IntegrationPoint is allowed, but creating an SSO Session on it throws
     *  ConnectionNotSecureException.
     *
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID(6263979)
    private void testCreateSSOSessionOnNonSecureConnection(String... cmdArgs) throws SSOTestException {
        try {
            serverIP.release();
            serverIP = (IntegrationPointImpl) IntegrationPointFactory.getInstance().createIntegrationPoint(apiIPHostname, apiIPPort, false, API_VERSION);
            ssoSession = serverIP.createSSOSession(null);
            Assert.fail("Did not expect ssoSession");
        } catch (APIException e) {
            Assert.assertTrue(e instanceof ConnectionNotSecureException);
        } finally {
            releaseTestEnvironment(oAuthToken);
        }
    }

    /**
     *  Create local SSO Session.  Only API IP's can support SSO Sessions.
     *  Creating an SSO session on a local IP fails.
     *
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID(6263982)
    private void testCreateSSOSessionWithClientIP(String... cmdArgs) throws SSOTestException {
        try {
            ssoSession = clientIP.createSSOSession(null);
            Assert.fail("Did not expect ssoSession");
        } catch (APIException e) {
            Assert.assertTrue(e instanceof InvalidIntegrationPointException);
        } finally {
            releaseTestEnvironment(oAuthToken);
        }
    }


    /**
     *  Create an SSO Session. Execute block creates a runner and runs a command for a non SSO
     *  scheme that exists on the Integrity Server. The integrity server is configured for SSO.
     *
     *  Execute with valid Integrity command like "im connect" fails with ApplicationRuntimeException.
     *
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID(6264018)
    private void testSSOSessionOnNonFedSSOScheme(String... cmdArgs) throws SSOTestException {
        try {
            executeCommand(new String[]{"im", "connect"}, oAuthToken);
            Assert.fail("Did not expect response");
        } catch (APIException e) {
            Assert.assertTrue( e instanceof ApplicationRuntimeException);
        }
    }

    /**
     *  Release an SSO Session. SSO Session Release uses an invalid OAuth
     *  token and an InvalidTokenConnectFailedException is thrown. The corresponding SSO Session
     *  does not get removed from the parent Integration Point.
     *
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID(6368826)
    private void testReleaseSSOSessionWithInvalidToken(String... cmdArgs) throws SSOTestException {
        SSOCmdRunner cmdRunner = null;
        try {
            ssoSession = serverIP.createSSOSession(null);
            cmdRunner = ssoSession.createCmdRunner(oAuthToken);
            Response response = cmdRunner.execute(new String[]{"im", "connect"});

            Assert.assertNotNull(response);
            Assert.assertNull(response.getAPIException());
            cmdRunner.release(oAuthToken);

            try {
                ssoSession.release("invalidToken");
                Assert.fail("Expecting exception");
            } catch (APIException e) {
                Assert.assertTrue( e instanceof InvalidTokenConnectFailedException);
            }
            Iterator<SSOSession> ssoSessions = serverIP.getSSOSessions();
            Assert.assertNotNull(ssoSessions);
            Assert.assertTrue(ssoSessions.next().equals(ssoSession));
        } catch (APIException e) {
            throw new SSOTestException(e);
        } catch (IOException e) {
            throw new SSOTestException(e);
        } finally {
            releaseTestEnvironment(oAuthToken);
        }
    }

    /**
     *  Execute a command on an SSOCmdRunner that has already been
     *  released. APIException will be thrown.
     *
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID (6368879)
    private void testExecuteCommandOnReleasedCmdRunner(String... cmdArgs) throws SSOTestException {
        try {
            ssoSession = serverIP.createSSOSession(null);
            SSOCmdRunner cmdRunner = ssoSession.createCmdRunner(oAuthToken);

            Response response = cmdRunner.execute(new String[]{"im", "connect"});

            Assert.assertNotNull(response);
            Assert.assertNull(response.getAPIException());
            cmdRunner.release(oAuthToken);

            Iterator<SSOCmdRunner> cmdRunners = ssoSession.getCmdRunners();
            Assert.assertFalse(cmdRunners.hasNext());
            try {
                cmdRunner.execute(new String[]{"im", "connect"});
                Assert.fail("Expecting exception.");
            } catch (APIException e1) {
                Assert.assertTrue( e1 instanceof InvalidCommandRunnerStateException);
            }

        } catch (APIException e) {
            throw new SSOTestException(e);
        } finally {
            releaseTestEnvironment(oAuthToken);
        }

    }

    /**
     *  In this test case, IP Release failed because of the existence of valid SSOSession.
     *
     *  Create an IP and SSO Session using a valid token,
     *  Create a Runner and execute "api ping" command
     *  Remove SSO Integration Point does not happen yet. An APIException is expected.
     *
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID(6264004)
    private void testRemoveIPFails(String... cmdArgs) throws SSOTestException {
        SSOCmdRunner cmdRunner = null;
        try {
            ssoSession = serverIP.createSSOSession(null);
            cmdRunner = ssoSession.createCmdRunner(oAuthToken);
            Response response = cmdRunner.execute(new String[]{"api", "ping"});

            Assert.assertNotNull(response);
            Assert.assertNull("Did not expect any exception", response.getAPIException());
            Assert.assertEquals(API_VERSION, response.getAPIVersion());

            try {
                serverIP.removeSSOIntegrationPoint();
                Assert.fail("Expecting exception.");
            } catch (APIException e) {
                Assert.assertTrue(e.getMessage().equals("Failed to release the Integration point. SSO sessions exists."));
            }

        } catch (APIException e) {
            throw new SSOTestException(e);
        } finally {
            releaseTestEnvironment(oAuthToken);
        }
    }

    /**
     *  In this test case, verify that different tokens generated for same user works for same
     *  IP and SSO Session but different SSO Command Runners.
     *
     *  Create an IP and an SSO Session using a valid token,
     *  Create a Runner and execute 'api ping'
     *  Create a different Runner with a second token for the same credentials
     *  Execute 'api ping'
     *
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID(6264014)
    private void testDifferentValidTokensForSameUser(String... cmdArgs) throws SSOTestException {
        try {
            ssoSession = serverIP.createSSOSession(null);

            SSOCmdRunner cmdRunner = ssoSession.createCmdRunner(oAuthToken);
            SSOCmdRunner cmdRunner1 = ssoSession.createCmdRunner(oAuthToken1);

            Response response = cmdRunner.execute(new String[]{"api", "ping"});
            Assert.assertNotNull(response);
            Assert.assertNull(response.getAPIException());
            Assert.assertEquals(API_VERSION, response.getAPIVersion());

            Response response1 = cmdRunner1.execute(new String[]{"api", "ping"});
            Assert.assertNotNull(response1);
            Assert.assertNull(response1.getAPIException());
            Assert.assertEquals(API_VERSION, response1.getAPIVersion());


        } catch (APIException e) {
            throw new SSOTestException(e);
        } finally {
            releaseTestEnvironment(oAuthToken);
        }

    }

    /**
     *  Different valid OAuth tokens from Different users with same SSOSession.
     *
     *  Create a FedSSO IP with valid hostname and port. Create an SSO Session using
     *  the IP created and then create CmdRunner and execute 'api ping'.
     *
     *  Create a second Runner with the OAuth token of a different user and execute a command;
     *  an APIConnectionException is expected.
     *
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID(6164149)
    private void testDifferentValidTokensFromDifferentUsers(String... cmdArgs) throws SSOTestException {
        SSOCmdRunner cmdRunner = null;
        SSOCmdRunner cmdRunner1 = null;
        try {
            ssoSession = serverIP.createSSOSession(null);

            cmdRunner = ssoSession.createCmdRunner(oAuthToken);
            cmdRunner1 = ssoSession.createCmdRunner(oAuthToken1);

            Response response = cmdRunner.execute(new String[]{"api", "ping"});

            Assert.assertNotNull(response);
            Assert.assertNull(response.getAPIException());
            Assert.assertEquals(API_VERSION, response.getAPIVersion());

            try {
                cmdRunner1.execute(new String[]{"api", "ping"});
                Assert.fail("Expecting exception.");
            } catch (APIException e) {
                Assert.assertTrue( e instanceof APIConnectionException);
            }

        } catch (APIException e) {
            throw new SSOTestException(e);
        } finally {
            releaseTestEnvironment(oAuthToken);
        }
    }

    /**
     *  Execute with Interim parameter.
     *
     *  An SSO Session is created and a Runner executes 'api ping' through
     *  executeWithInterim(). Verify that the command gets executed.
     *
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID(6284883)
    private void testExecuteWithInterim(String... cmdArgs) throws SSOTestException {
        try {
            ssoSession = serverIP.createSSOSession(null);

            SSOCmdRunner cmdRunner = ssoSession.createCmdRunner(oAuthToken);
            Response response = cmdRunner.executeWithInterim(new String[]{"api", "ping"},false);

            Assert.assertNotNull(response);
            Assert.assertNull("Did not expect any exception", response.getAPIException());
            Assert.assertEquals(API_VERSION, response.getAPIVersion());

            if (!(cmdRunner.isFinished())) {
                cmdRunner.interrupt(oAuthToken);
            }
        } catch (APIException e) {
            throw new SSOTestException(e);
        } finally {
            releaseTestEnvironment(oAuthToken);
        }
    }

    /**
     *  SSO Session with long running operation.
     *  Handle expired token cases on subsequent HTTP Calls.
     *
     *  An SSO session on an OAuth based IntegrationPoint is created and a project is created.
     *
     *  A sleeping test point is attached on the server and 'si projectinfo' is executed.
     *
     *  Releasing the runner and session afterwards is expected to fail with InvalidTokenConnectFailedException.
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID(6284909)
    private void testLongRunningOperation(String... cmdArgs) throws SSOTestException {
        try {
            SSOSession ssoSession = serverIP.createSSOSession(null);
            SSOCmdRunner cmdRunner = ssoSession.createCmdRunner(oAuthToken);

            String topProject = createProject(cmdRunner);

            try {
                Command cmd = getTestPoint(VALIDPROJECT_TESTPOINT_CLASS, VALIDPROJECT_TESTPOINT_METHOD, TESTPOINT_TYPE, TESTPOINT_COUNT, TESTPOINT_ARG);
                cmdRunner.execute(cmd);
            } catch (APIException e1) {
                System.out.println("Attaching test point failed. ");
                throw e1;
            }


            Command cmd = new Command("si", "projectinfo");
            cmd.addOption(new Option("P", topProject));
            Response response = cmdRunner.execute(cmd);

            Assert.assertNotNull(response);
            Assert.assertNull(response.getAPIException());
            Assert.assertNotNull(response.getWorkItems());

            try {
                cmdRunner.release(oAuthToken);
                ssoSession.release(oAuthToken);
                Assert.fail("Expecting exception.");
            } catch (APIException e) {
                Assert.assertTrue( e instanceof InvalidTokenConnectFailedException);
            } catch (IOException e) {
                throw new SSOTestException(e);
            }
        } catch (APIException e) {
            throw new SSOTestException(e);
        }
    }

    /**
     *  Multiple HTTP Requests for same SSOSession. Handle expired token cases on subsequent HTTP Calls.
     *
     *  An SSO session on an OAuth based IntegrationPoint is created and the corresponding runner is executed.
     *
     *  Run an operation at the server point that requires multiple HTTP requests, adding a member
     *  to a project while a sleeping test point is attached.
     *
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID (6366750)
    private void testSubsequentHTTPRequests(String... cmdArgs) throws SSOTestException {
        try {
            SSOSession ssoSession = serverIP.createSSOSession(null);
            SSOCmdRunner cmdRunner = ssoSession.createCmdRunner(oAuthToken);

            String topProject = createProject(cmdRunner);

            String tempFile = null;
            try {
                Command cmd = getTestPoint(ADDPROJECT_TESTPOINT_CLASS, ADDPROJECT_TESTPOINT_METHOD, TESTPOINT_TYPE, TESTPOINT_COUNT, TESTPOINT_ARG);
                cmdRunner.execute(cmd);
            } catch (APIException e1) {
                System.out.println("Attaching test point failed. ");
                throw e1;
            }

            try {
                tempFile = System.getProperty("java.io.tmpdir") + "\\member.txt";
                File f = new File(tempFile);
                f.createNewFile();
            } catch (Exception e) {
                System.out.println("File creation failed.");
                throw new SSOTestException(e);
            }

            Command cmd = new Command("si", "projectadd");
            cmd.addOption(new Option("sourceFile", "remote://\\" + tempFile));
            cmd.addSelection("member");
            cmd.addOption(new Option("P", topProject));

            try {
                cmdRunner.execute(cmd);
                Assert.fail("Expecting exception");
            } catch (APIException e) {
                Assert.assertTrue(e instanceof InvalidTokenExecutionIncompleteException);
            }
        } catch (APIException e) {
            throw new SSOTestException(e);
        }
    }

    /**
     * Verifies that the Integrity connection opened through an SSOCmdRunner is listed while
     * the runner is alive and no longer listed once the runner, session and IP are released.
     *
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID (6264021)
    public void releaseIntegrityConnection(String... cmdArgs) throws SSOTestException {
        try {
            ssoSession = serverIP.createSSOSession(null);
            SSOCmdRunner cmdRunner = ssoSession.createCmdRunner(oAuthToken);

            Response serversBeforeCmd = ssoSession.createCmdRunner(oAuthToken).execute(new String[]{"im", "servers"});
            Assert.assertNotNull("Did expect response", serversBeforeCmd);
            Assert.assertNull("Did not expect any exception", serversBeforeCmd.getAPIException());
            Assert.assertEquals(API_VERSION, serversBeforeCmd.getAPIVersion());
            WorkItemIterator wiServersBeforeCmd = serversBeforeCmd.getWorkItems();
            Assert.assertFalse(wiServersBeforeCmd.hasNext());

            Response response = cmdRunner.execute(new String[]{"im", "connect"});
            Assert.assertNotNull("Did expect response", response);
            Assert.assertNull("Did not expect any exception", response.getAPIException());
            Assert.assertEquals(API_VERSION, response.getAPIVersion());

            Response serversInCmd = ssoSession.createCmdRunner(oAuthToken).execute(new String[]{"im", "servers"});
            Assert.assertNotNull("Did expect response", serversInCmd);
            Assert.assertNull("Did not expect any exception", serversInCmd.getAPIException());
            Assert.assertEquals(API_VERSION, serversInCmd.getAPIVersion());
            WorkItemIterator wiServersInCmd = serversInCmd.getWorkItems();
            Assert.assertTrue(wiServersInCmd.hasNext());

            cmdRunner.release(oAuthToken);
            ssoSession.release(oAuthToken);
            serverIP.removeSSOIntegrationPoint();

            // the connections are listed through a new IP and SSO session
            serverIP = (IntegrationPointImpl) IntegrationPointFactory.getInstance().createIntegrationPoint(apiIPHostname, apiIPPort, true, API_VERSION);
            ssoSession = serverIP.createSSOSession(null);
            Response serversAfterCmd = ssoSession.createCmdRunner(oAuthToken).execute(new String[]{"im", "servers"});
            Assert.assertNotNull("Did expect response", serversAfterCmd);
            Assert.assertNull("Did not expect any exception", serversAfterCmd.getAPIException());
            Assert.assertEquals(API_VERSION, serversAfterCmd.getAPIVersion());
            WorkItemIterator wiServersAfterCmd = serversAfterCmd.getWorkItems();
            Assert.assertFalse(wiServersAfterCmd.hasNext());
        } catch (APIException e) {
            throw new SSOTestException(e);
        } catch (IOException e) {
            throw new SSOTestException(e);
        } finally {
            releaseTestEnvironment(oAuthToken);
        }
    }

    /**
     *  SSOCommandRunner with client Locale should be able to viewfield fieldvalue with language code set.
     *  Ex. im viewfield Summary - Above command with client Locale as "de" should give you displayName
     *  in the form of "Zusammenfassung"
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID(7817198)
    private void testSSOCMDRunnerWithClientLocale(String... cmdArgs) throws SSOTestException {
        testDisplayLanguage("Zusammenfassung");
    }



    /**
     *    Helper Test case to verify language.
     * @param displayName - Expected DisplayLanguage
     * @throws SSOTestException - Throws SSOTestException if fails.
     */
    private void testDisplayLanguage(String displayName) throws SSOTestException {
    	try {
            ssoSession = serverIP.createSSOSession(null);
            SSOCmdRunner cmdRunner = ssoSession.createCmdRunner(oAuthToken);
            cmdRunner.setClientLocale(clientLocale);

            Command cmd = new Command("im", "viewfield");
            cmd.addSelection("Summary");

           Response response = cmdRunner.execute(cmd);

           WorkItem workItem = response.getWorkItem("Summary");
           Field field = workItem.getField("displayName");

           Assert.assertEquals(displayName, field.getValueAsString());
    	}  catch (APIException e1) {
    		throw new SSOTestException(e1);
        }
    	finally {
    	   releaseTestEnvironment(oAuthToken);
    	}
    }


    /**
     *  Verifying that SSOCommandRunner with admin property is enabled and clientLocale is different than server
     *    default works.
     *  Ex. im viewfield Summary - Above command should give you displayName
     *  in the form of "Summary"
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID(7823250)
    private void testSSOCMDRunnerWithAdminPropertySetAndDifferentClientLocale(String... cmdArgs) throws SSOTestException {
        testDisplayLanguage("Summary");
    }


    /**
     *     Verifying that SSOCommandRunner with admin property enabled and with junk clientLocale should not fail
     *    Ex. im viewfield Summary - Above command should give you displayName
     *  in the form of "Summary"
     *
     *
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID(7823258)
    private void testSSOCMDRunnerWithAdminPropertySetAndWithJunkClientLocale(String... cmdArgs) throws SSOTestException {
        testDisplayLanguage("Summary");
    }

    /**
     *     Verifying that SSOCommandRunner with admin property disabled and  clientLocale does not
     *     affect language of content of Command
     *    Ex. im viewfield Summary - Above command should give you displayName
     *  in the form of "Summary"
     *
     * @param cmdArgs - cmdArgs from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    @TestCaseID(7823273)
    private void testSSOCMDRunnerWithAdminPropertyNotSetAndWithClientLocale(String... cmdArgs) throws SSOTestException {
        testDisplayLanguage("Summary");
    }


    /**
     * Execute the Command provided with cmdArgs..
     *
     * @param cmdArgs Command string
     * @throws SSOTestException throws SSOTestException if fails.
     */
    @TestCaseID(-1)
    private void executeProvidedCommand(String... cmdArgs) throws SSOTestException {
        try {
            ssoSession = serverIP.createSSOSession(null);
            SSOCmdRunner cmdRunner = ssoSession.createCmdRunner(oAuthToken);
            Response response = cmdRunner.execute(cmdArgs);
            ResponseUtil.printResponse(response, 1, System.out);
        } catch (APIException e1) {
            throw new SSOTestException(e1);
        } finally {
            releaseTestEnvironment(oAuthToken);
        }
    }

    /** Returns test point command. Create test point.
     * @param testClass - Test Class name
     * @param method    -   Test method name
     * @param type     -  Test point type
     * @param count     -  Test point count
     * @param arg      -  Test point arg
     * @return - Command for test point
     * @throws SSOTestException - SSOTestException
     *
     */
    private Command getTestPoint(String testClass, String method, String type, String count, String arg) throws SSOTestException {
        Command cmd = new Command("si", "diag");
        cmd.addOption(new Option("diag", "invokemethod"));
        cmd.addOption(new Option("target", "server"));
        cmd.addSelection("mks.frame.diag.TestPoint");
        cmd.addSelection("setTest");
        cmd.addSelection(testClass);
        cmd.addSelection(method);
        cmd.addSelection(type);
        cmd.addSelection(count);
        cmd.addSelection(arg);

        return cmd;
    }


    /**
     *      Creates a new Project.
     * @param cmdRunner - SSOCmdRunner
     * @return  Project name
     */
    private String createProject(SSOCmdRunner cmdRunner) {
        Command cmdCreatePro = new Command("si", "createproject");
        String topProject = "/Top" + System.currentTimeMillis() + "/project.pj";
        cmdCreatePro.addSelection(topProject);
        Response response = null;
        try {
            response = cmdRunner.execute(cmdCreatePro);
        } catch (APIException e) {
            System.out.println("Project creation failed. ");
            e.printStackTrace();
        }

        Assert.assertNotNull(response);
        try {
            Assert.assertNull(response.getAPIException());
        } catch (com.oblevan.api.response.InterruptedException e) {
            System.out.println("Project creation failed. ");
            e.printStackTrace();
        }
        return topProject;
    }

    /**
     *  Extracts the command and its options.
     *
     * @param utilityArgs - Arguments from command line
     * @return command with correct arguments separated out to run using CmdRunner.
     */
    private static String[] extractProperties(final String[] utilityArgs) {
        String[] cmdArgs = null;

        /* Extract the command line options for the utility and leave the rest of the command to run. */
        /* The options all begin with '--' and continue until the first non-'--' option.  */
        int idx = 0;
        while ((idx < utilityArgs.length) && (utilityArgs[idx].startsWith("--"))) {
            String viewerArg = utilityArgs[idx++].substring(2);

            String viewerOption = viewerArg;
            String optionValue = null;
            int equalsPos = viewerArg.indexOf('=');
            if (equalsPos >= 0) {
                viewerOption = viewerArg.substring(0, equalsPos);
                optionValue = viewerArg.substring(equalsPos + 1);
            }

            if (viewerOption.equals("iphostname")) {
                apiIPHostname = optionValue;
            } else if (viewerOption.equals("ipport")) {
                apiIPPort = Integer.parseInt(optionValue);
            } else if (viewerOption.equals("token")) {
                oAuthToken = optionValue;
            } else if (viewerOption.equals("token1")) {
                oAuthToken1 = optionValue;
            } else if (viewerOption.equals("testcase")) {
                testCase = Integer.parseInt(optionValue);
            } else if (viewerOption.equals("clientlocale")) {
                clientLocale = optionValue;
            } else if (viewerOption.equals("help")) {
                showUsage();
            } else {
                System.out.println("Invalid viewer option: --" + viewerOption + "\n");
                showUsage();
            }
        }

        /* If no test case identified, then it is a request to run the command from command line. Setting it to -1. */
        if (testCase == 0) {
            testCase = -1;
        }

        if (idx > 0 && utilityArgs[idx-1].equals("-?")) {
            showUsage();
        }

        /* Copy the command line options for the utility and leave the rest of the command to run. */
        if (idx != utilityArgs.length) {
            cmdArgs = new String[utilityArgs.length - idx];
            for(int i = idx; i < utilityArgs.length; i++) {
                cmdArgs[i-idx] = utilityArgs[i];
            }
        }
        return cmdArgs;
    }

    /**Runs the test case selected on the command line.
     * @param args Arguments passed from command line.
     * @throws SSOTestException Throws SSOTestException if fails.
     */
    public static void main(String[] args) throws SSOTestException {

    	if (args.length < 2) {
            showUsage();
        }
        String[] cmdArgs = extractProperties(args);

        Class c;

        try {
            c = Class.forName("com.oblevan.api.fedsso.ssotests.JavaAPISSOTest");
            Object t = c.newInstance();

            Method[] methods = c.getDeclaredMethods();

            boolean isTestCase = false;

            initTestEnvironment();

            for (Method method : methods) {
                TestCaseID annotation = method.getAnnotation(TestCaseID.class);
                if (annotation != null && (annotation.value() == testCase)) {
                    method.invoke(t, new Object[]{cmdArgs});
                    isTestCase = true;
                }

            }
            if (!isTestCase) {
            	System.out.println("Invalid Test Case " + testCase);
            } else {
            	System.out.println("Test executed successfully.");
            }
        } catch (ClassNotFoundException x) {
            x.printStackTrace();
        } catch (IllegalAccessException x) {
            x.printStackTrace();
        } catch (InstantiationException x) {
            x.printStackTrace();
        } catch (InvocationTargetException x) {
            x.printStackTrace();
            System.exit(1);
        }
    }

    private static void showUsage()
    {
      System.out.println("\t[JavaAPISSOTest options] \\\n\t<Integrity Application> <Integrity Application Command> [options] [selection]");
      System.out.println("\n where [JavaAPISSOTest options] are:\n");
      System.out.println("\t--iphostname=<host name>");
      System.out.println("\t--ipport=<port>");
      System.out.println("\t--testcase=<TestCaseID>");
      System.out.println("\t--token=<OAuthToken>");
      System.out.println("\t--token1=<OAuthToken1>");
      System.out.println("\t--clientlocale=<language code>");
      System.out.println("\t--help (display this message and exit)");
      System.exit(1);
    }
}
