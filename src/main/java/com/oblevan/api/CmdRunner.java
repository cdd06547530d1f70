package com.oblevan.api;

import com.oblevan.api.response.APIException;

public interface CmdRunner extends ICmdRunner
{
  /**
   * Interrupts the command that is running, if any.
   * @exception APIException If the command cannot be interrupted
   */
  public abstract void interrupt()
    throws APIException;

  /**
   * Releases the runner; it runs no more commands.
   * @exception APIException If the runner cannot be released
   */
  public abstract void release()
    throws APIException;
}
