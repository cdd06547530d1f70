/*
 * Names where commands go: a server's host name and its port.
 */
package com.oblevan.api;

public interface IntegrationPoint
{
  public abstract String getHostname();

  public abstract int getPort();
}
