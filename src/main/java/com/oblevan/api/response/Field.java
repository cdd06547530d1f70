/*
 * One named value of a work item, read as text.
 */
package com.oblevan.api.response;

public interface Field
{
  public abstract String getName();

  public abstract String getValueAsString();
}
