package com.selnotec.core.security;

import com.selnotec.domain.model.security.Group;
import com.selnotec.domain.model.security.GroupStub;
import com.selnotec.domain.model.security.UserStub;

import java.util.List;

/**
 * Groups of users with their permissions and members.
 */
public interface IGroupService
{
  /**
   * @return a new group without permissions and members
   */
  Group getGroupDefaults ();

  /**
   * @return the new id
   */
  Long addGroup ( Group group );

  /**
   * @return the group with its permissions and members, or null
   */
  Group getGroupById ( Long id );

  /**
   * @return the group with its permissions and members, or null
   */
  Group getGroupByName ( String name );

  /**
   * Updates the group and replaces its permissions and members.
   */
  void updateGroup ( Group group );

  void deleteGroup ( Long id );

  /**
   * @param filterQuery Lucene query over the stub properties, may be blank
   */
  List<GroupStub> getGroupStubs ( String filterQuery );

  List<UserStub> getGroupMembers ( Long id );
}
