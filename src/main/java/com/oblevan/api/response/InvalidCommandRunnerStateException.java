/*
 * Thrown by CmdRunnerImpl when a command runs after the runner was released.
 */
package com.oblevan.api.response;

public class InvalidCommandRunnerStateException extends APIException
{
  public InvalidCommandRunnerStateException(String message)
  {
    super(message);
  }
}
