package com.oblevan.api.util;

import com.oblevan.api.response.Field;
import com.oblevan.api.response.Response;
import com.oblevan.api.response.WorkItem;
import com.oblevan.api.response.WorkItemIterator;

import java.io.PrintStream;
import java.util.Iterator;

public class ResponseUtil
{
  /**
   * Prints each work item's id at the given number of tabs, and under it each of its fields as
   * "name: value", one tab deeper.
   */
  public static void printResponse(Response response, int indent, PrintStream out)
  {
    String tabs = "\t".repeat(indent);
    for (WorkItemIterator items = response.getWorkItems(); items.hasNext();)
    {
      WorkItem item = items.next();
      out.println(tabs + item.getId());
      for (Iterator<Field> fields = item.getFields(); fields.hasNext();)
      {
        Field field = fields.next();
        out.println(tabs + "\t" + field.getName() + ": " + field.getValueAsString());
      }
    }
  }
}
