/*
 * Connection exception built from a message or a cause, with stack-trace display switched off in
 * both constructors.
 */
package com.oblevan.api.response.fedsso;

import com.oblevan.api.response.APIConnectionException;

public class BrowserTimeoutException extends APIConnectionException
{
  public BrowserTimeoutException(String message)
  {
    super(message);

    super.setShowStackTrace(false);
  }

  public BrowserTimeoutException(Throwable cause)
  {
    super(cause);

    super.setShowStackTrace(false);
  }
}
