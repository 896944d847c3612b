package com.selnotec.core.heartbeat;

import com.selnotec.common.json.JsonDataMap;

import java.util.List;
import java.util.Locale;

/**
 * What the client learns at every heartbeat beside the application status: the notification
 * messages to show to the user and the commands the client is to carry out.
 */
public interface IHeartbeatService
{
  /**
   * @param userId the logged-in user, null if none
   * @return messages of the form {id, type, text}, in the locale
   */
  List<JsonDataMap> getNotificationMessages ( Long userId, Locale locale );

  /**
   * @param userId the logged-in user, null if none
   * @return commands of the form {command, text}, in the locale
   */
  List<JsonDataMap> getControlCommands ( Long userId, Locale locale );
}
