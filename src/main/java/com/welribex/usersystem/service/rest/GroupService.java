/*
 * Manages user groups over REST through UserSystemManager, for two kinds of front end: Ext grids
 * and trees, and a DataTables selection table. Create and update enforce unique group names and
 * reply -2 when a name is taken, while single-record actions reply -1 for an unknown id. Groups
 * created without a parent go under Constants.USERID_GROUPID, the same node that list uses for the
 * tree root. The grid query attaches a computed "uri" column from ProtocolRegistry to each row.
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
import com.welribex.framework.util.ArrayUtils;
import com.welribex.framework.util.BeanUpdater;
import com.welribex.usersystem.Constants;
import com.welribex.usersystem.condition.GroupCondition;
import com.welribex.usersystem.domain.Group;
import com.welribex.usersystem.manager.UserSystemManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

@RestService
public class GroupService extends BaseDomainObjectServiceSupport<Group> {

	@Autowired
	private UserSystemManager userSystemManager;

	@Autowired
	ProtocolRegistry protocolRegistry;
	
	@ActionMethod(response = "json")
	public Object meta() {
		return extrametas("uri");
	}

	@ActionMethod(response = "json")
	public Object retrieve(@ResourceVariable String id) {
		return userSystemManager.getGroup(id);
	}

	@Override
	@ActionMethod(request = "pojo", response = "json")
	public Object create(@ParameterObject Group entity) {
		if (StringUtils.isEmpty(entity.getParentId())) {// if parent is null
			entity.setParentId(Constants.USERID_GROUPID);
		}
		// Names must be unique among all groups, so a clash returns -2 before anything is stored.
		Group exist = userSystemManager.getGroupByName(entity.getName());
		if (exist != null) {
			return new ServiceResult(-2, "名称已存在!");
		}
		userSystemManager.createGroup(entity);
		return new ServiceResult(1, entity);
	}

	@ActionMethod(request = "json", response = "json")
	public Object update(@ResourceVariable String id, @ParameterObject JSONObject updateObj) {
		Group entity = userSystemManager.getGroup(id);
		if (entity == null) {
			return new ServiceResult(-1);
		}
		try {
			// A clash counts only when the matching group has a different id, so saving a group
			// under its own name passes. If the JSON has no "name", getString throws, the
			// exception is printed, and the update goes ahead without the name check.
			Group exist = userSystemManager.getGroupByName(updateObj.getString("name"));
			if (exist != null && !StringUtils.equals(exist.getId(), id)) {
				return new ServiceResult(-2, "名称已存在!");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		BeanUpdater.updateObject(entity, updateObj);
		userSystemManager.updateGroup(entity);
		return new ServiceResult(1, entity);
	}

	@ActionMethod(response = "json")
	public Object delete(@ResourceVariable String id) {
		Group entity = userSystemManager.getGroup(id);
		if (entity == null) {
			return new ServiceResult(-1);
		}
		userSystemManager.deleteGroup(entity);
		return new ServiceResult(1);
	}

	/*
	 * Ext前端
	 */
	@ActionMethod(response = "ext-grid")
	public Object query(RequestParameters reqParams, Range range, Sorter sorter) {
		// The default order is number descending, used when the request supplies no sort.
		if (sorter == null) {
			sorter = new Sorter().desc("number");
		}
		GroupCondition condition = new GroupCondition();
		condition.setSystem(reqParams.getParameter("system", Boolean.class));
		String excludeGroupIds = reqParams.getParameter("excludeGroupIds");
		if (StringUtils.isNotBlank(excludeGroupIds)) {
			// A comma-separated list is split into ids to leave out; for example, "g1,g2" becomes
			// ["g1", "g2"].
			String[] inputGroupIds = StringUtils.split(excludeGroupIds, ',');
			condition.setExcludeGroupId(inputGroupIds);
		}
		condition.setPartWord(reqParams.getParameter("partWord", String.class));
		PaginationSupport<Group> ps = userSystemManager.searchGroups(condition, range, sorter);
		
		ResultSet rs = new ResultSet(ps);
		// Adds a virtual "uri" column that is computed for each row from the row's original Group
		// object; rows without an original get null.
		rs.addField("uri",new ResultSet.Fetcher<String>() {
			@Override
			public String fetch(ResultSet.Row row, Object propName) {
				Object original = row.getOriginal();
				if(original!=null){
					return protocolRegistry.getURI(original);
				}
				return null;
			}
		});
		return rs;
	}

	/**
	 * Returns the direct children of the "node" parameter; an empty node or "root" means the
	 * top-level groups under USERID_GROUPID.
	 */
	@ActionMethod(response = "ext-treegrid")
	public List<Group> list(RequestParameters reqParams, Range range, Sorter sorter) {
		GroupCondition condition = new GroupCondition();
		String node = reqParams.getParameter("node", String.class);
		if (StringUtils.isEmpty(node) || node.equals("root")) { // 根节点是
			condition.setParentId(Constants.USERID_GROUPID);
		} else {// 非根节点情形
			condition.setParentId(node);
		}
		List<Group> groups = userSystemManager.listGroups(condition);
		ArrayUtils.sort(groups, "code", true);
		return groups;
	}

	/**
	 * Loads all groups once and scans them for each requested id, so the result follows the order
	 * of the ids array. Ids with no matching group are skipped, and repeated ids add their group
	 * only once.
	 */
	@ActionMethod(request = "json", response = "json")
	public Object listByIds(RequestParameters reqParams) {
		JSONArray ids = reqParams.getParameter("ids");
		List<Group> groups = new ArrayList<Group>();
		List<Group> list = userSystemManager.getAllGroups();
		for (int i = 0; i < ids.length(); i++) {
			try {
				for (Group group : list) {
					if (group.getId().equals(ids.getString(i))) {
						if (!groups.contains(group))
							groups.add(group);
						break;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// One unreadable array element aborts the whole request with -2 and the exception
				// message.
				return new ServiceResult(-2, e.getMessage());
			}
		}
		return groups;
	}
	
	
	
	
	/*
	 * DataTable前端
	 */
	@ActionMethod(response = "json")
	public Object datatableselect(RequestParameters params) {
		// Reads the legacy DataTables server-side parameters: sEcho, iDisplayStart, iDisplayLength
		// and sSearch, sorting by name ascending.
		Sorter sorter = new Sorter().asc("name");
		String sEcho = params.getParameter("sEcho", String.class);
		Integer start = params.getParameter("iDisplayStart", Integer.class);
		Integer size = params.getParameter("iDisplayLength", Integer.class);
		String partWord = params.getParameter("sSearch", String.class);
		if (start == null || start < 0) {
			start = 0;
		}
		// Page size has a floor of 10: null or 5 becomes 10, while 25 is kept.
		if (size == null || size < 10) {
			size = 10;
		}
		Range range = new Range(start, size);
		GroupCondition condition = new GroupCondition();
		condition.setName(partWord);
		JSONObject json = null;
		PaginationSupport<Group> ps = userSystemManager.searchGroups(condition, range, sorter);
		try {
			json = new JSONObject();
			json.put("sEcho", sEcho);
			// iTotalRecords counts every group through an empty condition, while
			// iTotalDisplayRecords is the count after the sSearch name filter, as DataTables
			// expects.
			json.put("iTotalRecords", userSystemManager.countGroups(new GroupCondition()));
			json.put("iTotalDisplayRecords", ps.getTotalCount());
			JSONArray jsonArray = new JSONArray();
			for (Group group : ps.getItems()) {
				JSONArray dataArray = new JSONArray();
				// The first cell holds a checkbox carrying the group id and a hidden input named
				// "name_" plus the id, which holds the name. Every value is HTML-escaped because
				// the cells are inserted into the page as markup.
				dataArray.put("<input type=\"checkbox\" name=\"checkbox\" value=\"" + StringEscapeUtils.escapeHtml4(group.getId()) + "\"/>" +
						"<input type=\"hidden\" id=\"name_" + StringEscapeUtils.escapeHtml4(group.getId()) + "\" value=\"" + StringEscapeUtils.escapeHtml4(group.getName()) + "\"/>");
				dataArray.put(StringEscapeUtils.escapeHtml4(group.getName()));
				dataArray.put(StringEscapeUtils.escapeHtml4(group.getDescription()));
				jsonArray.put(dataArray);
			}
			json.put("aaData", jsonArray);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
}
