package com.selnotec.domain.model.log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * A chunk of the log of a job execution that is running: the lines from the index the client asked
 * for on, the index to ask for next and whether the execution still runs, so that the client can
 * poll for the lines that follow.
 */
public class LoggingEventsInfo
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private List<LoggingEvent> events = new ArrayList<> ();
  private int nextIndex;
  private boolean executing;

  public List<LoggingEvent> getEvents ()
  {
    return events;
  }

  public void setEvents ( List<LoggingEvent> events )
  {
    this.events = events;
  }

  /**
   * @return the index of the first line the next poll asks for: the number of lines logged so far
   */
  public int getNextIndex ()
  {
    return nextIndex;
  }

  public void setNextIndex ( int nextIndex )
  {
    this.nextIndex = nextIndex;
  }

  /**
   * @return whether the execution still runs; false once it finished, with no events
   */
  @XmlElement
  public boolean isExecuting ()
  {
    return executing;
  }

  public void setExecuting ( boolean executing )
  {
    this.executing = executing;
  }
}
