package com.oblevan.api.response;

import java.util.Iterator;

public interface WorkItem
{
  public abstract String getId();

  /**
   * @exception java.util.NoSuchElementException If the work item has no field of this name
   */
  public abstract Field getField(String name);

  public abstract Iterator<Field> getFields();
}
