/*
 * Turns a command's tokens into form fields, posts them through its session to /api/command, and
 * parses the answer into a ResponseImpl. The running command's request sits in a volatile field,
 * so another thread can abort it through interrupt, and isFinished reports whether one is in
 * flight. After release, the runner refuses commands and its session no longer lists it.
 */
package com.oblevan.connect;

import com.oblevan.api.CmdRunner;
import com.oblevan.api.Command;
import com.oblevan.api.response.APIException;
import com.oblevan.api.response.InvalidCommandRunnerStateException;
import com.oblevan.api.response.Response;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * Runs commands, one at a time, in its session. An SSO runner sends the token that its
 * SSOCmdRunnerImpl hands it.
 */
final class CmdRunnerImpl implements CmdRunner
{
	private final UserApplicationSessionImpl session;
	/**
	 * Set by SSOCmdRunnerImpl; while it is null, send adds no Bearer header.
	 */
	private String token;
	private String locale;
	/**
	 * Volatile, so a release made on one thread is seen by run on another.
	 */
	private volatile boolean released;
	/**
	 * The request of the command in flight, or null.
	 */
	private volatile HttpPost request;

	CmdRunnerImpl(UserApplicationSessionImpl session)
	{
		this.session = session;
	}

	void setToken(String token)
	{
		this.token = token;
	}

	public Response execute(String[] criteria) throws APIException
	{
		return run(criteria, StandardCharsets.UTF_8, false);
	}

	public Response execute(Command command) throws APIException
	{
		return run(command.getTokens(), StandardCharsets.UTF_8, false);
	}

	public Response executeWithInterim(Command command, boolean getFieldInfos) throws APIException
	{
		return run(command.getTokens(), StandardCharsets.UTF_8, getFieldInfos);
	}

	public Response executeWithInterim(String[] command, boolean getFieldInfos) throws APIException
	{
		return run(command, StandardCharsets.UTF_8, getFieldInfos);
	}

	public Response execute(String[] command, String encoding) throws APIException
	{
		return run(command, Charset.forName(encoding), false);
	}

	/**
	 * True between commands; it is false only while run has a request in flight.
	 */
	public boolean isFinished()
	{
		return request == null;
	}

	public void setClientLocale(String locale)
	{
		this.locale = locale;
	}

	public void interrupt() throws APIException
	{
		// Reads the field once, so a command that finishes between the check and the call cannot
		// null it out.
		HttpPost current = request;
		if (current != null)
		{
			// The abort makes the session's send throw InterruptedException, through the isAborted
			// check in its IOException handler.
			current.abort();
		}
	}

	/**
	 * Does not stop a running command; the session's forced release interrupts before it releases.
	 */
	public void release() throws APIException
	{
		released = true;
		session.removeCmdRunner(this);
	}

	private Response run(String[] command, Charset encoding, boolean getFieldInfos) throws APIException
	{
		if (released)
		{
			throw new InvalidCommandRunnerStateException("The command runner has been released.");
		}
		// Must be a mutable list, because send inserts the session, version and integration fields
		// at its front.
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		if (locale != null)
		{
			fields.add(new BasicNameValuePair("locale", locale));
		}
		if (getFieldInfos)
		{
			fields.add(new BasicNameValuePair("fieldInfos", "true"));
		}
		// Each token is its own cmd field, in order; for example, Command("im","issues") with
		// Option("user","x") sends cmd=im, cmd=issues, cmd=--user=x.
		for (String part : command)
		{
			fields.add(new BasicNameValuePair("cmd", part));
		}
		HttpPost current = new HttpPost();
		// Stored before sending, so interrupt can find the request while send blocks.
		request = current;
		try
		{
			ResponseImpl response = new ResponseImpl(session.send(current, "/api/command", fields, encoding, token));
			// An exception reported by the server is thrown here instead of being handed back
			// inside the response.
			if (response.getAPIException() != null)
			{
				throw response.getAPIException();
			}
			return response;
		}
		finally
		{
			// Cleared on success and on failure alike, so isFinished turns true after every
			// command.
			request = null;
		}
	}
}
