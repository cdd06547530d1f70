/*
 * Thrown by IntegrationPointImpl when an SSO session is asked of a point that is not secure.
 */
package com.oblevan.api.response.fedsso;

import com.oblevan.api.response.APIException;

public class ConnectionNotSecureException extends APIException
{
  public ConnectionNotSecureException(String message)
  {
    super(message);
  }
}
