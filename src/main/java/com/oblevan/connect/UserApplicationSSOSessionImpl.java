/*
 * Wraps a UserApplicationSessionImpl that is flagged for SSO and has auto-reconnect turned off,
 * and hands out SSOCmdRunner objects that are each bound to an access token. The runners are
 * tracked in a concurrent map until they are removed or the session is released. A token comes
 * from the caller, from OAuthTokenGenerationHelper using the stored client settings, or from an
 * interactive browser login. The interactive login does OIDC discovery against the integration
 * point, then a PKCE authorization-code exchange through a local callback server. Discovery must
 * set the static PORT before getUserInteractiveToken starts that server.
 */
package com.oblevan.connect;

import com.oblevan.api.CmdRunner;
import com.oblevan.api.IntegrationPoint;
import com.oblevan.api.IntegrationPointFactory;
import com.oblevan.api.VersionNumber;
import com.oblevan.api.fedsso.SSOCmdRunner;
import com.oblevan.api.fedsso.SSOSession;
import com.oblevan.api.oauth.OAuthClient;
import com.oblevan.api.oauth.OAuthTokenGenerationHelper;
import com.oblevan.api.response.APIException;
import com.oblevan.api.response.fedsso.BrowserTimeoutException;
import com.oblevan.api.server.HttpCallbackServer;
import com.oblevan.api.util.MKSLogger;

import java.awt.Desktop;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

final class UserApplicationSSOSessionImpl implements SSOSession
{
	final UserApplicationSessionImpl delegate;

	/**
	 * Used as a set: each runner maps to itself, so adding, removing and iterating all work on the
	 * runner objects themselves.
	 */
	private ConcurrentHashMap<SSOCmdRunner, SSOCmdRunner> cmdRunners = new ConcurrentHashMap<SSOCmdRunner, SSOCmdRunner>();

	private String clientID;
	private String clientSec;
	private String scope;
	private String tokenURL;
	private MKSLogger apiLogger;
	/**
	 * Measured in minutes by the wait in getUserInteractiveToken.
	 */
	static final int TIMEOUT_DURATION = 5;
	/**
	 * Shared by every instance; the callback server binds to whatever the most recent discovery
	 * wrote here.
	 */
	static int PORT;
	

	UserApplicationSSOSessionImpl(IntegrationPoint ip, HttpClient httpClient, VersionNumber apiRequestVersion)
	{
		this(ip, httpClient, apiRequestVersion, null);
	}

	UserApplicationSSOSessionImpl(IntegrationPoint ip, HttpClient httpClient, VersionNumber apiRequestVersion,
			String integrationID)
	{
		// Leaves all OAuth settings null, so the no-argument createCmdRunner passes nulls to the
		// token helper.
		this(ip, httpClient, apiRequestVersion, integrationID, null, null, null, null);
	}

	UserApplicationSSOSessionImpl(IntegrationPoint ip, HttpClient httpClient, VersionNumber apiRequestVersion,
			String integrationID, String clientID, String clientSec, String scope, String tokenURL)
	{
		this.clientID = clientID;
		this.clientSec = clientSec;
		this.scope = scope;
		this.tokenURL = tokenURL;
		this.apiLogger = IntegrationPointFactory.getLogger();
		delegate = new UserApplicationSessionImpl(ip, httpClient, integrationID, apiRequestVersion, null, null, false);
		delegate.setSSO(true);
		delegate.setAutoReconnect(false);
	}

	public SSOCmdRunner createCmdRunner(String token) throws APIException
	{
		CmdRunner cmdRunnerdelegate = delegate.createCmdRunner();
		SSOCmdRunner cmdRunner = new SSOCmdRunnerImpl(this, cmdRunnerdelegate, token);
		cmdRunners.put(cmdRunner, cmdRunner);
		return cmdRunner;
	}

	public SSOCmdRunner createCmdRunner() throws APIException
	{
		String token = null;
		try
		{
			// Any failure is logged and wrapped so callers only see APIException, and no runner is
			// created or registered.
			token = OAuthTokenGenerationHelper.getToken(this.clientID, this.clientSec, this.scope, this.tokenURL);
		} catch (Exception e)
		{
			apiLogger.exception(this, "API", 0, e);
			throw new APIException(e);
		}
		CmdRunner cmdRunnerdelegate = delegate.createCmdRunner();
		SSOCmdRunner cmdRunner = new SSOCmdRunnerImpl(this, cmdRunnerdelegate, token);
		cmdRunners.put(cmdRunner, cmdRunner);
		return cmdRunner;
	}

