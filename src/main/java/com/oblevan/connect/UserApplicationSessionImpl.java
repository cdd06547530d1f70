package com.oblevan.connect;

import com.oblevan.api.CmdRunner;
import com.oblevan.api.IntegrationPoint;
import com.oblevan.api.VersionNumber;
import com.oblevan.api.response.APIConnectionException;
import com.oblevan.api.response.APIException;
import com.oblevan.api.response.InterruptedException;
import com.oblevan.api.response.fedsso.InvalidTokenConnectFailedException;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * A session on an integration point: its command runners, and the requests that they send to
 * the server under this session's id.
 */
final class UserApplicationSessionImpl
{
	private final IntegrationPoint ip;
	private final HttpClient httpClient;
	private final String integrationID;
	private final VersionNumber apiRequestVersion;
	private final String user;
	private final String password;
	private final String sessionID = UUID.randomUUID().toString();
	private final List<CmdRunner> cmdRunners = new CopyOnWriteArrayList<CmdRunner>();
	private boolean sso;
	private boolean autoReconnect = true;
	/**
	 * Set once the server has answered a command of this session, so that it has a session to
	 * disconnect.
	 */
	private volatile boolean connected;

	UserApplicationSessionImpl(IntegrationPoint ip, HttpClient httpClient, String integrationID,
			VersionNumber apiRequestVersion, String user, String password, boolean common)
	{
		this.ip = ip;
		this.httpClient = httpClient;
		this.integrationID = integrationID;
		this.apiRequestVersion = apiRequestVersion;
		this.user = user;
		this.password = password;
	}

	void setSSO(boolean sso)
	{
		this.sso = sso;
	}

	/**
	 * The client never reconnects a session by itself, which is what false asks for.
	 */
	void setAutoReconnect(boolean autoReconnect)
	{
		this.autoReconnect = autoReconnect;
	}

	CmdRunner createCmdRunner() throws APIException
	{
		CmdRunner cmdRunner = new CmdRunnerImpl(this);
		cmdRunners.add(cmdRunner);
		return cmdRunner;
	}

	void removeCmdRunner(CmdRunner cmdRunner)
	{
		cmdRunners.remove(cmdRunner);
	}

	Iterator<CmdRunner> getCmdRunners()
	{
		return cmdRunners.iterator();
	}

	IntegrationPoint getIntegrationPoint()
	{
		return ip;
	}

	VersionNumber getAPIRequestVersion()
	{
		return apiRequestVersion;
	}

	/**
	 * Releases every runner and then, if asked, disconnects the session from the server.
	 * @param force interrupt a command that is still running instead of failing
	 * @param disconnect tell the server that the session ends
	 * @param token the OAuth token of an SSO session
	 */
	void release(boolean force, boolean disconnect, String token) throws IOException, APIException
	{
		for (CmdRunner cmdRunner : cmdRunners)
		{
			if (!cmdRunner.isFinished())
			{
				if (!force)
				{
					throw new APIException("A command is still running in this session.");
				}
				cmdRunner.interrupt();
			}
		}
		for (CmdRunner cmdRunner : cmdRunners)
		{
			cmdRunner.release();
		}
		if (disconnect && connected)
		{
			send(new HttpPost(), "/api/disconnect", new ArrayList<NameValuePair>(), StandardCharsets.UTF_8, token);
			connected = false;
		}
	}

	/**
	 * Posts the fields, with this session's id, to a path of the server and returns the body of
	 * its answer. The caller keeps the request so that it can abort it.
	 */
	String send(HttpPost request, String path, List<NameValuePair> fields, Charset encoding, String token)
			throws APIException
	{
		fields.add(0, new BasicNameValuePair("session", sessionID));
		fields.add(1, new BasicNameValuePair("version", apiRequestVersion.toString()));
		if (integrationID != null)
		{
			fields.add(2, new BasicNameValuePair("integration", integrationID));
		}
		request.setURI(URI.create("https://" + ip.getHostname() + ":" + ip.getPort() + path));
		request.setEntity(new UrlEncodedFormEntity(fields, encoding));
		if (sso && token != null)
		{
			request.setHeader("Authorization", "Bearer " + token);
		}
		else if (!sso && user != null)
		{
			String credentials = user + ":" + password;
			request.setHeader("Authorization",
					"Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		try
		{
			HttpResponse response = httpClient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			if (status == 401)
			{
				throw new InvalidTokenConnectFailedException("The server refused the token.");
			}
			if (status == 403)
			{
				throw new APIConnectionException("The session belongs to another user.");
			}
			if (status != 200)
			{
				throw new APIConnectionException("The server answered with HTTP status " + status + ".");
			}
			connected = true;
			return body;
		}
		catch (IOException e)
		{
			if (request.isAborted())
			{
				throw new InterruptedException("The command was interrupted.");
			}
			throw new APIConnectionException(e);
		}
	}
}
