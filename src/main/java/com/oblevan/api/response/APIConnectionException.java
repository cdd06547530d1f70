/*
 * An APIException about reaching the server, whose printed stack trace can be cut down to one
 * line.
 */
package com.oblevan.api.response;

import java.io.PrintStream;

public class APIConnectionException extends APIException
{
  /**
   * Defaults to true, so the full trace prints until setShowStackTrace(false) is called.
   */
  private boolean showStackTrace = true;

  public APIConnectionException(String message)
  {
    super(message);
  }

  public APIConnectionException(Throwable cause)
  {
    super(cause);
  }

  /**
   * @param showStackTrace false to print only the exception's name and message
   */
  public void setShowStackTrace(boolean showStackTrace)
  {
    this.showStackTrace = showStackTrace;
  }

  public void printStackTrace(PrintStream stream)
  {
    if (showStackTrace)
    {
      super.printStackTrace(stream);
    }
    else
    {
      stream.println(toString());
    }
  }

  /**
   * Goes through the PrintStream overload, so the no-argument form obeys the same flag.
   */
  public void printStackTrace()
  {
    printStackTrace(System.err);
  }
}