	public SSOCmdRunner createCmdRunnerUserInteractive() throws APIException
	{
	    String hostname = getIntegrationPoint().getHostname();
	    int port = getIntegrationPoint().getPort();
	    String url = "https://" + hostname + ":" + port + "/.well-known/openid-configuration";

	    OAuthClient oAuthClient = null;
	    try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
	        HttpGet request = new HttpGet(url);
	        request.addHeader("Accept", "application/json");

	        try (CloseableHttpResponse response = httpClient.execute(request)) {
	            org.apache.http.HttpEntity entity = response.getEntity();

	            if (entity != null) {
	                String result = EntityUtils.toString(entity);
	                JSONObject json = new JSONObject(result);

	                // getString throws if a key is missing, and the outer catch turns that into
	                // the generic load failure.
	                String authEndpoint = json.getString("authorize_endpoint");
	                String clientId = json.getString("client_id");
	                String redirectURI = json.getString("redirect_uri");
	                String scope = json.getString("scope");
	                String tokenEndpoint = json.getString("token_endpoint");

	                oAuthClient = new OAuthClient(clientId, redirectURI, authEndpoint, tokenEndpoint, scope);

	                URI uri = new URI(redirectURI);
	                // URI.getPort returns -1 when the redirect URI has no explicit port.
	                PORT = uri.getPort();
	                // No port in the redirect URI: pick any free local port for the callback server
	                if(PORT == -1)
	                {
	                	// The port was free only when it was probed, because the probing socket is
	                	// closed before the callback server binds.
	                	PORT = findRandomOpenPort();
	                }
	                // Rebuilds the redirect from scheme, host, the chosen port and path only, so
	                // any query or fragment of the discovered URI is dropped.
	                redirectURI = uri.getScheme() + "://" + uri.getHost() + ":" + PORT + uri.getPath();
	                oAuthClient.setRedirectUri(redirectURI);
	            } else {
	                throw new APIException("OIDC discovery URL returned empty response");
	            }
	        } 
	    } catch (Exception e) {
	    	apiLogger.exception(this, "DEBUG", 0, e);
	        // Every failure here, including the empty-response exception above, is replaced by
	        // this message; the cause survives only in the log.
	        throw new APIException("Failed to load OIDC configuration. Cannot continue login");
	    }

	    // Reached only with a non-null oAuthClient, because every other path through the block
	    // throws.
	    String token = getUserInteractiveToken(oAuthClient);

	    CmdRunner cmdRunnerdelegate = delegate.createCmdRunner();
	    SSOCmdRunner cmdRunner = new SSOCmdRunnerImpl(this, cmdRunnerdelegate, token);
	    cmdRunners.put(cmdRunner, cmdRunner);
	    return cmdRunner;
	}



	public Iterator<SSOCmdRunner> getCmdRunners()
	{
		// A read-only view over the live map, so callers cannot remove runners through it and may
		// see concurrent changes as they iterate.
		return Collections.unmodifiableMap(this.cmdRunners).keySet().iterator();
	}

	public IntegrationPoint getIntegrationPoint()
	{
		return delegate.getIntegrationPoint();
	}

	public VersionNumber getAPIRequestVersion()
	{
		return delegate.getAPIRequestVersion();
	}

	public void release(String token) throws IOException, APIException
	{
		try
		{
			// The local map is cleared and the session unregistered only after the delegate
			// release succeeds.
			this.delegate.release(false, true, token);
			this.cmdRunners.clear();
			((IntegrationPointImpl) getIntegrationPoint()).removeSSOSession(this);
		} catch (APIException e)
		{
			// On failure, local runners are dropped only if the delegate holds none, so a retry
			// still sees any runners that are left.
			if (!delegate.getCmdRunners().hasNext())
			{
				this.cmdRunners.clear();
			}
			throw e;
		} catch (java.io.IOException e)
		{
			if (!delegate.getCmdRunners().hasNext())
			{
				this.cmdRunners.clear();
			}
			throw e;
		}
	}

	public void removeSSOCmdRunner(SSOCmdRunner c)
	{
		// Does nothing if the runner is not tracked.
		this.cmdRunners.remove(c);
	}
	
	public String getUserInteractiveToken(OAuthClient client) throws APIException {
        // A fresh verifier and state are made on every call; the state goes both to the callback
        // server and into the auth URL so that the redirect can be matched.
        String codeVerifier = PkceUtil.generateCodeVerifier();
        String state = PkceUtil.generateState();
        try {
            String codeChallenge = PkceUtil.generateCodeChallenge(codeVerifier);
            this.apiLogger.message(this, "API", 0, "Generating code challenge...");
            // The server is started before the browser opens, so a fast redirect cannot arrive
            // before anything is listening.
            CompletableFuture<String> codeFuture = HttpCallbackServer.startAsync(state, PORT);
            this.apiLogger.message(this, "API", 0, "Starting local callback server...");
            String authUrl = client.buildAuthUrl(codeChallenge, state);
            this.apiLogger.message(this, "API", 0, "Building auth URL...");
            this.apiLogger.message(this, "API", 0, "Opening browser...");
            Desktop.getDesktop().browse(new URI(authUrl));
            this.apiLogger.message(this, "API", 0, "Browser opened, waiting for user authentication...");
            // Blocks this thread for up to TIMEOUT_DURATION minutes waiting for the authorization
            // code.
            String code = codeFuture.get(UserApplicationSSOSessionImpl.TIMEOUT_DURATION, TimeUnit.MINUTES);
            return client.exchangeCodeForToken(code, codeVerifier);
        } catch (NoSuchAlgorithmException | IOException | URISyntaxException e) {
        	this.apiLogger.exception(this, "DEBUG", 0, e);
            throw new APIException("Error during setup or browser interaction: " + e.getMessage());
        } catch (TimeoutException e) {
        	this.apiLogger.exception(this, "DEBUG", 0, e);
        	// Timeouts get their own exception type, so callers can tell an abandoned login apart
        	// from other errors.
        	throw new BrowserTimeoutException("Timeout: User did not authenticate in time.");
        } catch (Exception e) {
        	this.apiLogger.exception(this, "DEBUG", 0, e);
        	 throw new APIException("Error during authentication: " + e.getMessage());
        } finally {
            // Runs on every path, so the callback port is freed even after a timeout or an error.
            HttpCallbackServer.stopServer();
        }
    }
	
	private Integer findRandomOpenPort() throws IOException {
	    try (ServerSocket socket = new ServerSocket(0)) {
	        return socket.getLocalPort();
	    }
	}
}
