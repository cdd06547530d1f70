package com.oblevan.api.response;

import com.oblevan.api.VersionNumber;

public interface Response
{
  /**
   * @return the exception that the server reported for the command, or null
   * @exception InterruptedException If the command was interrupted
   */
  public abstract APIException getAPIException()
    throws InterruptedException;

  public abstract VersionNumber getAPIVersion();

  public abstract WorkItemIterator getWorkItems();

  /**
   * @exception java.util.NoSuchElementException If the response has no work item with this id
   */
  public abstract WorkItem getWorkItem(String id);
}
