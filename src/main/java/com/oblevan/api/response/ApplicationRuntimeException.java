/*
 * Has one String constructor, the form that ResponseImpl.createException builds exceptions with.
 */
package com.oblevan.api.response;

public class ApplicationRuntimeException extends APIException
{
  public ApplicationRuntimeException(String message)
  {
    super(message);
  }
}
