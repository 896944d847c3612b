/*
 * Serves Ajax requests about Quartz job chains on one scheduler connection and answers each with
 * JSON. Stripes binds request parameters into the fields before a handler runs, and the @Validate
 * rules decide which fields each event needs. Every handler first resolves the SchedulerConnection
 * from connectionId and returns a "connectionNotFound" application error when none exists, then
 * calls IQuartzJobChainService. The three list events share one pipeline: fetch the chains,
 * convert each one to a JSON map using the connection's timestamp format, filter them, record the
 * total, sort, and page. add and update check name uniqueness and the enabled time window before
 * they save anything.
 */
package com.selnotec.web.extjs.scheduler.quartz.chain;

import com.selnotec.common.json.JsonDataMap;
import com.selnotec.common.web.stripes.action.data.DataFilter;
import com.selnotec.common.web.stripes.action.data.DataFiltering;
import com.selnotec.common.web.stripes.action.data.DataPaging;
import com.selnotec.common.web.stripes.action.data.DataSorter;
import com.selnotec.common.web.stripes.action.data.DataSorting;
import com.selnotec.common.web.stripes.convert.extjs.ExtJsDataFilterTypeConverter;
import com.selnotec.common.web.stripes.convert.extjs.ExtJsDataSorterTypeConverter;
import com.selnotec.core.connection.IConnectionConfigService;
import com.selnotec.core.connection.IConnectionManagementService;
import com.selnotec.core.json.IJsonConverterService;
import com.selnotec.core.scheduler.quartz.chain.IQuartzJobChainService;
import com.selnotec.domain.convert.common.DayTimeConverter;
import com.selnotec.domain.model.DayTimeUtils;
import com.selnotec.domain.model.common.DayTime;
import com.selnotec.domain.model.connection.SchedulerConnection;
import com.selnotec.domain.model.scheduler.quartz.QuartzJobChain;
import com.selnotec.domain.model.security.Permission;
import com.selnotec.domain.security.RequiresAnyPermissions;
import com.selnotec.domain.security.RequiresAuthentication;
import com.selnotec.web.SelnoTecExtJsAjaxActionBase;
import com.selnotec.web.convert.quartz.JsonJobChainTypeConverter;
import com.selnotec.web.extjs.ActionUtils;
import com.selnotec.web.extjs.scheduler.SchedulerActionUtils;
import com.selnotec.web.stripes.interceptor.license.CheckLicense;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sourceforge.stripes.action.HandlesEvent;
import net.sourceforge.stripes.action.Resolution;
import net.sourceforge.stripes.action.UrlBinding;
import net.sourceforge.stripes.integration.spring.SpringBean;
import net.sourceforge.stripes.validation.Validate;

import org.apache.commons.lang3.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresAuthentication
@CheckLicense
@UrlBinding ("/scheduler/quartz/chain/QuartzJobChain.action")
public class QuartzJobChainAction extends SelnoTecExtJsAjaxActionBase {

  private static final Logger log = LoggerFactory.getLogger(QuartzJobChainAction.class);

  // --------------------------------------------------------------------
  // [  STRIPES BEANS  ]------------------------------------------------
  // --------------------------------------------------------------------
  @SpringBean ("quartzJobChainService")
  private IQuartzJobChainService jobChainService;

  // Supplies the per-connection, per-locale DateFormat that get and the list events use to render
  // timestamps.
  @SpringBean ("connectionConfigService")
  private IConnectionConfigService connectionConfigService;

  // Resolves connectionId into the SchedulerConnection that every service call below needs.
  @SpringBean ("connectionManagementService")
  private IConnectionManagementService connectionManagementService;

  // Turns a QuartzJobChain into the JsonDataMap sent to the client, for both single and list
  // responses.
  @SpringBean ("jsonConverterService")
  private IJsonConverterService jsonConverterService;


  // --------------------------------------------------------------------
  // [  STRIPES ACTION BEAN PROPERTIES  ]-------------------------------
  // --------------------------------------------------------------------

