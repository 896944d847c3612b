package com.selnotec.agent;

import com.selnotec.domain.convert.enums.SchedulerTypeConverter;
import com.selnotec.domain.model.scheduler.SchedulerType;

import ext.org.slf4j.Logger;
import ext.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * The agent MBean's Quartz operations on the schedulers of the agent's JVM, through the
 * {@link IQuartzBridge} that fits the Quartz on the class path. Adds the bridge's listeners to each
 * scheduler it first learns of, keeps the threads of executing jobs and sends the misfires as the
 * agent's notifications.
 */
class QuartzOperations implements IQuartzBridge.IListener
{
  /**
   * How often the daemon thread looks into the SchedulerRepository, in milliseconds.
   */
  private static final long LOOKUP_PERIOD = 5000;

  private static final Logger log = LoggerFactory.getLogger( QuartzOperations.class );

  private static final Comparator<Map<String, Object>> BY_GROUP_AND_NAME =
      Comparator.comparing( ( Map<String, Object> map ) -> ( String ) map.get( "group" ) )
          .thenComparing( map -> ( String ) map.get( "name" ) );

  /**
   * The agent that sends the notifications.
   */
  private final Agent agent;

  /**
   * The bridge, or null when no Quartz is on the class path.
   */
  private final IQuartzBridge bridge;

  /**
   * The schedulers the agent knows, by the object names of their MBeans.
   */
  private final Map<ObjectName, Object> schedulers = new HashMap<>();

  /**
   * The threads of the executing jobs by their scheduler and fire instance id.
   */
  private final Map<List<Object>, Thread> executingJobThreads = new ConcurrentHashMap<>();

  /**
   * Constructs a new instance and, when Quartz is on the class path, starts the daemon thread that
   * looks for new schedulers.
   *
   * @param agent the agent that sends the notifications
   */
  QuartzOperations( Agent agent )
  {
    this.agent = agent;
    bridge = loadBridge();

    if ( bridge != null )
    {
      new Timer( "SelnoTec Agent Quartz scheduler lookup", true ).schedule( new TimerTask()
      {
        @Override
        public void run()
        {
          try
          {
            lookUpSchedulers();
          }
          catch ( RuntimeException e )
          {
            // the timer ends with an exception that the task throws
            log.warn( "Cannot look into the Quartz SchedulerRepository", e );
          }
        }
      }, 0, LOOKUP_PERIOD );
    }
  }

  /**
   * Loads the bridge of the Quartz version on the class path: org.quartz.JobKey exists in Quartz 2.x
   * only.
   */
  private static IQuartzBridge loadBridge()
  {
    String bridgeClassName;
    if ( isPresent( "org.quartz.JobKey" ) )
    {
      bridgeClassName = "com.selnotec.agent.scheduler.quartz.v2.Quartz2Bridge";
    }
    else if ( isPresent( "org.quartz.Scheduler" ) )
    {
      bridgeClassName = "com.selnotec.agent.scheduler.quartz.v1.Quartz1Bridge";
    }
    else
    {
      log.info( "No Quartz on the class path: the agent's Quartz operations are off" );
      return null;
    }

    try
    {
      return ( IQuartzBridge ) Class.forName( bridgeClassName ).getConstructor().newInstance();
    }
    catch ( Exception | LinkageError e )
    {
      log.warn( "Cannot load the Quartz bridge " + bridgeClassName + ": the agent's Quartz operations are off", e );
      return null;
    }
  }

  private static boolean isPresent( String className )
  {
    try
    {
      Class.forName( className, false, QuartzOperations.class.getClassLoader() );
      return true;
    }
    catch ( ClassNotFoundException e )
    {
      return false;
    }
  }

  /**
   * Looks into the SchedulerRepository and adds the listeners to the schedulers found first.
   */
  private synchronized void lookUpSchedulers()
  {
    if ( bridge == null )
    {
      return;
    }

    Map<ObjectName, Object> found = new HashMap<>();
    for ( Object scheduler : bridge.getSchedulers() )
    {
      ObjectName objectName;
      try
      {
        objectName = getObjectName( scheduler );
      }
      catch ( Exception e )
      {
        // e.g. a remote scheduler: not one of this JVM
        log.debug( "Cannot obtain the object name of the MBean wrapping Quartz scheduler instance: " + scheduler, e );
        continue;
      }

      if ( schedulers.get( objectName ) != scheduler )
      {
        try
        {
          bridge.addListeners( scheduler, this );
        }
        catch ( Exception e )
        {
          log.warn( "Cannot add the agent's listeners to the scheduler " + objectName, e );
        }
      }
      found.put( objectName, scheduler );
    }

    schedulers.clear();
    schedulers.putAll( found );
  }

