package com.oblevan.api.fedsso;

import com.oblevan.api.ISession;
import com.oblevan.api.VersionNumber;
import com.oblevan.api.response.APIException;

import java.io.IOException;
import java.util.Iterator;

public interface SSOSession extends ISession
{
  /**
   * Creates a runner that sends the given OAuth token with each command.
   */
  public abstract SSOCmdRunner createCmdRunner(String token)
    throws APIException;

  /**
   * Creates a runner with a token got with the session's OAuth client settings.
   */
  public abstract SSOCmdRunner createCmdRunner()
    throws APIException;

  /**
   * Creates a runner with a token got by a login in the system browser.
   */
  public abstract SSOCmdRunner createCmdRunnerUserInteractive()
    throws APIException;

  public abstract Iterator<SSOCmdRunner> getCmdRunners();

  public abstract VersionNumber getAPIRequestVersion();

  /**
   * Releases the session's runners and disconnects the session from the server.
   */
  public abstract void release(String token)
    throws IOException, APIException;

  public abstract void removeSSOCmdRunner(SSOCmdRunner cmdRunner);
}
