/*
 * Hands out one shared factory and the logger that the API's classes log through. Both create
 * methods only build an IntegrationPointImpl and contact nothing. The local point is fixed to
 * "localhost", port 0, not secure, and marked local, so IntegrationPointImpl refuses SSO sessions
 * on it.
 */
package com.oblevan.api;

import com.oblevan.api.response.APIException;
import com.oblevan.api.util.APIVersion;
import com.oblevan.api.util.MKSLogger;
import com.oblevan.connect.IntegrationPointImpl;

public final class IntegrationPointFactory
{
  private static final MKSLogger logger = new MKSLogger();
  private static final IntegrationPointFactory instance = new IntegrationPointFactory();

  private IntegrationPointFactory()
  {
  }

  public static IntegrationPointFactory getInstance()
  {
    return instance;
  }

  public static MKSLogger getLogger()
  {
    return logger;
  }

  /**
   * Creates an integration point for a server; nothing is contacted yet.
   */
  public IntegrationPoint createIntegrationPoint(String host, int port, boolean secure, APIVersion version)
    throws APIException
  {
    // The fourth argument, false, marks a remote point, and secure later decides whether SSO
    // sessions are allowed.
    return new IntegrationPointImpl(host, port, secure, false, version);
  }

  /**
   * Creates the integration point of the local client.
   */
  public IntegrationPoint createLocalIntegrationPoint(APIVersion version)
    throws APIException
  {
    return new IntegrationPointImpl("localhost", 0, false, true, version);
  }
}