  @Validate (required = true, on = {"listForScheduler", "listForJob", "listForTrigger",
                                    "get", "add", "update", "delete", "enable", "disable"}
  )
  private Long connectionId;

  // Applied in memory by DataFiltering to the converted JSON maps, after the service has returned
  // its results, so it matches against the converted map entries.
  @Validate (converter = ExtJsDataFilterTypeConverter.class)
  private DataFilter filter;

  // Passed through to the service's list queries; a parse failure there becomes a
  // "filterQueryParseError" response. It has no validation rule, so it may be null.
  private String filterQuery;

  // Built from the submitted JSON by JsonJobChainTypeConverter, and required only for add and
  // update. update finds the stored chain through this object's own id, not through jobChainId.
  @Validate (required = true, on = {"add", "update"},
             converter = JsonJobChainTypeConverter.class
  )
  private QuartzJobChain jobChain;

  // Identifies the stored chain for get, delete, enable and disable.
  @Validate (required = true,
             on = {"get", "delete", "enable", "disable"}
  )
  private Long jobChainId;

  // trim = false keeps any leading or trailing whitespace, so the value reaches the service
  // exactly as submitted.
  @Validate (required = true,
             trim = false,
             on = {"listForJob"}
  )
  private String jobGroupName;

  // Also untrimmed, and paired with jobGroupName to select chains for one job in listForJob.
  @Validate (required = true,
             trim = false,
             on = {"listForJob"}
  )
  private String jobName;

  // Page size handed to DataPaging together with startAt; it stays null when the client does not
  // send it.
  @Validate
  private Integer limit;

  // Sort spec converted from the ExtJS format and applied after filtering and before paging.
  @Validate (converter = ExtJsDataSorterTypeConverter.class)
  private DataSorter sort;

  // Offset of the first item of the page, handed to DataPaging; it is null when absent.
  @Validate
  private Integer startAt;

  // Untrimmed, and paired with triggerName for listForTrigger.
  @Validate (required = true,
             trim = false,
             on = {"listForTrigger"}
  )
  private String triggerGroupName;

  @Validate (required = true,
             trim = false,
             on = {"listForTrigger"}
  )
  private String triggerName;

  // --------------------------------------------------------------------
  // [  STRIPES ACTION BEAN PROPERTY GETTER/SETTER METHODS  ]-----------
  // --------------------------------------------------------------------


  public Long getConnectionId() {
    return connectionId;
  }

  public void setConnectionId(Long connectionId) {
    this.connectionId = connectionId;
  }

  public DataFilter getFilter() {
    return filter;
  }

  public void setFilter(DataFilter filter) {
    this.filter = filter;
  }

  public String getFilterQuery() {
    return filterQuery;
  }

  public void setFilterQuery(String filterQuery) {
    this.filterQuery = filterQuery;
  }

  public QuartzJobChain getJobChain() {
    return jobChain;
  }

  public void setJobChain(QuartzJobChain jobChain) {
    this.jobChain = jobChain;
  }

  public Long getJobChainId() {
    return jobChainId;
  }

  public void setJobChainId(Long jobChainId) {
    this.jobChainId = jobChainId;
  }

  public String getJobGroupName() {
    return jobGroupName;
  }

  public void setJobGroupName(String jobGroupName) {
    this.jobGroupName = jobGroupName;
  }

  public String getJobName() {
    return jobName;
  }

  public void setJobName(String jobName) {
    this.jobName = jobName;
  }

  public Integer getLimit() {
    return limit;
  }

  public void setLimit(Integer limit) {
    this.limit = limit;
  }

  public DataSorter getSort() {
    return sort;
  }

  public void setSort(DataSorter sort) {
    this.sort = sort;
  }

  public Integer getStartAt() {
    return startAt;
  }

  public void setStartAt(Integer startAt) {
    this.startAt = startAt;
  }

  public String getTriggerGroupName() {
    return triggerGroupName;
  }

  public void setTriggerGroupName(String triggerGroupName) {
    this.triggerGroupName = triggerGroupName;
  }

