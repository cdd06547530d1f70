/*
 * Steps through a response's work items; it has no remove operation.
 */
package com.oblevan.api.response;

public interface WorkItemIterator
{
  public abstract boolean hasNext();

  public abstract WorkItem next();
}
