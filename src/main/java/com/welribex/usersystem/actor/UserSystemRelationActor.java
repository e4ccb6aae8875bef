/*
 * Keeps user records and ACLs consistent when roles, groups and users change. One listener is
 * registered on the user-system event target after construction and removed before destruction,
 * and it dispatches on event type. Deleting a role or group strips that id from every user that
 * links it and deletes the ACLs whose subject it was, while deleting a user deletes only its ACLs.
 * Renaming a role or group copies the new name into the links stored on each member user, and
 * every change is saved through the user system manager.
 */
package com.welribex.usersystem.actor;

import com.welribex.framework.events.EventListener;
import com.welribex.framework.events.EventObject;
import com.welribex.framework.events.EventTarget;
import com.welribex.usersystem.domain.Group;
import com.welribex.usersystem.domain.Role;
import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.manager.AclManager;
import com.welribex.usersystem.manager.UserSystemManager;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserSystemRelationActor {

	@Resource(name = "us.eventTarget")
	private EventTarget eventTarget;

	@Autowired
	private UserSystemManager userSystemManager;

	@Autowired
	private AclManager aclManager;

	/**
	 * The first element of "arguments" is the object or id the triggering call received. Delete
	 * branches cast it directly, while update branches fetch it typed and check it for null and
	 * type before use.
	 */
	public EventListener listener = new EventListener() {
		public void handleEvent(EventObject event) {
			if ("afterdeleterole".equals(event.getType())) {
				Object[] args = (Object[]) event.getAttribute("arguments");
				if (args.length > 0) {
					removeAllReferenceObjectsForRole(args[0]);
				}
			} else if ("afterdeletegroup".equals(event.getType())) {
				Object[] args = (Object[]) event.getAttribute("arguments");
				if (args.length > 0) {
					removeAllReferenceObjectsForGroup(args[0]);
				}
			} else if ("afterdeleteuser".equals(event.getType())) {
				Object[] args = (Object[]) event.getAttribute("arguments");
				if (args.length > 0) {
					removeAllReferenceObjectsForUser(args[0]);
				}
			} else if ("afterupdategroup".equals(event.getType())) {

				Object[] args = event.getAttribute("arguments", Object[].class);
				if (args != null && args.length > 0 && args[0] instanceof Group) {

					Group group = (Group) args[0];

					List<User> users = userSystemManager.getUsersByGroupId(group.getId());

					for (User user : users) {


						for (User.GroupLink g : user.getGroups()) {
							// Only links whose stored name differs are rewritten, so an update
							// that keeps the name saves nothing. The link id must be non-null for
							// this test.
							if (g.getId().equals(group.getId()) && !StringUtils.equals(g.getName(), group.getName())) {
								g.setName(group.getName());

								// The user is saved once for every link renamed in this loop.
								userSystemManager.updateUser(user);
							}
						}

					}

				}

			} else if ("afterupdaterole".equals(event.getType())) {

				Object[] args = event.getAttribute("arguments", Object[].class);
				if (args != null && args.length > 0 && args[0] instanceof Role) {

					Role role = (Role) args[0];

					List<User> users = userSystemManager.getUsersByRoleId(role.getId());

					for (User user : users) {


						for (User.RoleLink r : user.getRoles()) {
							if (r.getId().equals(role.getId()) && !StringUtils.equals(r.getName(), role.getName())) {
								r.setName(role.getName());

								userSystemManager.updateUser(user);
							}
						}

					}

				}

			}
		}
	};

	/**
	 * An id stands for the deleted Role whose links and ACLs are removed. Arguments that are neither
	 * a Role nor a String are ignored.
	 */
	public void removeAllReferenceObjectsForRole(Object obj) {
		// A Role argument is used as it is, and its id drives the link removal.
		if (obj instanceof Role) {
			Role role = (Role) obj;
			String roleId = role.getId();

			removeAllUserRoleLinks(roleId);
			removeAllAcls(role);

		} else if (obj instanceof String) {
			String roleId = (String) obj;
			// The role is already deleted, so a role carrying only the id names its ACLs.
			Role role = new Role();
			role.setId(roleId);
			removeAllUserRoleLinks(roleId);
			removeAllAcls(role);
		}
	}

	public void removeAllReferenceObjectsForGroup(Object obj) {
		if (obj instanceof Group) {
			Group group = (Group) obj;
			String groupId = group.getId();

			removeAllUserGroupLinks(groupId);
			removeAllAcls(group);

		} else if (obj instanceof String) {
			String groupId = (String) obj;
			// The group is already deleted, so a group carrying only the id names its ACLs.
			Group group = new Group();
			group.setId(groupId);

			removeAllUserGroupLinks(groupId);
			removeAllAcls(group);
		}
	}

	/**
	 * For a user only ACLs are removed, and no other records are edited.
	 */
	public void removeAllReferenceObjectsForUser(Object obj) {
		if (obj instanceof User) {
			User user = (User) obj;
			removeAllAcls(user);
		} else if (obj instanceof String) {
			String userId = (String) obj;
			// The user is already deleted, so a user carrying only the id names its ACLs.
			User user = new User();
			user.setId(userId);
			removeAllAcls(user);
		}
	}

	public void removeAllUserRoleLinks(String roleId) {
		// Each user found has the role id removed and is saved one at a time, so a failure partway
		// leaves earlier users already updated.
		List<User> users = userSystemManager.getUsersByRoleId(roleId);
		for (User user : users) {
			user.removeRoleId(roleId);
			userSystemManager.updateUser(user);
		}
	}

	public void removeAllUserGroupLinks(String groupId) {
		List<User> users = userSystemManager.getUsersByGroupId(groupId);
		for (User user : users) {
			user.removeGroupId(groupId);
			userSystemManager.updateUser(user);
		}
	}

	/**
	 * The subject may be a User, Role or Group, including one built from an id alone.
	 */
	public void removeAllAcls(Object subject) {
		aclManager.deleteAllAclOfSubject(subject);
	}

	/**
	 * Registration follows the bean lifecycle, so the listener sees only events fired after
	 * startup.
	 */
	@PostConstruct
	public void startListen() {
		eventTarget.addEventListener(listener);
	}

	@PreDestroy
	public void stopListen() {
		eventTarget.removeEventListener(listener);
	}

}