  public String getTriggerName() {
    return triggerName;
  }

  public void setTriggerName(String triggerName) {
    this.triggerName = triggerName;
  }

  // --------------------------------------------------------------------
  // [  STRIPES ACTION BEAN EVENT HANDLER METHODS  ]--------------------
  // --------------------------------------------------------------------


  @RequiresAnyPermissions (value = {Permission.QUARTZ_JOB_CHAIN_ADD})
  @HandlesEvent ("add")
  public Resolution onAdd() {
    // Connection lookup comes first, because every later service call takes the connection as its
    // scope.
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(connectionManagementService, connectionId);

    if (connection == null) {
      // connectionId is required for this event, so the error carries the id the client sent.
      return createJsonApplicationErrorResolution("connectionNotFound", connectionId.toString());
    }

    // Overwrites whatever scheduler object name the client sent with the connection's own, before
    // the uniqueness check and the save both use the chain.
    jobChain.setSchedulerObjectName(connection.getSchedulerObjectName());

    // validate job chain name uniqueness
    boolean jobChainNameUnique = jobChainService.isJobChainNameUnique(
        connection,
        jobChain.getName(),
        jobChain.getJobGroupName(),
        jobChain.getJobName(),
        jobChain.getTriggerGroupName(),
        jobChain.getTriggerName()
    );

    // The name is checked together with the job and trigger names the chain targets. Unlike
    // update, no chain id is passed here.
    if (!jobChainNameUnique) {
      // The name is HTML-escaped because it is put into a localized message that the client
      // displays.
      addLocalizedFieldValidationError(
          "name",
          "jobChainNameNotUniqueFieldValidation",
          StringEscapeUtils.escapeHtml4(jobChain.getName())
      );
      return createJsonValidationErrorsResolution();
    }

    // validate
    if (!validateJobChain(jobChain)) {
      // Uniqueness is checked before the time window, so a request that fails both reports only
      // the name error.
      return createJsonValidationErrorsResolution();
    }

    // The service returns the id of the new chain, which the response passes back to the client.
    Long jobChainId = jobChainService.addJobChain(connection, jobChain);

    // The response has the shape {"success": true, "data": {"id": newId}}.
    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put("success", Boolean.TRUE);
    JsonDataMap jsData = new JsonDataMap();
    jsData.put("id", jobChainId);
    jsRoot.put("data", jsData);

    return createJsonResolution(jsRoot);
  }

  @RequiresAnyPermissions (value = {Permission.QUARTZ_JOB_CHAIN_DELETE})
  @HandlesEvent ("delete")
  public Resolution onDelete() {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(connectionManagementService, connectionId);

    if (connection == null) {
      return createJsonApplicationErrorResolution("connectionNotFound", connectionId.toString());
    }

    // The chain is fetched first so that an unknown id gives "jobChainNotFound" instead of
    // reaching deleteJobChain.
    QuartzJobChain jobChain = jobChainService.getJobChain(connection, jobChainId);

    if (jobChain == null) {
      return createJsonApplicationErrorResolution("jobChainNotFound", jobChainId.toString());
    }

    // The response carries only the success flag and no data.
    jobChainService.deleteJobChain(connection, jobChainId);

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put("success", Boolean.TRUE);

    return createJsonResolution(jsRoot);
  }

