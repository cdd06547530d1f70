package com.oblevan.api;

public class Option
{
  private final String name;
  private final String value;

  public Option(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  /**
   * Returns the option as a command token: "--name=value", or "--name" without a value.
   */
  public String toString()
  {
    return value == null ? "--" + name : "--" + name + "=" + value;
  }
}