  /**
   * Returns the object name of the MBean wrapping a scheduler instance, read through the same
   * private Quartz fields in Quartz 1.x and 2.x as the job listeners read it.
   */
  private static ObjectName getObjectName( Object scheduler ) throws Exception
  {
    Field schedField = scheduler.getClass().getDeclaredField( "sched" );
    schedField.setAccessible( true );
    Object quartzScheduler = schedField.get( scheduler );

    Field resourcesField = quartzScheduler.getClass().getDeclaredField( "resources" );
    resourcesField.setAccessible( true );
    Object resources = resourcesField.get( quartzScheduler );

    return new ObjectName( ( String ) resources.getClass().getMethod( "getJMXObjectName" ).invoke( resources ) );
  }

  /**
   * Returns the scheduler of an object name, looking into the SchedulerRepository first.
   *
   * @throws IllegalArgumentException if no scheduler of that object name is known
   */
  private synchronized Object getScheduler( String objectName )
  {
    lookUpSchedulers();

    Object scheduler = null;
    try
    {
      scheduler = schedulers.get( new ObjectName( objectName ) );
    }
    catch ( MalformedObjectNameException e )
    {
      // no scheduler has it
    }
    if ( scheduler == null )
    {
      throw new IllegalArgumentException( "Unknown scheduler: " + objectName );
    }
    return scheduler;
  }

  /**
   * Returns an exception that the caller can read without the Quartz classes: JDK exceptions as they
   * are, others as a plain Exception with their message.
   */
  private static Exception toJdkException( Exception e )
  {
    return e.getClass().getName().startsWith( "java." ) ? e : new Exception( e.getMessage() );
  }

  /**
   * See {@link AgentMBean#getTriggers(String, String, String)}.
   */
  List<Map<String, Object>> getTriggers( String objectName, String jobGroup, String jobName ) throws Exception
  {
    Object scheduler = getScheduler( objectName );
    try
    {
      List<Map<String, Object>> triggers = bridge.getTriggers( scheduler, jobGroup, jobName );
      triggers.sort( BY_GROUP_AND_NAME );
      return triggers;
    }
    catch ( Exception e )
    {
      throw toJdkException( e );
    }
  }

  /**
   * See {@link AgentMBean#getTrigger(String, String, String)}.
   */
  Map<String, Object> getTrigger( String objectName, String group, String name ) throws Exception
  {
    Object scheduler = getScheduler( objectName );
    try
    {
      return bridge.getTrigger( scheduler, group, name );
    }
    catch ( Exception e )
    {
      throw toJdkException( e );
    }
  }

  /**
   * See {@link AgentMBean#scheduleTrigger(String, Map, boolean)}.
   */
  void scheduleTrigger( String objectName, Map<String, Object> trigger, boolean replace ) throws Exception
  {
    Object scheduler = getScheduler( objectName );
    try
    {
      bridge.scheduleTrigger( scheduler, trigger, replace );
    }
    catch ( Exception e )
    {
      throw toJdkException( e );
    }
  }

  /**
   * See {@link AgentMBean#replaceJob(String, Map)}.
   */
  void replaceJob( String objectName, Map<String, Object> jobDetail ) throws Exception
  {
    Object scheduler = getScheduler( objectName );
    try
    {
      bridge.replaceJob( scheduler, jobDetail );
    }
    catch ( Exception e )
    {
      throw toJdkException( e );
    }
  }

  /**
   * See {@link AgentMBean#getNextFireTimes(String, String, String, int)}.
   */
  List<Long> getNextFireTimes( String objectName, String group, String name, int maxResults ) throws Exception
  {
    Object scheduler = getScheduler( objectName );
    try
    {
      return bridge.getFireTimes( scheduler, group, name, System.currentTimeMillis(), null, maxResults );
    }
    catch ( Exception e )
    {
      throw toJdkException( e );
    }
  }