  @RequiresAnyPermissions (value = {Permission.QUARTZ_JOB_CHAIN_UPDATE})
  @HandlesEvent ("disable")
  public Resolution onDisable() {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(connectionManagementService, connectionId);

    if (connection == null) {
      return createJsonApplicationErrorResolution("connectionNotFound", connectionId.toString());
    }

    // The current state is loaded so the flag can be compared before anything is written.
    QuartzJobChain jobChain = jobChainService.getJobChain(connection, jobChainId);

    if (jobChain == null) {
      return createJsonApplicationErrorResolution("jobChainNotFound", jobChainId.toString());
    }

    // The chain is written only when it is enabled. Disabling a chain that is already disabled
    // still returns success, with no call to updateJobChain.
    if (jobChain.isEnabled()) {
      jobChain.setEnabled(false);
      jobChainService.updateJobChain(connection, jobChain);
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put("success", Boolean.TRUE);

    return createJsonResolution(jsRoot);
  }

  @RequiresAnyPermissions (value = {Permission.QUARTZ_JOB_CHAIN_UPDATE})
  @HandlesEvent ("enable")
  public Resolution onEnable() {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(connectionManagementService, connectionId);

    if (connection == null) {
      return createJsonApplicationErrorResolution("connectionNotFound", connectionId.toString());
    }

    QuartzJobChain jobChain = jobChainService.getJobChain(connection, jobChainId);

    if (jobChain == null) {
      return createJsonApplicationErrorResolution("jobChainNotFound", jobChainId.toString());
    }

    // This mirrors onDisable: it writes only when the flag actually changes, and an already
    // enabled chain gives success without an update.
    if (!jobChain.isEnabled()) {
      jobChain.setEnabled(true);
      jobChainService.updateJobChain(connection, jobChain);
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put("success", Boolean.TRUE);

    return createJsonResolution(jsRoot);
  }

  @HandlesEvent ("get")
  public Resolution onGet() {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(connectionManagementService, connectionId);

    if (connection == null) {
      return createJsonApplicationErrorResolution("connectionNotFound", connectionId.toString());
    }

    // get has no permission annotation of its own, unlike the events that change data.
    QuartzJobChain jobChain = jobChainService.getJobChain(connection, jobChainId);

    if (jobChain == null) {
      return createJsonApplicationErrorResolution("jobChainNotFound", jobChainId.toString());
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put("success", Boolean.TRUE);

    Locale locale = getLocale();

    // Timestamp formatting depends on both the user's locale and this connection's configuration,
    // so the same chain can render differently on different connections.
    DateFormat timestampFormat = connectionConfigService.getDateFormat(
        "timestampFormat",
        locale,
        connection.getId()
    );
    // The single converted chain map becomes the "data" entry of the response.
    jsRoot.put("data", jsonConverterService.convertQuartzJobChain(jobChain, timestampFormat));

    return createJsonResolution(jsRoot);
  }

  @HandlesEvent ("listForJob")
  public Resolution onListForJob() {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(connectionManagementService, connectionId);

    if (connection == null) {
      return createJsonApplicationErrorResolution("connectionNotFound", connectionId.toString());
    }

    List<QuartzJobChain> jobChains;

    // Only index filter-query parse errors become an application error, with an HTML-escaped
    // parser message. Every other RuntimeException is rethrown to the caller unchanged.
    try {
      jobChains = jobChainService.getJobChainsForJob(connection, jobGroupName, jobName, filterQuery);
    } catch (RuntimeException e) {
      if (ActionUtils.isIndexFilterQueryParseError(e)) {
        return createJsonApplicationErrorResolution(
            "filterQueryParseError",
            StringEscapeUtils.escapeHtml4(ActionUtils.getIndexFilterQueryParseErrorMessage(e))
        );
      }
      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put("success", Boolean.TRUE);

    // Sized to the fetched count, since each chain becomes exactly one map.
    List<JsonDataMap> jsJobChains = new ArrayList<>(jobChains.size());

    Locale locale = getLocale();
    // One DateFormat is fetched per request and reused for every chain in the loop below.
    DateFormat timestampFormat = connectionConfigService.getDateFormat(
        "timestampFormat",
        locale,
        connection.getId()
    );

    // Conversion happens before filtering and sorting because those steps work on the JSON maps,
    // not on the domain objects.
    for (QuartzJobChain jobChain : jobChains) {
      JsonDataMap jsJobChain = jsonConverterService.convertQuartzJobChain(jobChain, timestampFormat);
      jsJobChains.add(jsJobChain);
    }

    // DataFiltering is built from the filter field, which is null when the client sends no filter.
    DataFiltering filtering = new DataFiltering(filter);
    jsJobChains = filtering.apply(jsJobChains);

    // total is taken after filtering but before paging, so the client can size its pager. If 25
    // maps survive filtering, total is 25 whatever page DataPaging then cuts out.
    jsRoot.put("total", jsJobChains.size());

    // Sorting uses the request locale along with the sort spec.
    DataSorting sorting = new DataSorting(locale, sort);
    jsJobChains = sorting.apply(jsJobChains);

    // Paging comes last, so the page is cut from the filtered and sorted list.
    DataPaging paging = new DataPaging(startAt, limit);
    jsJobChains = paging.apply(jsJobChains);

    // Only the current page goes into "data", while "total" keeps the filtered count.
    jsRoot.put("data", jsJobChains);

    return createJsonResolution(jsRoot);
  }

  @HandlesEvent ("listForScheduler")
  public Resolution onListForScheduler() {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(connectionManagementService, connectionId);

    if (connection == null) {
      return createJsonApplicationErrorResolution("connectionNotFound", connectionId.toString());
    }

    List<QuartzJobChain> jobChains;

    try {
      // The same pipeline as listForJob, but the service call is scoped only by the connection and
      // filterQuery. Parse errors are handled the same way.
      jobChains = jobChainService.getJobChainsForScheduler(connection, filterQuery);
    } catch (RuntimeException e) {
      if (ActionUtils.isIndexFilterQueryParseError(e)) {
        return createJsonApplicationErrorResolution(
            "filterQueryParseError",
            StringEscapeUtils.escapeHtml4(ActionUtils.getIndexFilterQueryParseErrorMessage(e))
        );
      }
      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put("success", Boolean.TRUE);

    List<JsonDataMap> jsJobChains = new ArrayList<>(jobChains.size());

    Locale locale = getLocale();
    DateFormat timestampFormat = connectionConfigService.getDateFormat(
        "timestampFormat",
        locale,
        connection.getId()
    );

    // Each chain is converted with the connection's timestamp format before filtering, sorting and
    // paging.
    for (QuartzJobChain jobChain : jobChains) {
      JsonDataMap jsJobChain = jsonConverterService.convertQuartzJobChain(jobChain, timestampFormat);
      jsJobChains.add(jsJobChain);
    }

    DataFiltering filtering = new DataFiltering(filter);
    jsJobChains = filtering.apply(jsJobChains);

    // Counted after filtering and before paging, as in the other list events.
    jsRoot.put("total", jsJobChains.size());

    DataSorting sorting = new DataSorting(locale, sort);
    jsJobChains = sorting.apply(jsJobChains);

    DataPaging paging = new DataPaging(startAt, limit);
    jsJobChains = paging.apply(jsJobChains);

    jsRoot.put("data", jsJobChains);

    return createJsonResolution(jsRoot);
  }

  @HandlesEvent ("listForTrigger")
  public Resolution onListForTrigger() {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(connectionManagementService, connectionId);

    if (connection == null) {
      return createJsonApplicationErrorResolution("connectionNotFound", connectionId.toString());
    }

    List<QuartzJobChain> jobChains;

    try {
      // Chains are selected by trigger group and trigger name. Apart from that, the error handling
      // and the JSON pipeline below match the other list events.
      jobChains = jobChainService.getJobChainsForTrigger(connection, triggerGroupName, triggerName, filterQuery);
    } catch (RuntimeException e) {
      if (ActionUtils.isIndexFilterQueryParseError(e)) {
        return createJsonApplicationErrorResolution(
            "filterQueryParseError",
            StringEscapeUtils.escapeHtml4(ActionUtils.getIndexFilterQueryParseErrorMessage(e))
        );
      }
      throw e;
    }

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put("success", Boolean.TRUE);

    List<JsonDataMap> jsJobChains = new ArrayList<>(jobChains.size());

    Locale locale = getLocale();
    DateFormat timestampFormat = connectionConfigService.getDateFormat(
        "timestampFormat",
        locale,
        connection.getId()
    );

    for (QuartzJobChain jobChain : jobChains) {
      JsonDataMap jsJobChain = jsonConverterService.convertQuartzJobChain(jobChain, timestampFormat);
      jsJobChains.add(jsJobChain);
    }

    DataFiltering filtering = new DataFiltering(filter);
    jsJobChains = filtering.apply(jsJobChains);

    // total is the filtered count, before paging.
    jsRoot.put("total", jsJobChains.size());

    DataSorting sorting = new DataSorting(locale, sort);
    jsJobChains = sorting.apply(jsJobChains);

    DataPaging paging = new DataPaging(startAt, limit);
    jsJobChains = paging.apply(jsJobChains);

    jsRoot.put("data", jsJobChains);

    return createJsonResolution(jsRoot);
  }

  @RequiresAnyPermissions (value = {Permission.QUARTZ_JOB_CHAIN_UPDATE})
  @HandlesEvent ("update")
  public Resolution onUpdate() {
    SchedulerConnection connection = SchedulerActionUtils.getSchedulerConnection(connectionManagementService, connectionId);

    if (connection == null) {
      return createJsonApplicationErrorResolution("connectionNotFound", connectionId.toString());
    }

    // As in onAdd, the scheduler object name always comes from the connection, not from the
    // client.
    jobChain.setSchedulerObjectName(connection.getSchedulerObjectName());

    // The stored chain is looked up by the submitted chain's id, because update does not validate
    // or use jobChainId.
    QuartzJobChain existingJobChain = jobChainService.getJobChain(connection, jobChain.getId());

    if (existingJobChain == null) {
      return createJsonApplicationErrorResolution("jobChainNotFound", jobChain.getId().toString());
    }

    // validate job chain name uniqueness
    boolean jobChainNameUnique = jobChainService.isJobChainNameUnique(
        connection,
        jobChain.getName(),
        jobChain.getJobGroupName(),
        jobChain.getJobName(),
        jobChain.getTriggerGroupName(),
        jobChain.getTriggerName(),
        jobChain.getId()
    );

    // Unlike onAdd, the chain's own id is passed to the uniqueness check as well.
    if (!jobChainNameUnique) {
      addLocalizedFieldValidationError(
          "name",
          "jobChainNameNotUniqueFieldValidation",
          StringEscapeUtils.escapeHtml4(jobChain.getName())
      );
      return createJsonValidationErrorsResolution();
    }

    // validate
    if (!validateJobChain(jobChain)) {
      // The time-window check runs only after the name check has passed.
      return createJsonValidationErrorsResolution();
    }

    // The submitted chain object is what gets saved. existingJobChain serves only to confirm that
    // the chain exists.
    jobChainService.updateJobChain(connection, jobChain);

    JsonDataMap jsRoot = new JsonDataMap();
    jsRoot.put("success", Boolean.TRUE);

    return createJsonResolution(jsRoot);
  }

  // --------------------------------------------------------------------
  // [  PRIVATE METHODS  ]----------------------------------------------
  // --------------------------------------------------------------------

  private boolean validateJobChain(QuartzJobChain jobChain) {
    // Both bounds are optional. The window is checked only when both are set, so a chain with one
    // or no bound always passes.
    DayTime enabledFromTime = jobChain.getEnabledFromTime();
    DayTime enabledToTime = jobChain.getEnabledToTime();

    // This fails unless DayTimeUtils.after reports enabledToTime as after enabledFromTime.
    if (enabledFromTime != null && enabledToTime != null && !DayTimeUtils.after(enabledToTime, enabledFromTime)) {
      // The error is attached to the enabledToTime field, with both times formatted by
      // DayTimeConverter as message arguments.
      addLocalizedFieldValidationError(
          "enabledToTime",
          "mustBeAfterEnabledFromTime",
          DayTimeConverter.INSTANCE.toString(enabledToTime),
          DayTimeConverter.INSTANCE.toString(enabledFromTime)
      );
      // On failure the error has already been recorded, so callers only need to return the
      // validation-errors resolution.
      return false;
    }

    return true;
  }
}
