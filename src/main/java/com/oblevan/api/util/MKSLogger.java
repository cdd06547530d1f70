/*
 * Passes each message or exception to the registered listeners, asking each one first whether it
 * wants that category and level. The copy-on-write list lets listeners be added while a log call
 * is iterating, and that call goes on over the old snapshot.
 */
package com.oblevan.api.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mks.util.LogListener;

/**
 * Hands the API's log messages and exceptions to each registered LogListener that wants them.
 */
public class MKSLogger
{
  private final List<LogListener> listeners = new CopyOnWriteArrayList<LogListener>();

  public void addLogListener(LogListener listener)
  {
    listeners.add(listener);
  }

  public void message(Object oid, String category, int level, String text)
  {
    // The class passed on is the class of oid, or null when no object is given.
    Class klass = oid == null ? null : oid.getClass();
    for (LogListener listener : listeners)
    {
      if (listener.willLogMessage(category, level))
      {
        listener.logMessage(klass, oid, category, level, text, null);
      }
    }
  }

  public void message(String category, int level, String text)
  {
    message(null, category, level, text);
  }

  public void exception(Object oid, String category, int level, Throwable t)
  {
    Class klass = oid == null ? null : oid.getClass();
    for (LogListener listener : listeners)
    {
      if (listener.willLogException(category, level))
      {
        // The exception's own message, which may be null, becomes the logged text.
        listener.logException(klass, oid, category, level, t.getMessage(), t);
      }
    }
  }
}