  /**
   * See {@link AgentMBean#getPlannedJobExecutions(String, String, Long, Long, int)}.
   */
  List<Map<String, Object>> getPlannedJobExecutions( String objectName, String jobGroup, Long from, Long to,
                                                     int maxResults ) throws Exception
  {
    Object scheduler = getScheduler( objectName );
    try
    {
      List<Map<String, Object>> executions = new ArrayList<>();
      for ( Map<String, Object> trigger : bridge.getTriggers( scheduler, null, null ) )
      {
        if ( jobGroup == null || jobGroup.equals( trigger.get( "jobGroup" ) ) )
        {
          // one more than asked tells the caller that the list is cut
          for ( Long fireTime : bridge.getFireTimes( scheduler, ( String ) trigger.get( "group" ), ( String ) trigger.get( "name" ),
                                                     from == null ? System.currentTimeMillis() : from, to, maxResults + 1 ) )
          {
            HashMap<String, Object> execution = new HashMap<>();
            execution.put( "jobGroup", trigger.get( "jobGroup" ) );
            execution.put( "jobName", trigger.get( "jobName" ) );
            execution.put( "triggerGroup", trigger.get( "group" ) );
            execution.put( "triggerName", trigger.get( "name" ) );
            execution.put( "fireTime", fireTime );
            executions.add( execution );
          }
        }
      }
      // not cut as a whole: the caller filters the executions before it cuts them
      executions.sort( Comparator.comparing( ( Map<String, Object> execution ) -> ( Long ) execution.get( "fireTime" ) ) );
      return executions;
    }
    catch ( Exception e )
    {
      throw toJdkException( e );
    }
  }

  /**
   * See {@link AgentMBean#getAvailableJobClasses(String)}. Scans the jars and directories of the
   * scheduler's class loaders and of the JVM class path, following the Class-Path of jar manifests,
   * and loads each class found, uninitialized, through the scheduler's class loader.
   */
  List<Map<String, Object>> getAvailableJobClasses( String objectName ) throws Exception
  {
    ClassLoader classLoader = getScheduler( objectName ).getClass().getClassLoader();
    Class<?> jobInterface = Class.forName( "org.quartz.Job", false, classLoader );

    Deque<File> classPathEntries = new ArrayDeque<>();
    for ( ClassLoader loader = classLoader; loader != null; loader = loader.getParent() )
    {
      if ( loader instanceof URLClassLoader )
      {
        for ( URL url : ( ( URLClassLoader ) loader ).getURLs() )
        {
          if ( "file".equals( url.getProtocol() ) )
          {
            classPathEntries.add( new File( url.toURI() ) );
          }
        }
      }
    }
    for ( String path : System.getProperty( "java.class.path" ).split( File.pathSeparator ) )
    {
      classPathEntries.add( new File( path ) );
    }

    Map<String, Map<String, Object>> jobClasses = new TreeMap<>();
    Set<File> scanned = new HashSet<>();
    while ( !classPathEntries.isEmpty() )
    {
      File entry = classPathEntries.poll();
      if ( !scanned.add( entry ) )
      {
        continue;
      }

      List<String> classNames = new ArrayList<>();
      try
      {
        addClassNames( entry, "", classNames, classPathEntries );
      }
      catch ( IOException | URISyntaxException e )
      {
        log.debug( "Cannot scan the class path entry " + entry, e );
      }

      for ( String className : classNames )
      {
        if ( jobClasses.containsKey( className ) )
        {
          continue;
        }
        try
        {
          Class<?> candidate = Class.forName( className, false, classLoader );
          if ( jobInterface.isAssignableFrom( candidate ) && Modifier.isPublic( candidate.getModifiers() )
               && !Modifier.isAbstract( candidate.getModifiers() ) )
          {
            HashMap<String, Object> jobClass = new HashMap<>();
            jobClass.put( "className", className );
            jobClass.put( "location", entry.getAbsolutePath() );
            jobClasses.put( className, jobClass );
          }
        }
        catch ( Exception | LinkageError e )
        {
          // not a class that the scheduler's class loader can load
        }
      }
    }
    return new ArrayList<>( jobClasses.values() );
  }

  /**
   * Adds the names of the classes of a directory or jar; for a jar, adds the entries of its
   * manifest's Class-Path to the class path entries.
   */
  private static void addClassNames( File entry, String packagePrefix, List<String> classNames,
                                     Collection<File> classPathEntries ) throws IOException, URISyntaxException
  {
    if ( entry.isDirectory() )
    {
      File[] files = entry.listFiles();
      for ( File file : files == null ? new File[0] : files )
      {
        if ( file.isDirectory() )
        {
          addClassNames( file, packagePrefix + file.getName() + ".", classNames, classPathEntries );
        }
        else if ( file.getName().endsWith( ".class" ) )
        {
          classNames.add( packagePrefix + file.getName().substring( 0, file.getName().length() - ".class".length() ) );
        }
      }
    }
    else if ( entry.isFile() )
    {
      try ( JarFile jar = new JarFile( entry ) )
      {
        for ( JarEntry jarEntry : Collections.list( jar.entries() ) )
        {
          if ( jarEntry.getName().endsWith( ".class" ) )
          {
            classNames.add( jarEntry.getName().substring( 0, jarEntry.getName().length() - ".class".length() ).replace( '/', '.' ) );
          }
        }

        Manifest manifest = jar.getManifest();
        String classPath = manifest == null ? null : manifest.getMainAttributes().getValue( Attributes.Name.CLASS_PATH );
        if ( classPath != null )
        {
          for ( String path : classPath.trim().split( "\\s+" ) )
          {
            URL url = new URL( entry.toURI().toURL(), path );
            if ( "file".equals( url.getProtocol() ) )
            {
              classPathEntries.add( new File( url.toURI() ) );
            }
          }
        }
      }
    }
  }

