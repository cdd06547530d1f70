/*
 * A runner of an SSO session, whose interrupt and release take the OAuth token.
 */
package com.oblevan.api.fedsso;

import com.oblevan.api.ICmdRunner;
import com.oblevan.api.response.APIException;

public interface SSOCmdRunner extends ICmdRunner
{
  public abstract void interrupt(String token)
    throws APIException;

  public abstract void release(String token)
    throws APIException;
}
