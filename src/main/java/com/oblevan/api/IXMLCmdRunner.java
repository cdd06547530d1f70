package com.oblevan.api;

import com.oblevan.api.response.APIException;

public interface IXMLCmdRunner
{
  /**
   * Executes a command with the given body input.
   * @param cmdTokens <i>command text</i>
   * @param XMLinput <i>body input</i>
   * @return the command response as text
   * @exception APIException If an exception occurs communicating with the server
   */
  public abstract String executeWithXML(String[] cmdTokens, String XMLinput)
    throws APIException;
}
