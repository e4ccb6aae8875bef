/*
 * Handles role create, read, update, delete and lookups as REST actions, each delegating storage
 * to userSystemManager and answering with a ServiceResult code or data. Create and update refuse a
 * name held by another role, and delete refuses roles of type System. Three readers serve
 * different clients: query gives a paged grid with a computed uri column, listByIds a list in
 * request order, and datatableselect a DataTables-style JSON page of HTML cells. protocolRegistry
 * is used only for that uri column.
 */
package com.welribex.usersystem.service.rest;

import com.welribex.framework.dao.util.PaginationSupport;
import com.welribex.framework.dao.util.Range;
import com.welribex.framework.dao.util.Sorter;
import com.welribex.framework.protocol.ProtocolRegistry;
import com.welribex.framework.rest.ActionMethod;
import com.welribex.framework.rest.BaseDomainObjectServiceSupport;
import com.welribex.framework.rest.RequestParameters;
import com.welribex.framework.rest.RestService;
import com.welribex.framework.rest.ResultSet;
import com.welribex.framework.rest.bind.annotation.ParameterObject;
import com.welribex.framework.rest.bind.annotation.ResourceVariable;
import com.welribex.framework.service.ServiceResult;
import com.welribex.framework.util.BeanUpdater;
import com.welribex.usersystem.condition.RoleCondition;
import com.welribex.usersystem.domain.Role;
import com.welribex.usersystem.manager.UserSystemManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

@RestService
public class RoleService extends BaseDomainObjectServiceSupport<Role> {

	@Autowired
	UserSystemManager userSystemManager;

	@Autowired
	ProtocolRegistry protocolRegistry;

	@ActionMethod(response = "json")
	public Object meta() {
		// The extra uri field declared here matches the column that query adds to each row.
		return extrametas(new String[] { "uri" });
	}

	@ActionMethod(response = "json")
	public Object retrieve(@ResourceVariable String id) {
		return userSystemManager.getRole(id);
	}

