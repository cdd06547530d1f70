/*
 * Thrown by the session's send when the server answers HTTP 401; it prints like any
 * APIConnectionException.
 */
package com.oblevan.api.response.fedsso;

import com.oblevan.api.response.APIConnectionException;

public class InvalidTokenConnectFailedException extends APIConnectionException
{
  public InvalidTokenConnectFailedException(String message)
  {
    super(message);
  }
}
