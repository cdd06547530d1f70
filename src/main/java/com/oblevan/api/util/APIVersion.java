/*
 * Fixed API versions as constants; the private constructor stops other values from being made.
 */
package com.oblevan.api.util;

import com.oblevan.api.VersionNumber;

public class APIVersion extends VersionNumber
{
  public static final APIVersion API_4_16 = new APIVersion(4, 16);

  private APIVersion(int major, int minor)
  {
    super(major, minor);
  }
}
