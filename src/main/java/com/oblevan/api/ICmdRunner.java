package com.oblevan.api;

import com.oblevan.api.response.APIException;
import com.oblevan.api.response.Response;

public interface ICmdRunner
{
  /**
   * Executes a command.
   * @param criteria the command parts
   * @return The Response associated with the command
   * @exception APIException If an exception occurs communicating with the server
   */
  public abstract Response execute(String[] criteria)
    throws APIException;

  /**
   * Executes a command.
   * @param command the command
   * @return The Response associated with the command
   * @exception APIException If an exception occurs communicating with the server
   */
  public abstract Response execute(Command command)
    throws APIException;

  /**
   * Submit interim and returns initial reponse. Client can get Final responses of command using getFinalResponses on returned response.
   * @param command the command to execute
   * @param getFieldInfos true for getting fieldInfos for initial response
   * @return The Response associated with the command.
   * @exception APIException If an exception occurs communicating with the server
   */
  public abstract Response executeWithInterim(Command command, boolean getFieldInfos)
    throws APIException;

  /**
   * Submit interim and returns initial reponse. Client can get Final responses of command using getFinalResponses on returned response.
   * @param command parts of the command to execute
   * @param getFieldInfos true for getting fieldInfos for initial response
   * @return The Response associated with the command.
   * @exception APIException If an exception occurs communicating with the server
   */
  public abstract Response executeWithInterim(String[] command, boolean getFieldInfos)
    throws APIException;

  public abstract Response execute(String[] command, String encoding)
    throws APIException;

  public abstract boolean isFinished();    

  /**
   * Sets server response locale, in format "ll_CC", for example "en_US" for US English; "ja_JP" for Japanese.
   * @param locale Locale id in format, "ll_CC", example "en_US".
   */
  public abstract void setClientLocale(String locale);
}
