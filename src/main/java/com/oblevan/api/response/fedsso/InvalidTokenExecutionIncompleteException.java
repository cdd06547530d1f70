/*
 * An APIConnectionException with only a message, so setShowStackTrace can shorten how it prints.
 */
package com.oblevan.api.response.fedsso;

import com.oblevan.api.response.APIConnectionException;

public class InvalidTokenExecutionIncompleteException extends APIConnectionException
{
  public InvalidTokenExecutionIncompleteException(String message)
  {
    super(message);
  }
}
