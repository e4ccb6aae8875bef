/*
 * Gives a combined picker over users, groups and roles under the REST name us.UserSystem, plus a
 * single-user lookup. userGroupRoleSelector picks one search by the type parameter, runs it
 * through userSystemManager, and rewraps each hit as a UserGroupRoleInfo with id, name,
 * description and a uri from protocolRegistry, keeping the source page's totals so paging still
 * works. retrieve converts a user to JSON and strips password fields, and meta describes the
 * UserGroupRoleInfo shape.
 */
package com.welribex.usersystem.service.rest;

import com.welribex.framework.dao.util.PaginationSupport;
import com.welribex.framework.dao.util.Range;
import com.welribex.framework.dao.util.Sorter;
import com.welribex.framework.protocol.ProtocolRegistry;
import com.welribex.framework.rest.ActionMethod;
import com.welribex.framework.rest.RequestParameters;
import com.welribex.framework.rest.RestService;
import com.welribex.framework.rest.bind.annotation.ResourceVariable;
import com.welribex.framework.util.BeanUtils;
import com.welribex.framework.util.JSONTransformer;
import com.welribex.usersystem.condition.GroupCondition;
import com.welribex.usersystem.condition.RoleCondition;
import com.welribex.usersystem.condition.UserCondition;
import com.welribex.usersystem.domain.Group;
import com.welribex.usersystem.domain.Role;
import com.welribex.usersystem.domain.User;
import com.welribex.usersystem.manager.UserSystemManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

@RestService(name = "us.UserSystem")
public class UserSystemService {

	@Autowired
	ProtocolRegistry protocolRegistry;

	@Autowired
	UserSystemManager userSystemManager;

	@ActionMethod(response = "json")
	public Object meta() {
		// Metadata is for the flat UserGroupRoleInfo shape returned by the selector, not for User,
		// Group or Role.
		return BeanUtils.getMeta(UserGroupRoleInfo.class);
	}

	@ActionMethod(response = "json")
	public Object retrieve(@ResourceVariable String id) {
		User user = userSystemManager.getUser(id);
		// An unknown id answers null rather than a ServiceResult code.
		if (user == null) {
			return user;
		}
		// Password hashes stay out of the answer, as in us.User's retrieve.
		JSONObject json = (JSONObject) new JSONTransformer().transformPojo2Jso(user);
		json.remove("password");
		JSONArray accounts = json.optJSONArray("accounts");
		// Each account object inside the user JSON loses its password too; a user with no accounts
		// array skips the loop.
		for (int i = 0; accounts != null && i < accounts.length(); i++) {
			accounts.getJSONObject(i).remove("password");
		}
		return json;
	}

	@SuppressWarnings("unchecked")
	@ActionMethod(response = "ext-grid")
	public PaginationSupport<UserGroupRoleInfo> userGroupRoleSelector(RequestParameters requestParameters, Range range,
			Sorter sorter) {

		String type = requestParameters.getParameter("type", String.class);
		String keyword = requestParameters.getParameter("keyword", String.class);
		// A blank or missing type falls back to user; any value other than user, group or role
		// matches no branch and the method returns null.
		if (StringUtils.isBlank(type)) {
			type = "user";
		}
		PaginationSupport<UserGroupRoleInfo> ps = null;
		List<UserGroupRoleInfo> ugrList = new ArrayList<UserGroupRoleInfo>();

		// All three branches share one shape: a default sort if none was sent, a type-specific
		// condition fed by keyword, the search, then one UserGroupRoleInfo per item with its uri.
		if ("user".equals(type)) {

			if (sorter == null) {
				sorter = new Sorter().asc("userName");
			}

			UserCondition condition = new UserCondition();
			// For users the keyword filters userName, while groups use partWord and roles use
			// name.
			condition.setUserName(keyword);
			PaginationSupport<User> userPs = userSystemManager.searchUsers(condition, range, sorter);
			UserGroupRoleInfo ugr;
			for (User user : userPs.getItems()) {
				ugr = new UserGroupRoleInfo(user);
				ugr.setUri(protocolRegistry.getURI(user));
				ugrList.add(ugr);
			}
			// The new page reuses totalCount, offset and pageSize from the user page, so the
			// client pages through users exactly as the search did.
			ps = new PaginationSupport<UserGroupRoleInfo>(ugrList, userPs.getTotalCount(), userPs.getOffset(),
					userPs.getPageSize());
		} else if ("group".equals(type)) {

			if (sorter == null) {
				sorter = new Sorter().asc("name");
			}

			GroupCondition condition = new GroupCondition();
			condition.setPartWord(keyword);
			PaginationSupport<Group> groupPs = userSystemManager.searchGroups(condition, range, sorter);
			UserGroupRoleInfo ugr;
			for (Group g : groupPs.getItems()) {
				ugr = new UserGroupRoleInfo(g);
				ugr.setUri(protocolRegistry.getURI(g));
				ugrList.add(ugr);
			}
			ps = new PaginationSupport<UserGroupRoleInfo>(ugrList, groupPs.getTotalCount(), groupPs.getOffset(),
					groupPs.getPageSize());
		} else if ("role".equals(type)) {

			if (sorter == null) {
				sorter = new Sorter().asc("name");
			}

			RoleCondition condition = new RoleCondition();
			condition.setName(keyword);
			PaginationSupport<Role> rolePs = userSystemManager.searchRoles(condition, range, sorter);
			UserGroupRoleInfo ugr;
			for (Role r : rolePs.getItems()) {
				ugr = new UserGroupRoleInfo(r);
				ugr.setUri(protocolRegistry.getURI(r));
				ugrList.add(ugr);
			}
			ps = new PaginationSupport<UserGroupRoleInfo>(ugrList, rolePs.getTotalCount(), rolePs.getOffset(),
					rolePs.getPageSize());
		}
		return ps;
	}

	/**
	 * Flat view of a user, group or role; a user's userName becomes name, and no constructor sets
	 * uri, so the selector fills it with setUri.
	 */
	public static class UserGroupRoleInfo {
		private String id;
		private String uri;
		private String name;
		private String description;

		/**
		 * Leaves every field null.
		 */
		public UserGroupRoleInfo() {
		}

		public UserGroupRoleInfo(User user) {
			this.id = user.getId();
			this.name = user.getUserName();
			this.description = user.getDescription();
		}

		public UserGroupRoleInfo(Group group) {
			this.id = group.getId();
			this.name = group.getName();
			this.description = group.getDescription();
		}

		public UserGroupRoleInfo(Role role) {
			this.id = role.getId();
			this.name = role.getName();
			this.description = role.getDescription();
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}
}
