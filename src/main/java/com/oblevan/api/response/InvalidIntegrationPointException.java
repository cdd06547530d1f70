/*
 * Thrown by IntegrationPointImpl when an SSO session is asked of a local point.
 */
package com.oblevan.api.response;

public class InvalidIntegrationPointException extends APIException
{
  public InvalidIntegrationPointException(String message)
  {
    super(message);
  }
}