  /**
   * Returns the thread that runs a job execution.
   *
   * @param objectName the object name of the scheduler's Quartz MBean
   * @param fireInstanceId the fire instance id of the execution
   * @return the thread, or null if no execution of that fire instance id runs
   * @throws IllegalArgumentException if the scheduler is unknown
   */
  Thread getExecutingJobThread( String objectName, String fireInstanceId )
  {
    return executingJobThreads.get( Arrays.asList( getScheduler( objectName ), fireInstanceId ) );
  }

  /**
   * See {@link AgentMBean#getJobThreadInfo(String, String)}.
   */
  Map<String, Object> getJobThreadInfo( String objectName, String fireInstanceId )
  {
    Thread thread = getExecutingJobThread( objectName, fireInstanceId );
    if ( thread == null )
    {
      return null;
    }

    HashMap<String, Object> threadInfo = new HashMap<>();
    threadInfo.put( "threadId", thread.getId() );
    threadInfo.put( "threadName", thread.getName() );
    threadInfo.put( "threadState", thread.getState().name() );
    threadInfo.put( "priority", thread.getPriority() );
    threadInfo.put( "daemon", thread.isDaemon() );
    ArrayList<String> stackTrace = new ArrayList<>();
    for ( StackTraceElement frame : thread.getStackTrace() )
    {
      stackTrace.add( frame.toString() );
    }
    threadInfo.put( "stackTrace", stackTrace );
    return threadInfo;
  }

  /**
   * See {@link AgentMBean#getCalendars(String)}.
   */
  List<Map<String, Object>> getCalendars( String objectName ) throws Exception
  {
    Object scheduler = getScheduler( objectName );
    try
    {
      List<Map<String, Object>> calendars = bridge.getCalendars( scheduler );
      calendars.sort( Comparator.comparing( ( Map<String, Object> calendar ) -> ( String ) calendar.get( "name" ) ) );
      return calendars;
    }
    catch ( Exception e )
    {
      throw toJdkException( e );
    }
  }

  /**
   * See {@link AgentMBean#getSchedulerInfo(String)}.
   */
  Map<String, Object> getSchedulerInfo( String objectName ) throws Exception
  {
    Object scheduler = getScheduler( objectName );
    try
    {
      Map<String, Object> schedulerInfo = bridge.getSchedulerInfo( scheduler );
      schedulerInfo.put( "classLoaderInfo", String.valueOf( scheduler.getClass().getClassLoader() ) );
      return schedulerInfo;
    }
    catch ( Exception e )
    {
      throw toJdkException( e );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void jobToBeExecuted( Object scheduler, String fireInstanceId )
  {
    executingJobThreads.put( Arrays.asList( scheduler, fireInstanceId ), Thread.currentThread() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void jobWasExecuted( Object scheduler, String fireInstanceId )
  {
    executingJobThreads.remove( Arrays.asList( scheduler, fireInstanceId ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void triggerMisfired( Object scheduler, HashMap<String, Object> misfire )
  {
    misfire.put( "misfiredAt", System.currentTimeMillis() );
    misfire.put( "schedulerType", SchedulerTypeConverter.INSTANCE.toString( SchedulerType.QUARTZ ) );
    try
    {
      misfire.put( "schedObjectName", getObjectName( scheduler ).toString() );
    }
    catch ( Exception e )
    {
      // the scheduler was known, so its object name was readable
      log.warn( "Cannot obtain the object name of the MBean wrapping Quartz scheduler instance: " + scheduler, e );
      return;
    }

    agent.sendTriggerMisfireNotification( misfire.get( "triggerGroup" ) + "." + misfire.get( "triggerName" ) + " MISFIRE", misfire );
  }
}
