/*
 * Wraps a CmdRunnerImpl made by its SSO session, sets this runner's token on it when constructed,
 * and passes each command call straight through. Releasing releases the delegate first and then
 * removes the wrapper from its SSO session, so the runner leaves both sessions' lists.
 */
package com.oblevan.connect;

import com.oblevan.api.CmdRunner;
import com.oblevan.api.Command;
import com.oblevan.api.fedsso.SSOCmdRunner;
import com.oblevan.api.response.APIException;
import com.oblevan.api.response.Response;

/**
 * A runner of an SSO session: its commands run on the delegate with this runner's token.
 */
final class SSOCmdRunnerImpl implements SSOCmdRunner
{
	private final UserApplicationSSOSessionImpl session;
	private final CmdRunner delegate;

	/**
	 * The delegate must be a CmdRunnerImpl, because the token is set through a cast; any other
	 * CmdRunner fails with ClassCastException.
	 */
	SSOCmdRunnerImpl(UserApplicationSSOSessionImpl session, CmdRunner delegate, String token)
	{
		this.session = session;
		this.delegate = delegate;
		((CmdRunnerImpl) delegate).setToken(token);
	}

	public Response execute(String[] criteria) throws APIException
	{
		return delegate.execute(criteria);
	}

	public Response execute(Command command) throws APIException
	{
		return delegate.execute(command);
	}

	public Response executeWithInterim(Command command, boolean getFieldInfos) throws APIException
	{
		return delegate.executeWithInterim(command, getFieldInfos);
	}

	public Response executeWithInterim(String[] command, boolean getFieldInfos) throws APIException
	{
		return delegate.executeWithInterim(command, getFieldInfos);
	}

	public Response execute(String[] command, String encoding) throws APIException
	{
		return delegate.execute(command, encoding);
	}

	public boolean isFinished()
	{
		return delegate.isFinished();
	}

	public void setClientLocale(String locale)
	{
		delegate.setClientLocale(locale);
	}

	public void interrupt(String token) throws APIException
	{
		delegate.interrupt();
	}

	public void release(String token) throws APIException
	{
		// Delegate first, so it already refuses commands before the SSO session forgets the
		// wrapper.
		delegate.release();
		session.removeSSOCmdRunner(this);
	}
}
