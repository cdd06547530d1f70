/*
 * Shares its simple name with java.lang.InterruptedException; the imports decide which one is
 * meant.
 */
package com.oblevan.api.response;

public class InterruptedException extends APIException
{
  public InterruptedException(String message)
  {
    super(message);
  }
}
