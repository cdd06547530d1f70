/*
 * Holds a two-part version that compares by value and prints back as "major.minor".
 */
package com.oblevan.api;

public class VersionNumber
{
  private final int major;
  private final int minor;

  public VersionNumber(int major, int minor)
  {
    this.major = major;
    this.minor = minor;
  }

  /**
   * Reads a version written as "major.minor", for example "4.16".
   * @param version the version text
   */
  public VersionNumber(String version)
  {
    // Without a dot, indexOf gives -1 and substring throws; "4.16" gives dot 1, major 4 and minor
    // 16, while "4.16.1" fails in parseInt on "16.1".
    int dot = version.indexOf('.');
    this.major = Integer.parseInt(version.substring(0, dot));
    this.minor = Integer.parseInt(version.substring(dot + 1));
  }

  public int getMajor()
  {
    return major;
  }

  public int getMinor()
  {
    return minor;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof VersionNumber))
    {
      return false;
    }
    VersionNumber other = (VersionNumber) o;
    return major == other.major && minor == other.minor;
  }

  public int hashCode()
  {
    // Built only from major and minor, so equal versions hash alike; 4.16 gives 31*4+16 = 140.
    return 31 * major + minor;
  }

  public String toString()
  {
    return major + "." + minor;
  }
}
