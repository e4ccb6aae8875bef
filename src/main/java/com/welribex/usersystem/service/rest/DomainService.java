/*
 * Manages a tree of Domain records over REST through UserSystemManager. Domains created without a
 * parent are attached under Constants.DOMAIN_NOTE_PARENTID, and the tree listing maps the "root"
 * node to that same constant, so such domains show up as top-level children. Single-record actions
 * answer -1 when the id matches no domain.
 */
package com.welribex.usersystem.service.rest;

import com.welribex.framework.dao.util.PaginationSupport;
import com.welribex.framework.dao.util.Range;
import com.welribex.framework.dao.util.Sorter;
import com.welribex.framework.rest.ActionMethod;
import com.welribex.framework.rest.BaseDomainObjectServiceSupport;
import com.welribex.framework.rest.RequestParameters;
import com.welribex.framework.rest.RestContext;
import com.welribex.framework.rest.RestService;
import com.welribex.framework.rest.bind.annotation.ParameterObject;
import com.welribex.framework.rest.bind.annotation.ResourceVariable;
import com.welribex.framework.service.ServiceResult;
import com.welribex.framework.util.ArrayUtils;
import com.welribex.framework.util.BeanUpdater;
import com.welribex.usersystem.Constants;
import com.welribex.framework.util.RestfulHandlerHelper;
import com.welribex.usersystem.condition.DomainCondition;
import com.welribex.usersystem.domain.Domain;
import com.welribex.usersystem.manager.UserSystemManager;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

@RestService
public class DomainService extends BaseDomainObjectServiceSupport<Domain> {

	@Autowired
	UserSystemManager userSystemManager;

	@ActionMethod(response = "json")
	public Object retrieve(@ResourceVariable String id) {
		return userSystemManager.getDomainById(id);
	}

	/**
	 * Loads the domain, applies only the JSON properties it carries, and writes the whole entity
	 * back; the reply includes the updated entity.
	 */
	@ActionMethod(request = "json", response = "json")
	public Object update(@ResourceVariable String id, @ParameterObject JSONObject updateObj) {
		Domain entity = userSystemManager.getDomainById(id);
		if (entity == null) {
			return new ServiceResult(-1);
		}
		BeanUpdater.updateObject(entity, updateObj);
		userSystemManager.updateDomain(entity);
		return new ServiceResult(1, entity);
	}

	@ActionMethod(response = "json")
	public Object delete(@ResourceVariable String id) {
		Domain entity = userSystemManager.getDomainById(id);
		if (entity == null) {
			return new ServiceResult(-1);
		}
		userSystemManager.deleteDomain(entity);
		return new ServiceResult(1);
	}

	@Override
	@ActionMethod(request = "pojo", response = "json")
	public Object create(@ParameterObject Domain entity) {
		// An empty or null parentId is treated as top level, which keeps the domain reachable from
		// the tree's root node in list.
		if (StringUtils.isEmpty(entity.getParentId())) {// if parent is null
			entity.setParentId(Constants.DOMAIN_NOTE_PARENTID);
		}
		userSystemManager.createDomain(entity);
		return new ServiceResult(1, entity);
	}

	/**
	 * The condition is left empty, so every domain is paged. Range and sort order are read
	 * straight from the servlet request, with "number" as the default sort property.
	 */
	@ActionMethod(response = "ext-grid")
	public PaginationSupport<Domain> query(RestContext context) {
		DomainCondition condition = new DomainCondition();
		Range range = RestfulHandlerHelper.getRange(context.getHttpServletRequest());
		Sorter sorter = RestfulHandlerHelper.getSorter(context.getHttpServletRequest(), "number", false);
		return userSystemManager.searchDomains(condition, range, sorter);
	}
	
	/**
	 * Serves one tree level at a time: the "node" parameter names the parent whose direct children
	 * are returned.
	 */
	@ActionMethod(response = "ext-treegrid")
	public List<Domain> list(RequestParameters reqParams, Range range, Sorter sorter) {
		DomainCondition condition = new DomainCondition();
		String node = reqParams.getParameter("node", String.class);
		if (StringUtils.isEmpty(node) || node.equals("root")) { // 根节点是
			condition.setParentId(Constants.DOMAIN_NOTE_PARENTID);
		} else {// 非根节点情形
			condition.setParentId(node);
		}
		List<Domain> domains = userSystemManager.listDomains(condition);
		// Children are ordered by code in memory after loading, rather than by the query.
		ArrayUtils.sort(domains, "code", true);
		return domains;
	}

}
