package com.oblevan.api;

import java.util.ArrayList;
import java.util.List;

public class Command
{
  private final String app;
  private final String name;
  private final List<Option> options = new ArrayList<Option>();
  private final List<String> selection = new ArrayList<String>();

  public Command(String app, String name)
  {
    this.app = app;
    this.name = name;
  }

  public void addOption(Option option)
  {
    options.add(option);
  }

  public void addSelection(String item)
  {
    selection.add(item);
  }

  /**
   * Returns the command as it is sent: the application, the command name, the options, then
   * the selection.
   */
  public String[] getTokens()
  {
    List<String> tokens = new ArrayList<String>();
    tokens.add(app);
    tokens.add(name);
    for (Option option : options)
    {
      tokens.add(option.toString());
    }
    tokens.addAll(selection);
    return tokens.toArray(new String[0]);
  }
}
