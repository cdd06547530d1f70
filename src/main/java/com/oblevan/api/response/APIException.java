/*
 * The base of the API's exceptions; the message-only form sets its message after construction.
 */
package com.oblevan.api.response;

import mks.util.MKSException;

public class APIException extends MKSException
{
  public APIException(String message)
  {
    super();

    setMessage(message);
  }

  public APIException(Throwable cause)
  {
    super(cause);
  }
}
