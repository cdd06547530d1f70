/*
 * Describes one endpoint and owns the HTTP client that every SSO session made on it shares.
 * createSSOSession refuses local and non-secure points, then records each session it creates.
 * getSSOSessions lists a session until removeSSOSession drops it. removeSSOIntegrationPoint closes
 * the client only when no SSO session remains, while release closes it outright and logs a failure
 * instead of throwing.
 */
package com.oblevan.connect;

import com.oblevan.api.IntegrationPoint;
import com.oblevan.api.IntegrationPointFactory;
import com.oblevan.api.VersionNumber;
import com.oblevan.api.fedsso.SSOSession;
import com.oblevan.api.response.APIException;
import com.oblevan.api.response.InvalidIntegrationPointException;
import com.oblevan.api.response.fedsso.ConnectionNotSecureException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * An integration point: a server at a host and port, or the local client. It owns the HTTP
 * client that its sessions send their requests with, and keeps the SSO sessions made on it.
 */
public class IntegrationPointImpl implements IntegrationPoint
{
	private final String hostname;
	private final int port;
	private final boolean secure;
	private final boolean local;
	private final VersionNumber apiRequestVersion;
	/**
	 * Shared by every session made here, so closing it ends their sending.
	 */
	private final CloseableHttpClient httpClient = HttpClients.createDefault();
	/**
	 * Copy-on-write, so the iterator from getSSOSessions is a snapshot that later adds and removes
	 * do not affect.
	 */
	private final List<SSOSession> ssoSessions = new CopyOnWriteArrayList<SSOSession>();

	public IntegrationPointImpl(String hostname, int port, boolean secure, boolean local, VersionNumber apiRequestVersion)
	{
		this.hostname = hostname;
		this.port = port;
		this.secure = secure;
		this.local = local;
		this.apiRequestVersion = apiRequestVersion;
	}

	public String getHostname()
	{
		return hostname;
	}

	public int getPort()
	{
		return port;
	}

	public SSOSession createSSOSession(String integrationID) throws APIException
	{
		// Passes null for every OAuth client setting.
		return createSSOSession(integrationID, null, null, null, null);
	}

	/**
	 * Creates an SSO session whose createCmdRunner() gets its token with the given OAuth client
	 * settings.
	 */
	public SSOSession createSSOSession(String integrationID, String clientID, String clientSec, String scope,
			String tokenURL) throws APIException
	{
		// The local check comes first, so a local point from the factory, which is also not
		// secure, reports InvalidIntegrationPointException rather than
		// ConnectionNotSecureException.
		if (local)
		{
			throw new InvalidIntegrationPointException("SSO sessions are not supported on a local integration point.");
		}
		if (!secure)
		{
			throw new ConnectionNotSecureException("SSO sessions need a secure integration point.");
		}
		SSOSession session = new UserApplicationSSOSessionImpl(this, httpClient, apiRequestVersion, integrationID,
				clientID, clientSec, scope, tokenURL);
		ssoSessions.add(session);
		return session;
	}

	public Iterator<SSOSession> getSSOSessions()
	{
		return ssoSessions.iterator();
	}

	public void removeSSOSession(SSOSession session)
	{
		ssoSessions.remove(session);
	}

	public void removeSSOIntegrationPoint() throws APIException
	{
		// Each session must first be dropped through removeSSOSession.
		if (!ssoSessions.isEmpty())
		{
			throw new APIException("Failed to release the Integration point. SSO sessions exists.");
		}
		release();
	}

	public void release()
	{
		try
		{
			httpClient.close();
		}
		catch (IOException e)
		{
			// A close failure is logged at level 0 under category "API" and not rethrown.
			IntegrationPointFactory.getLogger().exception(this, "API", 0, e);
		}
	}
}