	@ActionMethod(request = "json", response = "json")
	public Object update(@ResourceVariable String id, @ParameterObject JSONObject updateObj) {

		// Codes returned: -1 when no role has this id, -2 with a name-taken message when another
		// role holds the new name, 1 after saving.
		Role entity = userSystemManager.getRole(id);
		if (entity == null) {
			return new ServiceResult(-1);
		}

		Role exist;
		// If updateObj has no string name, org.json's getString throws, the exception is only
		// printed, and the update goes on without the duplicate-name check.
		try {
			exist = userSystemManager.getRoleByName(updateObj.getString("name"));
			// Finding this same role by name is allowed, so saving a role under its current name
			// passes.
			if (exist != null && !StringUtils.equals(exist.getId(), id)) {
				return new ServiceResult(-2, "名称已存在!");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		BeanUpdater.updateObject(entity, updateObj);
		userSystemManager.updateRole(entity);

		return new ServiceResult(1);
	}

	@ActionMethod(response = "json")
	public Object delete(@ResourceVariable String id) {

		Role entity = userSystemManager.getRole(id);
		if (entity == null) {
			return new ServiceResult(-1);
		}

		// System-type roles are never deleted; the call answers code 9 and leaves the role in
		// place.
		if (entity.getType() == Role.Type.System) {
			return new ServiceResult(9);
		}

		userSystemManager.deleteRole(entity);

		return new ServiceResult(1);
	}

	@Override
	@ActionMethod(request = "pojo", response = "json")
	public Object create(@ParameterObject Role entity) {

		// Any existing role with this name blocks creation with code -2.
		Role exist = userSystemManager.getRoleByName(entity.getName());
		if (exist != null) {
			return new ServiceResult(-2, "名称已存在!");
		}

		userSystemManager.createRole(entity);

		return new ServiceResult(1);
	}

	@SuppressWarnings("unchecked")
	@ActionMethod(response = "ext-grid")
	public Object query(RequestParameters requestParameters, Range range, Sorter sorter) {

		if (sorter == null) {
			sorter = new Sorter().asc("name");
		}

		RoleCondition condition = new RoleCondition();
		// The name filter is read from the op parameter, not from a parameter called name.
		String name = requestParameters.getParameter("op", String.class);
		String excludeRoleIds = requestParameters.getParameter("excludeRoleIds", String.class);

		condition.setName(name);

		// commons-lang split drops empty tokens, so "a,,b," excludes just a and b; a blank value
		// sets no exclusion at all.
		if (StringUtils.isNotBlank(excludeRoleIds)) {
			String[] inputRoleIds = StringUtils.split(excludeRoleIds, ',');
			condition.setExcludeRoleIds(inputRoleIds);
		}

		PaginationSupport<Role> ps = userSystemManager.searchRoles(condition, range, sorter);

		ResultSet rs = new ResultSet(ps);

		// The uri column is computed per row from the original Role through protocolRegistry; a
		// row with no original gets null.
		rs.addField("uri", new ResultSet.Fetcher<String>() {

			@Override
			public String fetch(ResultSet.Row row, Object propName) {
				Object original = row.getOriginal();
				if (original != null) {
					return protocolRegistry.getURI(original);
				}
				return null;
			}
		});

		return rs;
	}

	@ActionMethod(request = "json", response = "json")
	public Object listByIds(RequestParameters reqParams) {

		JSONArray ids = (JSONArray) reqParams.getParameter("ids");

		List<Role> roles = new ArrayList<Role>();
		List<Role> list = userSystemManager.getAllRoles();
		Role role = null;
		// Result order follows ids, not getAllRoles; an id matching no role is skipped silently,
		// and a repeated id adds its role once thanks to the contains check. Each id scans the
		// whole role list, so cost grows as ids times roles.
		for (int i = 0; i < ids.length(); i++) {
			try {
				for (Iterator iterator = list.iterator(); iterator.hasNext();) {
					role = (Role) iterator.next();
					if (role.getId().equals(ids.getString(i))) {
						if (!roles.contains(role)) {
							roles.add(role);
						}
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A single id that cannot be read as a string makes the whole call answer an error.
				return new ServiceResult(-2, e.getMessage());
			}
		}
		return roles;
	}

	@ActionMethod(response = "json")
	public Object datatableselect(RequestParameters params) {
		String sEcho = params.getParameter("sEcho", String.class);
		Integer start = params.getParameter("iDisplayStart", Integer.class);
		Integer size = params.getParameter("iDisplayLength", Integer.class);
		String partWord = params.getParameter("sSearch", String.class);

		// Paging is clamped: a missing or negative start becomes 0, and a missing size or one
		// below 10 becomes 10, so iDisplayLength 5 gives 10 rows while 25 is kept.
		if (start == null || start.intValue() < 0) {
			start = 0;
		}

		if (size == null || size.intValue() < 10) {
			size = 10;
		}

		RoleCondition condition = new RoleCondition();
		condition.setName(partWord);

		JSONObject json = null;
		PaginationSupport<Role> ps = userSystemManager.searchRoles(condition, new Range(start, size), new Sorter().asc("name"));
		try {
			json = new JSONObject();
			json.put("sEcho", sEcho);
			// iTotalRecords counts every role with an empty condition, while iTotalDisplayRecords
			// is the total left after the sSearch name filter.
			json.put("iTotalRecords", userSystemManager.countRoles(new RoleCondition()));
			json.put("iTotalDisplayRecords", ps.getTotalCount());

			JSONArray jsonArray = new JSONArray();

			for (Role role : ps.getItems()) {
				JSONArray dataArray = new JSONArray();
				// Row columns are: a checkbox holding the id with a hidden copy of the name, then
				// the name, then the description, each value HTML-escaped.
				dataArray.put(
						"<input type=\"checkbox\" name=\"checkbox\" value=\"" + StringEscapeUtils.escapeHtml4(role.getId())
								+ "\"/><input type=\"hidden\" id=\"name_" + StringEscapeUtils.escapeHtml4(role.getId()) + "\" value=\""
								+ StringEscapeUtils.escapeHtml4(role.getName()) + "\"/>");
				dataArray.put(StringEscapeUtils.escapeHtml4(role.getName()));
				dataArray.put(StringEscapeUtils.escapeHtml4(role.getDescription()));
				jsonArray.put(dataArray);
			}

			json.put("aaData", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}
}
