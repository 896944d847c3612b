package com.selnotec.domain.model.common.jvm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * A thread of another JVM at one moment: its identity, state and stack trace.
 */
public class ThreadInfo
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private long threadId;
  private String threadName;
  private String threadState;
  private int priority;
  private boolean daemon;
  private List<String> stackTrace = new ArrayList<> ();

  public long getThreadId ()
  {
    return threadId;
  }

  public void setThreadId ( long threadId )
  {
    this.threadId = threadId;
  }

  public String getThreadName ()
  {
    return threadName;
  }

  public void setThreadName ( String threadName )
  {
    this.threadName = threadName;
  }

  /**
   * @return the name of the thread's java.lang.Thread.State, e.g. RUNNABLE
   */
  public String getThreadState ()
  {
    return threadState;
  }

  public void setThreadState ( String threadState )
  {
    this.threadState = threadState;
  }

  public int getPriority ()
  {
    return priority;
  }

  public void setPriority ( int priority )
  {
    this.priority = priority;
  }

  @XmlElement
  public boolean isDaemon ()
  {
    return daemon;
  }

  public void setDaemon ( boolean daemon )
  {
    this.daemon = daemon;
  }

  /**
   * @return the stack frames, innermost first, one frame a line; never null
   */
  public List<String> getStackTrace ()
  {
    return stackTrace;
  }

  public void setStackTrace ( List<String> stackTrace )
  {
    this.stackTrace = stackTrace;
  }
}
