package com.selnotec.agent;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Quartz API of one Quartz version as the agent uses it, in JDK types only: the agent loads the
 * implementation that fits the Quartz on its class path reflectively, so that it links neither
 * Quartz version. A scheduler is handed over as an Object (an org.quartz.Scheduler); times are epoch
 * milliseconds; the maps are those of the agent MBean's Quartz operations ({@link AgentMBean}).
 */
public interface IQuartzBridge
{
  /**
   * The most fire times examined for one trigger, so that a calendar that excludes them all ends the
   * search.
   */
  int MAX_FIRE_TIMES_EXAMINED = 100000;

  /**
   * Returns the schedulers of the Quartz SchedulerRepository.
   *
   * @return the schedulers
   */
  Collection<?> getSchedulers();

  /**
   * Adds the agent's trigger listener (misfires) and job listener (the threads of executing jobs) to
   * a scheduler.
   *
   * @param scheduler the scheduler
   * @param listener what the listeners report to
   * @throws Exception if Quartz fails
   */
  void addListeners( Object scheduler, IListener listener ) throws Exception;

  /**
   * Returns the triggers of a scheduler, or those of one job.
   *
   * @param scheduler the scheduler
   * @param jobGroup the job group, or null for all triggers
   * @param jobName the job name, or null for all triggers
   * @return the trigger maps, in no order
   * @throws Exception if Quartz fails
   */
  List<Map<String, Object>> getTriggers( Object scheduler, String jobGroup, String jobName ) throws Exception;

  /**
   * Returns a trigger.
   *
   * @param scheduler the scheduler
   * @param group the trigger group
   * @param name the trigger name
   * @return the trigger map, or null if the trigger does not exist
   * @throws Exception if Quartz fails
   */
  Map<String, Object> getTrigger( Object scheduler, String group, String name ) throws Exception;

  /**
   * Schedules a new trigger for its existing job, or reschedules the existing trigger of its key.
   *
   * @param scheduler the scheduler
   * @param trigger the trigger map
   * @param replace false to schedule a new trigger, true to reschedule an existing one
   * @throws Exception if the trigger exists (replace false) or does not (replace true), or Quartz
   * fails
   */
  void scheduleTrigger( Object scheduler, Map<String, Object> trigger, boolean replace ) throws Exception;

  /**
   * Stores a job in place of the existing one of its key, with the job's current triggers. Only
   * the Quartz 2.x bridge has it: Quartz 1.x replaces any job through its MBean.
   *
   * @param scheduler the scheduler
   * @param jobDetail the job map
   * @throws Exception if the job class is not found or Quartz fails
   */
  default void replaceJob( Object scheduler, Map<String, Object> jobDetail ) throws Exception
  {
    throw new UnsupportedOperationException( "Quartz 1.x replaces jobs through its MBean" );
  }

  /**
   * Returns the fire times of a live trigger, its calendar applied.
   *
   * @param scheduler the scheduler
   * @param group the trigger group
   * @param name the trigger name
   * @param from the first time
   * @param to the last time, or null for no bound
   * @param maxResults the most fire times returned
   * @return the fire times in order, none if the trigger does not exist or fires no more
   * @throws Exception if Quartz fails
   */
  List<Long> getFireTimes( Object scheduler, String group, String name, long from, Long to, int maxResults )
    throws Exception;

  /**
   * Returns the calendars of a scheduler.
   *
   * @param scheduler the scheduler
   * @return the calendar maps (name, type, description, timeZone), in no order
   * @throws Exception if Quartz fails
   */
  List<Map<String, Object>> getCalendars( Object scheduler ) throws Exception;

  /**
   * Returns the information on a scheduler that the Quartz MBean lacks.
   *
   * @param scheduler the scheduler
   * @return runningSince, jobCount, triggerCount, jobListeners, triggerListeners, schedulerListeners
   * @throws Exception if Quartz fails
   */
  Map<String, Object> getSchedulerInfo( Object scheduler ) throws Exception;

  /**
   * What the agent's listeners report to.
   */
  interface IListener
  {
    /**
     * Called on the worker thread before a job executes.
     *
     * @param scheduler the scheduler
     * @param fireInstanceId the fire instance id of the execution
     */
    void jobToBeExecuted( Object scheduler, String fireInstanceId );

    /**
     * Called on the worker thread after a job has executed.
     *
     * @param scheduler the scheduler
     * @param fireInstanceId the fire instance id of the execution
     */
    void jobWasExecuted( Object scheduler, String fireInstanceId );

    /**
     * Called when a trigger misfires.
     *
     * @param scheduler the scheduler
     * @param misfire schedName, schedInstanceId, triggerGroup, triggerName, jobGroup, jobName,
     * misfireInstruction and scheduledFireTime (the missed fire time)
     */
    void triggerMisfired( Object scheduler, HashMap<String, Object> misfire );
  }

  /**
   * Returns a time as epoch milliseconds.
   *
   * @param date the time, or null
   * @return the epoch milliseconds, or null
   */
  static Long toMillis( Date date )
  {
    return date == null ? null : date.getTime();
  }

  /**
   * Returns a job data map with its values as strings.
   *
   * @param jobDataMap the Quartz job data map
   * @return the map of the keys and the values' toString()
   */
  static HashMap<String, String> toStringMap( Map<?, ?> jobDataMap )
  {
    HashMap<String, String> stringMap = new HashMap<>();
    for ( Map.Entry<?, ?> entry : jobDataMap.entrySet() )
    {
      stringMap.put( String.valueOf( entry.getKey() ), entry.getValue() == null ? null : entry.getValue().toString() );
    }
    return stringMap;
  }
}
